// Stand-in for the host's FallingBlockEntity, written from the project's calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block falling down; where it lands it becomes the block again. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block out of the level and lets it fall from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // Always leaves air here; the host leaves the block's fluid, such as water for a
        // waterlogged block.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        ((ServerLevel) level).addFreshEntity(entity);
        return entity;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        setDeltaMovement(0, (getDeltaMovement().y - 0.04) * 0.98, 0);
        move(MoverType.SELF, getDeltaMovement());
        if (onGround()) {
            BlockPos at = blockPosition();
            // A block that cannot be placed is simply lost here; the host drops it as an item when
            // entity drops are on.
            if (level.getBlockState(at).canBeReplaced()) level.setBlock(at, blockState, 3);
            discard();
        } else if (getY() < level.getMinY()) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
