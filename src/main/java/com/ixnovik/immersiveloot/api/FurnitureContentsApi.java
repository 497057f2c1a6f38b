/*
 * Static facade that forwards each call unchanged to FurnitureContentsAccess. It gives other mods
 * fixed entry points to query, view, peek, take from and prepare furniture storage, and to
 * register loot-key handlers. It holds no state of its own.
 */
package com.ixnovik.immersiveloot.api;

import com.ixnovik.immersiveloot.FurnitureContentsAccess;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Contract for other mods that access Immersive Loot furniture contents. */
public final class FurnitureContentsApi {
    /**
     * Public constant that callers can read to compare with the contract revision they expect.
     */
    public static final int VERSION = 2;
    private FurnitureContentsApi() {}

    public static boolean handles(ServerLevel level, BlockPos pos) {
        return FurnitureContentsAccess.handles(level, pos);
    }

    /**
     * view is scoped to a player, while peek reads by level alone.
     */
    public static List<ItemStack> view(ServerPlayer player, BlockPos pos, int maximum) {
        return FurnitureContentsAccess.view(player, pos, maximum);
    }

    public static List<ItemStack> peek(ServerLevel level, BlockPos pos, int limit) {
        return FurnitureContentsAccess.peek(level, pos, limit);
    }

    /**
     * filteredSlot and limit are passed on without any checks here.
     */
    public static ItemStack take(ServerPlayer player, BlockPos pos, int filteredSlot, int limit) {
        return FurnitureContentsAccess.take(player, pos, filteredSlot, limit);
    }

    public static boolean prepareNative(ServerPlayer player, BlockPos pos, Container container) {
        return FurnitureContentsAccess.prepareNative(player, pos, container);
    }

    /**
     * Handlers are handed straight to the delegate; this class neither orders them nor filters out
     * duplicates.
     */
    public static void registerLootKeyHandler(Predicate<ServerPlayer> handler) {
        FurnitureContentsAccess.registerLootKeyHandler(handler);
    }
}
