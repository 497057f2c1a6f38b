// Stand-in for the host's PistonBaseBlock, written from the project's calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A piston. The stand-in has no redstone; {@link #moveBlocks} is its push: the block in front moves one
 * block on, if it may be pushed.
 */
public class PistonBaseBlock extends Block {
    public PistonBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the block may be pushed; air, liquids and blocks with block entities may not. */
    public static boolean isPushable(BlockState state, Level level, BlockPos pos, Direction moveDirection, boolean allowDestroy,
            Direction pistonFacing) {
        return !state.isAir() && !state.liquid() && !state.hasBlockEntity() && level.isInWorldBounds(pos.relative(moveDirection));
    }

    /** Pushes the block in front of the piston one block on; false when it may not move or its way is taken. */
    public boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        // The game moves a whole line of up to twelve blocks through moving-piston blocks; this
        // stub moves at most the one block in front, and at once.
        BlockPos front = pos.relative(direction);
        BlockState state = level.getBlockState(front);
        if (state.isAir()) return true;
        if (!isPushable(state, level, front, direction, false, direction)) return false;
        BlockPos target = front.relative(direction);
        if (!level.getBlockState(target).canBeReplaced()) return false;
        level.setBlock(target, state, 3);
        level.setBlock(front, Blocks.AIR.defaultBlockState(), 3);
        return true;
    }
}
