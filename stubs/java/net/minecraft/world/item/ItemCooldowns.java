// Stand-in for the host's ItemCooldowns, written from the project's calls.
package net.minecraft.world.item;

/** The items a player may not use again yet; the stand-in's items have no cooldowns. */
public class ItemCooldowns {
    public boolean isOnCooldown(ItemStack stack) {
        return false;
    }
}
