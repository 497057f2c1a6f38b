package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Optional bridge to Block 7 Core's shared item-notice package.
 *
 * <p>The Core API classes are only touched through the two directly linked
 * adapters {@link ItemNoticeLinked} and {@link ItemNoticeFullLinked}, which
 * are loaded after a presence check.  When Core or a part of its notice API is
 * missing, the matching notice is simply skipped.
 */
final class ItemNoticeBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Debug channel dedicated to the loot-to-notice chain.  Gates a single
     * server log line per event.
     */
    static final boolean TRACE = Boolean.getBoolean("b7.loot.trace");

    private static boolean initialized;
    private static boolean receipts;
    private static boolean full;

    private ItemNoticeBridge() {
    }

    /**
     * Resolves the optional link once: absent Core means one informational
     * line, present Core without the receipt API means a warning, otherwise the
     * directly linked adapters are loaded.
     */
    private static synchronized void init() {
        if (initialized) {
            return;
        }
        // Marked before any check, so an absent or broken link is resolved only once and later
        // calls return at once.
        initialized = true;
        if (!ModList.get().isLoaded("b7_core")) {
            LOGGER.info("Block 7 Core is absent; looted items show no bottom-right notice");
            return;
        }
        ClassLoader loader = ItemNoticeBridge.class.getClassLoader();
        try {
            // Checks for the Core class without initializing it, so a missing API fails here,
            // before the adapter that links against it loads.
            Class.forName("de.morau.dtccore.api.ConfirmedItemReceipt", false, loader);
            Class.forName("com.ixnovik.immersiveloot.ItemNoticeLinked", true, loader);
            receipts = true;
        } catch (LinkageError | ReflectiveOperationException exception) {
            LOGGER.warn("Block 7 Core item notice is not usable; looted items show no notice", exception);
            return;
        }
        // The inventory-full link is tried only once item receipts work, and failing here leaves
        // item lines on.
        try {
            Class.forName("de.morau.dtccore.api.ItemNoticeApi", false, loader);
            Class.forName("com.ixnovik.immersiveloot.ItemNoticeFullLinked", true, loader);
            full = true;
        } catch (LinkageError | ReflectiveOperationException exception) {
            // A Core without the inventory-full API still gets item lines.
            LOGGER.info("Block 7 Core has no inventory-full notice (older version); only item lines are shown");
        }
    }

    /**
     * Reports one confirmed loot stack.
     */
    static void receipt(ServerPlayer player, ItemStack stack, int count) {
        // Empty stacks and non-positive counts are dropped before the trace line and before init.
        if (player == null || stack == null || stack.isEmpty() || count <= 0) {
            return;
        }
        if (TRACE) {
            LOGGER.info("B7TRACE lootReceipt player={} item={} count={}",
                    player.getScoreboardName(), stack.getItem(), count);
        }
        // The trace line above is written even when Core is absent, because it runs before init.
        init();
        if (!receipts) {
            return;
        }
        try {
            ItemNoticeLinked.receipt(player, stack, count);
        } catch (RuntimeException | LinkageError exception) {
            // One failure switches receipts off for the rest of the run, so a broken Core warns
            // once, not on every loot.
            receipts = false;
            LOGGER.warn("Block 7 Core item notice failed; further notices are skipped", exception);
        }
    }

    /**
     * Reports that the player's inventory could not take the loot.
     */
    static void inventoryFull(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (TRACE) {
            LOGGER.info("B7TRACE lootInventoryFull player={}", player.getScoreboardName());
        }
        init();
        if (!full) {
            return;
        }
        try {
            ItemNoticeFullLinked.full(player);
        } catch (RuntimeException | LinkageError exception) {
            full = false;
            LOGGER.warn("Block 7 Core inventory-full notice failed; it is skipped from now on", exception);
        }
    }
}
