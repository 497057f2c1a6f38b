/*
 * Forwards a confirmed loot receipt straight to the Core receipt API; the bridge loads this class
 * only after it has found that API class.
 */
package com.ixnovik.immersiveloot;

import de.morau.dtccore.api.ConfirmedItemReceipt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Direct link isolated behind the optional confirmed-receipt capability. */
final class ItemNoticeLinked {
    private ItemNoticeLinked() {}

    static void receipt(ServerPlayer player, ItemStack stack, int count) {
        ConfirmedItemReceipt.confirmedInventoryInsert(player, stack, count);
    }
}
