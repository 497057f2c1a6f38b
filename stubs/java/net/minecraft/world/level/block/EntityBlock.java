// Stand-in for the host's EntityBlock, written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block that keeps a block entity where it stands. */
public interface EntityBlock {
    /**
     * The host's interface also offers ticker and listener hooks.
     */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
