/*
 * Decides when looted natural containers regenerate, and performs the reset. Timing comes from
 * world settings through B7LootRegeln and DtcTimeBridge: respawnTicks turns days and ticks per day
 * into a period on the active-tick clock returned by now. A LootRespawnState carries the deadline,
 * and deadline tells WorldReset what to queue. When the deadline passes, resetEntry handles
 * furniture and resetNative handles block-entity containers. Each clears the generated leftovers
 * and stores a pending state, unless deposits finds items beyond the generated remainder. The next
 * access then rolls the following generation, and goodsBack refreshes shelf goods.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The loot reset policy: how long looted loot takes to come back, in which clock, and what a reset
 * does to furniture and native containers.
 *
 * <p>The period is {@code lootRespawnDays} (default 3) in-game days of {@code dayMinutes} × 1200
 * active ticks (default 72,000), both read from the world's settings file by
 * {@link B7LootRegeln}: 3 × 72,000 = 216,000 active ticks. Days 0 switch respawning off.
 *
 * <p>A reset never removes what players put in: a node holding anything beyond the generated
 * remainder keeps its contents and is not reset.
 */
final class LootReset {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Containers left alone because they held deposits; reported by WorldReset.stats. */
    static volatile int keptDeposits;
    /** Used-up (exhausted) and vanished furniture come back after the respawn period. */
    private static final boolean disposables = true;

    private LootReset() {
    }

    /** Outcome of one reset attempt. */
    enum Did {
        /** The contents were cleared and the next access regenerates. */
        RESET,
        /** Player deposits were found; nothing changed. */
        DEPOSITS,
        /** Already cleared and waiting for its next access. */
        PENDING,
        /** Not a managed natural container, or it changed meanwhile. */
        SKIPPED
    }

    /**
     * Logs the policy. Runs at mod construction, before any world exists, so the per-world
     * settings are read later, on each call.
     */
    static void install() {
        keptDeposits = 0;
        LOGGER.info("B7_LOOT loot reset: {} days of {} active ticks by default, used-up furniture returns: {}",
                DtcTimeBridge.RESPAWN_DAYS, DtcTimeBridge.ACTIVE_TICKS_PER_DAY, disposables);
    }

    /** Play days until looted loot returns: 0 to 3650 from the world settings, else 3. */
    static int days() {
        return B7LootRegeln.tage(DtcTimeBridge.RESPAWN_DAYS);
    }

    /** Active ticks per play day: dayMinutes × 1200 from the world settings, else 72,000. */
    static long ticksPerDay() {
        return B7LootRegeln.tagTakte(DtcTimeBridge.ACTIVE_TICKS_PER_DAY);
    }

    /**
     * The respawn period, at least 1. Example: 3 days of 36,000 ticks (dayMinutes 30) give 108,000.
     * Days 0 give Long.MAX_VALUE: every deadline then clamps to Long.MAX_VALUE and is never
     * reached, so nothing respawns.
     */
    static long respawnTicks() {
        int days = days();
        if (days <= 0) {
            return Long.MAX_VALUE;
        }
        // At most 3650 days of 144,000 ticks, far inside long range; max keeps the result >= 1.
        return Math.max(1L, days * Math.max(1L, ticksPerDay()));
    }

    /** The active-tick clock every respawn deadline is measured in. */
    static long now(ServerLevel level) {
        return DtcTimeBridge.now(level);
    }

    /** Whether used-up (exhausted) and vanished furniture come back after the respawn period. */
    static boolean disposables() {
        return disposables;
    }

    /**
     * The deadline WorldReset should queue, or -1 for none: unmanaged state, state that was never
     * looted, and a pending state (already reset, waiting for an access) give -1.
     */
    static long deadline(LootRespawnState state) {
        if (!state.managed() || isPending(state)) {
            return -1L;
        }
        return state.respawnDeadlineActiveTick();
    }

    /**
     * The state of a node whose contents were just cleared by a reset: the same generation and
     * fingerprint, nothing generated inside, and a deadline of now without a first-looted tick.
     * The deadline makes the next access regenerate (generation + 1); the missing first-looted tick
     * marks it pending, which no looting can produce.
     */
    static LootRespawnState pending(LootRespawnState state, long now) {
        // max keeps the deadline non-negative, which isPending requires; without it, a negative
        // now would produce a state that isPending does not recognise.
        return new LootRespawnState(true, state.generation(), -1L, Math.max(0L, now),
                state.generationFingerprint(), List.of(), List.of());
    }

    /** True for a state made by {@link #pending}: a deadline but never looted. */
    static boolean isPending(LootRespawnState state) {
        // For example, first-looted -1 with deadline 108,000 is pending, while first-looted 0 with
        // any deadline is an ordinary looted state.
        return state.managed() && state.firstLootedActiveTick() < 0L
                && state.respawnDeadlineActiveTick() >= 0L;
    }

    /**
     * Whether a block of this state is a loot source that physics must not pick up: furniture with
     * loot compartments, or a scavenging target. The position is not known here, so a looted-out
     * piece counts as well.
     */
    static boolean holdsLoot(Level level, BlockState state) {
        FurnitureProfile profile = ProfileRegistry.forState(level, state);
        return (profile != null && !profile.compartments().isEmpty()) || WorldReset.scavengeTarget(state);
    }

    /**
     * Contents changed outside a menu (a grab, a vanished book): the deadline at the position, if
     * any, is queued at once instead of at the next rebuild.
     */
    static void touched(ServerLevel level, BlockPos pos) {
        WorldReset.note(level, pos);
    }

    /**
     * True when the container holds more of some item than the generated remainder, i.e. a player
     * put something in. Example: remainder [bread 1] and contents bread 2 is a deposit; contents
     * bread 1 or nothing is not. An unmanaged state has no remainder, so any item is a deposit.
     */
    static boolean deposits(LootRespawnState state, LootInventorySnapshot.Snapshot snapshot) {
        // The snapshot goes through the same LootRespawnState.counts grouping as the remainder, so
        // both sides are compared under the same item keys.
        Map<String, Integer> generated = state.managed()
                ? LootRespawnState.counts(state.generatedRemaining()) : Map.of();
        for (Map.Entry<String, Integer> inside : LootRespawnState.counts(snapshot.counts()).entrySet()) {
            // The test is strictly greater: fewer items than the remainder only means the player
            // took some, so remainder bread 3 with contents bread 1 is no deposit.
            if (inside.getValue() > generated.getOrDefault(inside.getKey(), 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets natural furniture whose deadline passed: the generated leftovers are cleared and the
     * state turns pending, so the next access rolls generation + 1. Deposits keep everything as it
     * is.
     */
    static Did resetEntry(ServerLevel level, FurnitureSavedData.Entry entry, long now) {
        LootRespawnState state = entry.lootRespawn();
        // Player-placed furniture and unmanaged states are never reset, whatever their deadline.
        if (entry.playerPlaced || !state.managed()) {
            return Did.SKIPPED;
        }
        // A pending entry that is still empty has nothing to clear; if a player put something into
        // it, the empty remainder makes the deposit check below apply instead.
        if (isPending(state) && entry.allEmpty()) {
            return Did.PENDING;
        }
        // Checked before any clearing, so an entry with deposits is left entirely unchanged.
        if (deposits(state, LootInventorySnapshot.capture(level, entry.compartments))) {
            keptDeposits++;
            return Did.DEPOSITS;
        }
        for (FurnitureSavedData.CompartmentData compartment : entry.compartments) {
            compartment.clearContent();
            // Marked generated, so the next access treats it as a respawn, not as a first roll.
            compartment.markGenerated();
        }
        entry.setLootRespawn(pending(state, now));
        return Did.RESET;
    }

    /**
     * Resets a natural native container (a block entity inventory) like {@link #resetEntry}. The
     * saved state is swapped first, compare-and-set, so a state changed meanwhile is left alone.
     */
    static Did resetNative(ServerLevel level, BlockPos pos, NativeLootSavedData data,
            NativeLootSavedData.State state, long now) {
        if (state.playerPlaced() || !state.managed()) {
            return Did.SKIPPED;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (!(entity instanceof Container container)) {
            return Did.SKIPPED;
        }
        // Same order as resetEntry: pending-and-empty first, then deposits, then the state swap.
        if (isPending(state.lootRespawn()) && container.isEmpty()) {
            return Did.PENDING;
        }
        if (deposits(state.lootRespawn(), LootInventorySnapshot.capture(level, container))) {
            keptDeposits++;
            return Did.DEPOSITS;
        }
        // replace compares against the state the caller read; if it changed meanwhile, nothing has
        // been cleared yet, and SKIPPED is returned.
        if (!data.replace(pos, state, state.withGenerated(pending(state.lootRespawn(), now)))) {
            return Did.SKIPPED;
        }
        // The container is cleared only after the saved state was swapped, and setChanged marks
        // the block entity for saving.
        container.clearContent();
        entity.setChanged();
        return Did.RESET;
    }

    /**
     * After a reset, shelves show their goods again: the fill property is set from the planned
     * next generation. A receiver, when known, is also synced at once.
     */
    static void goodsBack(ServerLevel level, BlockPos pos, @Nullable ServerPlayer receiver) {
        B7Regale.nachReset(level, pos);
        // Without a receiver only the shelf's block state is updated, and the goods sync to a
        // player is skipped.
        if (receiver != null) {
            GoodsGrab.syncGoods(level, pos, receiver);
        }
    }
}
