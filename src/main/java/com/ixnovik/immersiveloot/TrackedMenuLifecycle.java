/*
 * Closes whatever container a server player has open when they die or log out, so the menu's own
 * close logic runs first. Both listeners funnel into one close step, which leaves the player's own
 * inventory menu alone. A cancelled death closes nothing.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Closes the open container of a player who dies or leaves, so every loot menu the mod tracks ends
 * through its own close path: the viewer is released, an item on the cursor goes back to the
 * player before death drops or the logout save, and the last observation of the contents runs.
 */
final class TrackedMenuLifecycle {
    private TrackedMenuLifecycle() {
    }

    /**
     * Registered at LOWEST priority, so a listener that cancels the death (a totem, a scene rule)
     * has already spoken; a cancelled death leaves the menu open.
     */
    static void died(LivingDeathEvent event) {
        // The instanceof check also skips every non-player death, and any entity that is not a
        // ServerPlayer.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            close(player);
        }
    }

    /** Registered at LOWEST priority; runs before the player list saves and removes the player. */
    static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            close(player);
        }
    }

    /**
     * Any container menu, not only FurnitureMenu: native, external and vanilla loot containers
     * are tracked by their services through the same close. The player's own inventory menu is
     * never closed.
     */
    private static void close(ServerPlayer player) {
        // This is an identity check: with no container open, containerMenu is the inventory menu
        // itself. That case is skipped so closeContainer runs only for a real container.
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }
}
