// Stand-in for the host's BlockEntity, written from the project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/** The data a block keeps beside its state, saved with its level together with its attachments. */
public abstract class BlockEntity extends AttachmentHolder {
    private final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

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

    /** The state of its block, kept current by the level when the block's state changes. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** Whether the block entity is no longer its level's at its position. */
    public boolean isRemoved() {
        // The game keeps a removed flag set by setRemoved; this stub counts the entity removed
        // when it has no level or the level holds another entity at its position.
        return level == null || level.getBlockEntity(worldPosition) != this;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    /** Reads the block entity's data and its attachments. */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
        loadAttachments(input.tag());
    }

    /** Writes the block entity's data and its attachments. */
    public final void saveWithoutMetadata(ValueOutput output) {
        saveAdditional(output);
        saveAttachments(output.tag());
    }

    /** Marks the data as changed; the stand-in saves every block entity with its level anyway. */
    public void setChanged() {
    }
}
