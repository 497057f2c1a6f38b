// Stand-in for the host's FluidState, written from the project's calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block: none, or the stand-in's still water. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState WATER = new FluidState(false);

    private final boolean empty;

    private FluidState(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** Still water is a source; the stand-in has no flowing water. */
    public boolean isSource() {
        return !empty;
    }

    /** The block that holds the fluid. */
    public BlockState createLegacyBlock() {
        return (empty ? Blocks.AIR : Blocks.WATER).defaultBlockState();
    }
}
