// Stand-in for the host's BlockSnapshot, written from the project's calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** What stood at a position before the game changed it: the position and the state replaced there. */
public final class BlockSnapshot {
    /**
     * Only the position and the replaced state are kept here, whereas NeoForge's snapshot also
     * records the level and block entity data and can restore them.
     */
    private final BlockPos pos;
    private final BlockState replaced;

    public BlockSnapshot(BlockPos pos, BlockState replaced) {
        this.pos = pos.immutable();
        this.replaced = replaced;
    }

    public BlockPos getPos() {
        return pos;
    }

    @Override
    public String toString() {
        return "BlockSnapshot[" + pos + ", was " + replaced + "]";
    }
}
