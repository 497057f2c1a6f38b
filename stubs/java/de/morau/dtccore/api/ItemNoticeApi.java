// Stand-in for the b7_core mod's ItemNoticeApi, written from the project's calls.
package de.morau.dtccore.api;

import net.minecraft.server.level.ServerPlayer;

/** The on-screen item notices. Drawing is inert: a notice shows nothing. */
public final class ItemNoticeApi {
    private ItemNoticeApi() {
    }

    /** The "inventory full" notice. */
    public static void inventoryFull(ServerPlayer player) {
    }
}
