/*
 * Recognises a single jerrycan holding gasoline in its custom data and produces an emptied copy of
 * it. The check requires the exact registry id, a count of one and a fluid entry equal to
 * gasoline; emptying keeps everything else, including the count.
 */
package com.ixnovik.vehicles.vehicle;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Identifies the canonical, non-empty MTS jerrycan payload. */
public final class VehicleFuel {
    public static final String MTS_JERRYCAN = "mts:mts.jerrycan";
    static final String JERRYCAN_FLUID = "jerrycanFluid";
    static final String GASOLINE = "gasoline";
    /**
     * Volume of one full can in litres.
     */
    public static final float JERRYCAN_LITRES = 20.0F;

    private VehicleFuel() {
    }

    public static boolean isFullJerrycan(ItemStack item) {
        // Only a single can counts, never a stack of several.
        if (item.isEmpty() || item.getCount() != 1) {
            return false;
        }
        if (!MTS_JERRYCAN.equals(BuiltInRegistries.ITEM.getKey(item.getItem()).toString())) {
            return false;
        }
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        // A missing fluid entry reads as an empty string, which never matches.
        return data != null
                && GASOLINE.equals(data.copyTag().getStringOr(JERRYCAN_FLUID, ""));
    }

    /** Returns a copy of the can with its fluid entry removed. */
    public static ItemStack emptied(ItemStack item) {
        ItemStack result = item.copy();
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        // The original stack is left as it is; only the copy loses the fluid key, and a can with
        // no custom data gets an empty tag.
        tag.remove(JERRYCAN_FLUID);
        result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return result;
    }
}
