/*
 * Static bridge that forwards attach and the two decline calls to ExternalLootPresentationService
 * without holding any state.
 */
package com.ixnovik.immersiveloot.api;

import com.ixnovik.immersiveloot.ExternalLootPresentationService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

/** Bridge to the external loot presentation service. */
public final class LootPresentationApi {
    private LootPresentationApi() {}
    /**
     * The short form passes an empty reserved array, so every attach goes through the same
     * four-argument path.
     */
    public static boolean attach(ServerPlayer player, AbstractContainerMenu menu, BlockHitResult hit) {
        return attach(player, menu, hit, new long[0]);
    }

    public static boolean attach(ServerPlayer player, AbstractContainerMenu menu, BlockHitResult hit, long[] reserved) {
        return ExternalLootPresentationService.attach(player, menu, hit, reserved);
    }

    public static boolean declineUntracked(ServerPlayer player, AbstractContainerMenu menu) {
        return ExternalLootPresentationService.declineUntracked(player, menu);
    }
    /**
     * Unlike declineUntracked, this takes no menu.
     */
    public static boolean declineNoMenu(ServerPlayer player) {
        return ExternalLootPresentationService.declineNoMenu(player);
    }
}
