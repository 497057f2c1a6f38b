// Stand-in for the host's Weapon, written from the project's calls.
package net.minecraft.world.item.component;

/** Marks an item as a weapon, with the damage each hit does to it. */
public record Weapon(int itemDamagePerAttack) {
}
