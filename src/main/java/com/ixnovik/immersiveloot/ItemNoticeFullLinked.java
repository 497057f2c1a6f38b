package com.ixnovik.immersiveloot;

import de.morau.dtccore.api.ItemNoticeApi;

import net.minecraft.server.level.ServerPlayer;

/** Direct link isolated behind the optional inventory-full receipt capability. */
final class ItemNoticeFullLinked {
    private ItemNoticeFullLinked() {}

    /**
     * Only reached after ItemNoticeBridge found ItemNoticeApi; loading this class without Core
     * fails to link.
     */
    static void full(ServerPlayer player) {
        ItemNoticeApi.inventoryFull(player);
    }
}
