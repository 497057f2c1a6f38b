// Stand-in for the host's BlockState, written from the project's calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block as it stands in the world. The stand-in's blocks have one state each. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** Whether the block is a solid cube that entities collide with. */
    public boolean blocksMotion() {
        return block.hasCollision();
    }

    /** Whether the block is a fluid. The stand-in's only fluid is still water, filling its block. */
    public boolean liquid() {
        return block.properties.liquid;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
