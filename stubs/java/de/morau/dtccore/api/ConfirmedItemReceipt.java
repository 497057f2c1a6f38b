// Stand-in for the b7_core mod's ConfirmedItemReceipt, written from the project's calls.
package de.morau.dtccore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The notice line of an item that went into a player's inventory. Drawing is inert: the stand-in keeps the lines
 * each player was given since the process started, so they can be read back with {@link #lines}.
 */
public final class ConfirmedItemReceipt {
    private static final Map<UUID, List<ItemStack>> LINES = new ConcurrentHashMap<>();

    private ConfirmedItemReceipt() {
    }

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack stack, int count) {
        LINES.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>()).add(stack.copyWithCount(count));
    }

    /** The item lines given to the player so far (the item and the count shown); read by tests. */
    public static List<ItemStack> lines(ServerPlayer player) {
        return List.copyOf(LINES.getOrDefault(player.getUUID(), List.of()));
    }
}
