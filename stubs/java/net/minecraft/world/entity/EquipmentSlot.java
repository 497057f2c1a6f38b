// Stand-in for the host's EquipmentSlot, written from the project's calls.
package net.minecraft.world.entity;

/** Where an entity wears or holds an item. */
public enum EquipmentSlot {
    /**
     * The host's enum also has a BODY slot, which this stub lacks.
     */
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
