// Stand-in for the host's ItemEntity, written from the project's calls.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item.copy();
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(level, x, y, z, item);
        setDeltaMovement(dx, dy, dz);
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    /** Keeps the item in the world for good; the stand-in's items never despawn anyway. */
    public void setUnlimitedLifetime() {
        unlimitedLifetime = true;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.tag().getCompound("Item").ifPresent(tag -> item = ItemStack.parse(tag));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only the stack is saved here; the host also saves the age and pickup delay, so an item
        // reloaded here loses its delay.
        if (!item.isEmpty()) output.tag().put("Item", item.save());
    }
}
