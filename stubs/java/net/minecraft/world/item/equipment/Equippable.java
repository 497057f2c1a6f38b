// Stand-in for the host's Equippable, written from the project's calls.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/** An item that is worn in a slot. */
public record Equippable(EquipmentSlot slot) {
}
