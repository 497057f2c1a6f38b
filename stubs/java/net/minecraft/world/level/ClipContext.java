// Stand-in for the host's ClipContext, written from the project's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A line of sight from one point to another, and which shapes of blocks stop it. */
public record ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** The shape of the block that stops the line. */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Passes no entity on; the host gives the shape lookup its collision context, so shapes
        // can depend on the entity.
        return block == Block.OUTLINE ? state.getShape(level, pos) : state.getCollisionShape(level, pos);
    }

    /** Which shape of a block counts: its outline, or what entities collide with. */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Which fluids stop the line; the stand-in's water never does. */
    public enum Fluid {
        NONE
    }
}
