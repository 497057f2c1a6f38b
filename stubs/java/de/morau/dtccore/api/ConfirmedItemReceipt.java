// Stand-in for the b7_core mod's ConfirmedItemReceipt, written from the project's calls.
package de.morau.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The notice line of an item that went into a player's inventory. Drawing is inert: it shows nothing. */
public final class ConfirmedItemReceipt {
    private ConfirmedItemReceipt() {
    }

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack stack, int count) {
    }
}
