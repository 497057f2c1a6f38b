/*
 * Reads skill evidence for the player a loot roll is for, and wraps loot entries so their weight
 * reflects it. snapshot accepts only a connected, living server player who is neither spectating
 * nor in instant-build mode, and only on the server thread. It records a Frame of that player's
 * state and passes both the bridge read and the frame check to WeaponLootRead.capture. wrap asks
 * WeaponLootRules for a factor and leaves the entry as it is when the factor is 1.
 */
package com.ixnovik.immersiveloot;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

final class WeaponLootWeights {
    private WeaponLootWeights() {}
    static WeaponLootRead.Evidence snapshot(LootContext context) {
        // A missing THIS_ENTITY parameter or a non-player entity fails the instanceof check and
        // falls back to BASE.
        var optional = context.getOptional(LootContextParams.THIS_ENTITY);
        if (!(optional instanceof ServerPlayer player)) return WeaponLootRead.BASE;
        var level = context.getLevel();
        // Frame.current repeats both of these checks alongside its own.
        if (!level.getServer().isSameThread() || !eligible(player, level)) return WeaponLootRead.BASE;
        var frame = new Frame(player, level);
        return WeaponLootRead.capture(() -> WeaponLootSkillBridge.once(player), frame::current);
    }
    static LootPoolEntry wrap(LootPoolEntry entry, String profile,
            WeaponLootRead.Evidence evidence) {
        var factor = WeaponLootRules.factor(profile, evidence.ranks());
        // A factor of 1 returns the original entry itself, so unboosted items get no wrapper.
        return factor == 1 ? entry : new Weighted(entry, factor);
    }
    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        // The player must be the same object the player list holds for its UUID, and must also be
        // connected, alive, not removed, not spectating and not in instant-build mode.
        return player.level() == level && player.connection != null && !player.hasDisconnected() &&
                level.getServer().getPlayerList().getPlayer(player.getUUID()) == player &&
                player.isAlive() && !player.isRemoved() && !player.isSpectator() &&
                !player.getAbilities().instabuild;
    }
    // Player state at capture time; the read only counts while all of it is unchanged.
    private static final class Frame {
        final ServerPlayer player; final ServerLevel level; final Object connection;
        final int tick; final long gameTime; final Vec3 position;
        Frame(ServerPlayer player, ServerLevel level) {
            this.player = player; this.level = level; connection = player.connection;
            // Connection object, tick count, game time and position are all recorded, so current
            // notices any tick, move or new connection.
            tick = player.tickCount; gameTime = level.getGameTime(); position = player.position();
        }
        boolean current() {
            return level.getServer().isSameThread() && eligible(player, level) &&
                    player.connection == connection && player.tickCount == tick &&
                    level.getGameTime() == gameTime && player.position().equals(position);
        }
    }
    private record Weighted(LootPoolEntry original, int factor) implements LootPoolEntry {
        /**
         * Luck reaches the wrapped entry first; its result is then scaled through
         * WeaponLootRules.weight, so overflow or an invalid value leaves the original weight.
         */
        @Override public int getWeight(float luck) {
            return WeaponLootRules.weight(original.getWeight(luck), factor);
        }
        @Override public void createItemStack(Consumer<ItemStack> output, LootContext context) {
            // Item creation is delegated unchanged; only the weight differs.
            original.createItemStack(output, context);
        }
    }
}
