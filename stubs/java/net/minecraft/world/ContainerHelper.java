// Stand-in for the host's ContainerHelper, written from the project's calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads the non-empty stacks of a slot list under "Items", each with its slot number. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) continue;
            CompoundTag entry = items.get(slot).save();
            entry.putByte("Slot", (byte) slot);
            list.add(entry);
        }
        // An all-empty list writes no "Items" here, while Minecraft's two-argument call writes an
        // empty list.
        if (!list.isEmpty()) output.tag().put("Items", list);
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (Tag tag : input.tag().getListOrEmpty("Items")) {
            CompoundTag entry = (CompoundTag) tag;
            int slot = entry.get("Slot") instanceof net.minecraft.nbt.ByteTag b ? b.value() & 255 : -1;
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.parse(entry));
        }
    }
}
