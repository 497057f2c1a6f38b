// Stand-in for the host's Mannequin, written from the project's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A still figure drawn with a player's skin. An immovable one stays exactly where it is put. */
public class Mannequin extends Avatar {
    private CompoundTag profile = new CompoundTag();
    private boolean immovable;
    private boolean hideDescription;

    public Mannequin(EntityType<? extends Mannequin> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        profile = input.tag().getCompound("profile").orElseGet(CompoundTag::new);
        immovable = input.tag().getBooleanOr("immovable", false);
        hideDescription = input.tag().getBooleanOr("hide_description", false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.tag().put("profile", profile.copy());
        output.tag().putBoolean("immovable", immovable);
        output.tag().putBoolean("hide_description", hideDescription);
    }

    @Override
    public boolean isPushable() {
        return !immovable && super.isPushable();
    }

    @Override
    protected double getDefaultGravity() {
        return immovable ? 0.0 : 0.08;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        // Always empty here; the host's mannequin can hold items in either hand.
        return ItemStack.EMPTY;
    }
}
