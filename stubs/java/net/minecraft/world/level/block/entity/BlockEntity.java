// Stand-in for the host's BlockEntity, written from the project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** The data a block keeps beside its state. */
public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private BlockState blockState;
    private boolean changed;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    protected abstract void loadAdditional(ValueInput input);

    /** Reads the block entity's data. */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    /** Marks the data as changed, so that it is saved. */
    public void setChanged() {
        changed = true;
    }
}
