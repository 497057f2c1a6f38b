/*
 * Lets the vehicle-service rank raise particular automotive bonus chances during one loot table
 * fill. fill() installs a per-thread Frame around LootTable.fill and afterwards restores any outer
 * frame. probability() is consulted for each bonus roll and boosts it only when the roll matches
 * the frame's furniture table, level, entity, origin and context. Each slot bit is boosted at most
 * once per frame. A repeated slot, a nested fill, a second LootContext or a roll during the rank
 * read invalidates the frame, and later rolls then keep their base chances.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Per-thread frame around a furniture loot table fill. Inside it, the automotive bonus
 * chances are raised by the player's vehicle-service rank, at most once per chance slot.
 */
final class AutomotiveChanceScope {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private AutomotiveChanceScope() {}

    static void fill(LootTable table, Identifier id, Container container, LootParams params, long seed) {
        Frame outer = ACTIVE.get();
        // A nested fill invalidates both the outer and the inner frame.
        if (outer != null) outer.invalid = true;
        Frame frame = new Frame(table, id, params);
        if (outer != null) frame.invalid = true;
        ACTIVE.set(frame);
        try {
            table.fill(container, params, seed);
        } finally {
            // Restoring the outer frame keeps it installed after the nested fill, though it
            // remains invalid.
            if (outer == null) ACTIVE.remove(); else ACTIVE.set(outer);
        }
    }

    static float probability(String table, float base, LootContext context) {
        Frame frame = ACTIVE.get();
        if (frame == null) return base;
        if (frame.reading) {
            // A roll during the rank read invalidates the frame.
            frame.invalid = true;
            return base;
        }
        int slot = AutomotiveChanceRules.slot(table, base);
        // Compares the level, entity and origin by reference. For example, base 0.04 in
        // automotive_vehicle_bonus is slot 1, valid only inside
        // b7_loot:furniture/automotive_vehicle_bonus.
        if (slot == 0 || frame.invalid
                || !frame.id.equals(Identifier.fromNamespaceAndPath("b7_loot", "furniture/" + table))
                || context.getLevel() != frame.level
                || context.getOptional(LootContextParams.THIS_ENTITY) != frame.player
                || context.getOptional(LootContextParams.ORIGIN) != frame.origin
                // Only rolls made inside this frame's table count.
                || !context.hasVisitedElement(LootContext.createVisitedEntry(frame.table))) {
            return base;
        }
        if ((frame.used & slot) != 0
                // A custom predicate could retain another LootContext from the same loot-table run.
                || (frame.context != null && frame.context != context)) {
            frame.invalid = true;
            return base;
        }
        // ORs slot bits into used, so slot 1 then slot 2 gives 3, and both are then spent.
        frame.used |= slot;
        frame.context = context;

        // Setting reading makes any roll triggered by the rank read invalidate the frame instead
        // of re-entering this method.
        frame.reading = true;
        int level;
        try {
            level = AutomotiveChanceRead.rank(() -> WeaponLootSkillBridge.once(frame.player), frame::current);
        } finally {
            frame.reading = false;
        }
        // The frame may have been invalidated during the read.
        return frame.invalid ? base : AutomotiveChanceRules.probability(table, base, level);
    }

    /**
     * Captures the player's state at fill start. current() requires it unchanged, so a new tick,
     * movement, reconnect, level change, death, spectator mode or instant-build ability stops
     * boosting.
     */
    private static final class Frame {
        final LootTable table;
        final Identifier id;
        final ServerLevel level;
        final ServerPlayer player;
        final Object connection;
        final Vec3 origin;
        final Vec3 position;
        final int tick;
        final long gameTime;
        LootContext context;
        int used;
        boolean invalid;
        boolean reading;

        Frame(LootTable table, Identifier id, LootParams parameters) {
            this.table = table;
            this.id = id;
            level = parameters.getLevel();
            Entity entity = parameters.contextMap().get(LootContextParams.THIS_ENTITY);
            // A non-player entity leaves player null. current() is then false, the read returns
            // rank 0, and chances stay at base.
            player = entity instanceof ServerPlayer found ? found : null;
            origin = parameters.contextMap().get(LootContextParams.ORIGIN);
            connection = player == null ? null : player.connection;
            position = player == null ? null : player.position();
            tick = player == null ? -1 : player.tickCount;
            gameTime = level.getGameTime();
        }

        boolean current() {
            return ACTIVE.get() == this && !invalid && player != null && origin != null
                    && level.getServer().isSameThread() && player.level() == level
                    && player.connection != null && player.connection == connection
                    && player.connection.player == player && !player.hasDisconnected()
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                    && !player.getAbilities().instabuild && player.tickCount == tick
                    && level.getGameTime() == gameTime && player.position().equals(position);
        }
    }
}
