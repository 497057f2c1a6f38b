// Stand-in for the host's BlockGetter, written from the project's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Something blocks can be read from: a level and its height range. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    int getMinY();

    int getHeight();

    /** The highest y a block may stand at. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }
}
