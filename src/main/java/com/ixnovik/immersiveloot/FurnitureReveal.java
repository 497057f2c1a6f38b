/*
 * Runs server-side steps for an opened furniture prop. reveal passes the player and position to
 * FurnitureContentsAccess.view with ReachGate lifted for the duration. roll draws item stacks from
 * the prop's furniture loot table using chest loot parameters. Both methods do nothing unless
 * called on the server thread with usable arguments.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Opens the contents of a furniture prop and rolls its loot. */
public final class FurnitureReveal {
    /**
     * Set after the first failure is logged, so later failures in reveal are swallowed without a
     * message.
     */
    private static boolean warned;

    private FurnitureReveal() {}

    public static void reveal(ServerPlayer player, BlockPos origin, int deliveredDamageMilliHp) {
        // Returns quietly for missing arguments, a non-server level or a call off the server
        // thread.
        if (player == null || origin == null
                || !(player.level() instanceof ServerLevel)
                || !player.level().getServer().isSameThread()) {
            return;
        }
        // Saves the previous flag and restores it in finally, so a nested call leaves an outer
        // lifted state in place.
        boolean previous = ReachGate.lifted;
        ReachGate.lifted = true;
        try {
            FurnitureContentsAccess.view(player, origin, deliveredDamageMilliHp);
        } catch (LinkageError | RuntimeException error) {
            // Linkage errors are caught as well as runtime exceptions; only the first failure of
            // either kind is logged.
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn(
                        "DTC Immersive Loot: contents of an opened prop could not be created",
                        error);
            }
        } finally {
            ReachGate.lifted = previous;
        }
    }

    /** Rolls the prop's furniture loot table as a chest for the given player. */
    public static List<ItemStack> roll(ServerPlayer player, ServerLevel level,
            BlockPos origin, String table) {
        ArrayList<ItemStack> result = new ArrayList<>();
        // Returns the empty list for missing or empty inputs, or when called off the server
        // thread.
        if (player == null || level == null || origin == null || table == null || table.isEmpty()
                || !level.getServer().isSameThread()) {
            return result;
        }
        // A table name such as desk resolves to b7_loot:furniture/desk.
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("b7_loot", "furniture/" + table));
        // Chest parameters: origin at the block centre, the player as this entity, and the
        // player's luck.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(origin))
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        for (ItemStack stack : level.getServer().reloadableRegistries()
                .getLootTable(key).getRandomItems(params)) {
            // Drops empty stacks and stores a copy of each kept stack.
            if (!stack.isEmpty()) result.add(stack.copy());
        }
        return result;
    }
}
