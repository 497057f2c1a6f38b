// Stand-in for the b7_core mod's ItemNoticeApi, written from the project's calls.
package de.morau.dtccore.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * The on-screen item notices. Drawing is inert: the stand-in counts the notices each player was given since the
 * process started, so they can be read back with {@link #fullNotices}.
 */
public final class ItemNoticeApi {
    private static final Map<UUID, Integer> FULL = new ConcurrentHashMap<>();

    private ItemNoticeApi() {
    }

    /** The "inventory full" notice. */
    public static void inventoryFull(ServerPlayer player) {
        FULL.merge(player.getUUID(), 1, Integer::sum);
    }

    /** How many "inventory full" notices the player was given so far; read by tests. */
    public static int fullNotices(ServerPlayer player) {
        return FULL.getOrDefault(player.getUUID(), 0);
    }
}
