/*
 * Enforces damage locks on vending machines, safes and ATMs: such furniture stays closed until
 * enough damage has been recorded against it, measured through DtcCoreBlockHpBridge and stored per
 * position in FurnitureSavedData entries. Opening, destruction, damage-payload and repair hooks
 * find or create the entry for a block, record damage and decide the outcome. Positions that still
 * need checking are queued in per-level sets: IMMEDIATE is drained on the next server tick, and
 * TRACKED is polled in batches every twentieth tick. When a vending block unlocks it gets a
 * structural HP reset, so the damage that unlocked it does not leave it broken. Safes and ATMs
 * never unlock from polled damage; they unlock through lockpicking or a destruction attempt.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Damage thresholds that selected loot furniture must take before it can be opened or destroyed.
 * Unlock state is kept in FurnitureSavedData.
 */
public final class FurnitureDamageLocks {
    public static final int VENDING_UNLOCK_DAMAGE_POINTS = 1000;
    /**
     * Thresholds are stored in milli-HP, a thousandth of a damage point: 1000 points become
     * 1,000,000. The 5000-point safe and ATM values give 5,000,000, well inside int range.
     */
    public static final int VENDING_UNLOCK_DAMAGE_MILLI_HP = VENDING_UNLOCK_DAMAGE_POINTS * 1000;
    public static final int SAFE_UNLOCK_DAMAGE_POINTS = 5000;
    public static final int SAFE_UNLOCK_DAMAGE_MILLI_HP = SAFE_UNLOCK_DAMAGE_POINTS * 1000;
    public static final int ATM_UNLOCK_DAMAGE_POINTS = 5000;
    public static final int ATM_UNLOCK_DAMAGE_MILLI_HP = ATM_UNLOCK_DAMAGE_POINTS * 1000;
    /** Number of tracked positions polled per level on each recovery pass. */
    static final int RECOVERY_BUDGET_PER_LEVEL = 128;
    private static final Set<String> VENDING_BLOCK_IDS = Set.of(
            "doomsday_decoration:vendingmachine",
            "doomsday_decoration:vendingmachine_2",
            "doomsday_decoration:vendingmachine_3",
            "doomsday_decoration:vendingmachine_4",
            "zcraft_decorations:fan_mai_ji_1",
            "zcraft_decorations:fan_mai_ji_2",
            "zcraft_decorations:fan_mai_ji_3",
            "zcraft_decorations:fan_mai_ji_4",
            "zcraft_decorations:sfz_fanmaiji",
            "zcraft_decorations:sfz_fanmaiji_2",
            "zcraft_decorations:sfz_zidongfanmaiji_2",
            "zcraft_decorations:shou_mai_ji_1",
            "zcraft_decorations:shou_mai_ji_4",
            "zcraft_decorations:shou_mai_ji_5"
    );
    private static final Set<String> SAFE_BLOCK_IDS = Set.of(
            "doomsday_decoration:safe",
            "zcraft_decorations:sfz_baoxianxiang",
            "zcraft_decorations:sfz_baoxiangui",
            "b7_ruins:safe",
            "b7_ruins:safe_small"
    );
    private static final Set<String> ATM_BLOCK_IDS = Set.of(
            "doomsday_decoration:atm",
            "doomsday_decoration:atm_2",
            "zcraft_decorations:atm",
            "b7_ruins:atm"
    );
    /**
     * Lists every zcraft_decorations id from the three sets above as a separate literal. A new
     * zcraft id added there is not a proxy target until it is also listed here.
     */
    private static final Set<String> ZCRAFT_PROXY_TARGET_BLOCK_IDS = Set.of(
            "zcraft_decorations:fan_mai_ji_1",
            "zcraft_decorations:fan_mai_ji_2",
            "zcraft_decorations:fan_mai_ji_3",
            "zcraft_decorations:fan_mai_ji_4",
            "zcraft_decorations:sfz_fanmaiji",
            "zcraft_decorations:sfz_fanmaiji_2",
            "zcraft_decorations:sfz_zidongfanmaiji_2",
            "zcraft_decorations:shou_mai_ji_1",
            "zcraft_decorations:shou_mai_ji_4",
            "zcraft_decorations:shou_mai_ji_5",
            "zcraft_decorations:atm",
            "zcraft_decorations:sfz_baoxianxiang",
            "zcraft_decorations:sfz_baoxiangui"
    );
    /**
     * Union of the vending, safe and ATM ids. Any id missing from it is not damage-locked and gets
     * a threshold of 0.
     */
    private static final Set<String> BLOCK_IDS;

    static {
        Set<String> combined = new HashSet<>(VENDING_BLOCK_IDS);
        combined.addAll(SAFE_BLOCK_IDS);
        combined.addAll(ATM_BLOCK_IDS);
        BLOCK_IDS = Set.copyOf(combined);
    }

    /** Per-level positions awaiting a recovery poll. */
    private static final Map<ServerLevel, Set<Long>> TRACKED = new WeakHashMap<>();
    /** Per-level positions to poll on the next tick. */
    private static final Map<ServerLevel, Set<Long>> IMMEDIATE = new WeakHashMap<>();
    /** Levels whose saved entries were already queued for recovery. */
    private static final Set<ServerLevel> RECOVERY_SEEDED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One counter shared by all levels, so the batched recovery poll runs for every level on the
     * same tick, once every 20 server ticks.
     */
    private static int recoveryTicker;

    private FurnitureDamageLocks() {
    }

    static void install(IEventBus gameBus) {
        DtcCoreBlockHpBridge.install();
        gameBus.addListener(FurnitureDamageLocks::tick);
    }

    public static Set<String> blockIds() {
        return BLOCK_IDS;
    }

    public static Set<String> vendingBlockIds() {
        return VENDING_BLOCK_IDS;
    }

    public static Set<String> safeBlockIds() {
        return SAFE_BLOCK_IDS;
    }

    public static Set<String> atmBlockIds() {
        return ATM_BLOCK_IDS;
    }

    /**
     * Builds a new immutable copy on each call, so callers cannot change SAFE_BLOCK_IDS or
     * ATM_BLOCK_IDS through the result.
     */
    public static Set<String> secureBlockIds() {
        Set<String> safeSecure = new HashSet<>(SAFE_BLOCK_IDS);
        safeSecure.addAll(ATM_BLOCK_IDS);
        return Set.copyOf(safeSecure);
    }

    public static boolean isDamageLockedBlock(String blockId) {
        // Ids are first mapped through DecorProviders.legacy, so alternative ids for the same
        // block hit the canonical entries in the sets.
        String canonical = DecorProviders.legacy(blockId);
        return BLOCK_IDS.contains(canonical);
    }

    public static boolean isSafeBlock(String blockId) {
        String canonical = DecorProviders.legacy(blockId);
        return SAFE_BLOCK_IDS.contains(canonical);
    }

    public static boolean isAtmBlock(String blockId) {
        String canonical = DecorProviders.legacy(blockId);
        return ATM_BLOCK_IDS.contains(canonical);
    }

    public static boolean isSecureBlock(String blockId) {
        String canonical = DecorProviders.legacy(blockId);
        return SAFE_BLOCK_IDS.contains(canonical) || ATM_BLOCK_IDS.contains(canonical);
    }

    static Set<String> zcraftProxyTargetBlockIds() {
        return ZCRAFT_PROXY_TARGET_BLOCK_IDS;
    }

    /**
     * Unlike the other lookups, this one does no legacy mapping, so callers must already pass the
     * canonical id.
     */
    static boolean isZcraftProxyTargetBlock(String canonicalBlockId) {
        return ZCRAFT_PROXY_TARGET_BLOCK_IDS.contains(canonicalBlockId);
    }

    public static boolean isDamageLocked(FurnitureProfile profile) {
        return profile != null && isDamageLockedBlock(profile.blockId());
    }

    /**
     * Checks vending, then safe, then ATM, and returns 0 for an id in none of them. Example:
     * "b7_ruins:atm" returns 5,000,000.
     */
    public static int thresholdMilliHp(String blockId) {
        String canonical = DecorProviders.legacy(blockId);
        if (VENDING_BLOCK_IDS.contains(canonical)) return VENDING_UNLOCK_DAMAGE_MILLI_HP;
        if (SAFE_BLOCK_IDS.contains(canonical)) return SAFE_UNLOCK_DAMAGE_MILLI_HP;
        if (ATM_BLOCK_IDS.contains(canonical)) return ATM_UNLOCK_DAMAGE_MILLI_HP;
        return 0;
    }

    /** A damage-locked block opens only once its damage threshold has been reached. */
    static boolean allowOpen(ServerPlayer player, BlockPos pos, FurnitureProfile profile) {
        if (!isDamageLocked(profile)) return true;
        int thresholdMilliHp = thresholdMilliHp(profile.blockId());
        // A null entry means the saved entry at this position belongs to a different block, so
        // opening is refused rather than trusted.
        FurnitureSavedData.Entry entry = entry(player.level(), pos, profile);
        if (entry == null) return false;
        if (!DtcCoreBlockHpBridge.active()) {
            // Without the HP bridge no damage can be measured, so the lock is released.
            entry.forceDamageUnlock(thresholdMilliHp);
            return true;
        }
        // Prioritized marking queues the position for the next tick as well as for recovery, so
        // damage taken after this check is still picked up soon.
        mark(player.level(), pos, entry, true);
        if (entry.needsStructuralHpReset()) ensureStructuralHpReset(player.level(), pos, entry);
        observe(player.level(), pos, entry, thresholdMilliHp);
        return entry.damageUnlocked();
    }

    /** Lockpicking unlocks safes and ATMs that were not placed by players. */
    static boolean completeLockpick(ServerLevel level, BlockPos pos, FurnitureProfile profile,
                                    FurnitureSavedData.Entry entry) {
        // Every guard fails closed. The chunk must be loaded, the HP bridge running, and the block
        // must be a safe or ATM.
        if (!level.isLoaded(pos) || !DtcCoreBlockHpBridge.active() || profile == null || !isSecureBlock(profile.blockId())) return false;
        // The entry must still be the one saved at this position, must match the profile, must not
        // be player-placed and must not already be unlocked. The live block state must also still
        // resolve to the same profile, so a block swapped during the lockpick is rejected.
        if (FurnitureSavedData.get(level).find(pos) != entry || !entry.matches(profile) ||
                entry.playerPlaced || entry.damageUnlocked() ||
                ProfileRegistry.forState(level, level.getBlockState(pos)) != profile) return false;
        // A false result from forceDamageUnlock aborts the unlock before the pending HP reset is
        // cleared or any sound is played.
        if (!entry.forceDamageUnlock(thresholdMilliHp(profile.blockId()))) return false;
        // Clears the pending HP reset, because lockpicking leaves the block's HP untouched and
        // there is nothing to restore.
        entry.markStructuralHpReset();
        playUnlockSound(level, pos, entry.block);
        return true;
    }

    /** Ensures a saved entry exists for a damage-locked block at the position. */
    static void track(ServerLevel level, BlockPos pos) {
        // Passing false means the entry is created or found but the position is not queued for
        // polling.
        candidate(level, pos, false);
    }

    /** Decides what happens when a damage-locked block is about to be destroyed. */
    static DestructionAction handleDestructionAttempt(ServerLevel level, BlockPos pos, ServerPlayer player) {
        FurnitureSavedData.Entry entry = candidate(level, pos, false);
        int thresholdMilliHp = entry == null ? 0 : thresholdMilliHp(entry.block);
        // No entry covers an unloaded anchor chunk, a block that is not damage-locked, one without
        // saved inventory, or a mismatched saved entry. In all these cases the block survives at
        // one HP.
        if (entry == null) return DestructionAction.RETAIN_AT_ONE_HP;
        // A pending reset is cleared here because the returned RESET_TO_FULL_HP tells the caller
        // to restore the HP itself.
        if (entry.needsStructuralHpReset()) {
            entry.markStructuralHpReset();
            return DestructionAction.RESET_TO_FULL_HP;
        }
        if (entry.damageUnlocked()) {
            // Unlocked furniture first goes through careful stripping, which returns null when it
            // does not handle the destruction. Only then is the block destroyed normally with
            // drops, and a failed destroyBlock still keeps it at one HP.
            DestructionAction stripped = CarefulStrippingService.tryDestroy(level, pos, player, entry);
            if (stripped != null) return stripped;
            return level.destroyBlock(pos, true, player) ? DestructionAction.DESTROYED : DestructionAction.RETAIN_AT_ONE_HP;
        }
        // A locked block that would be destroyed unlocks instead and keeps standing.
        if (entry.forceDamageUnlock(thresholdMilliHp)) {
            playUnlockSound(level, pos, entry.block);
        }
        DestructionAction deferred = lockedThresholdAction(entry.block);
        // The pending flag is cleared only when the caller is told to reset to full HP, because
        // that reset takes the place of the tracked structural reset.
        if (deferred == DestructionAction.RESET_TO_FULL_HP) entry.markStructuralHpReset();
        return deferred;
    }

    /** Damage-locked blocks are restored to full HP; anything else keeps one HP. */
    static DestructionAction lockedThresholdAction(String blockId) {
        return isDamageLockedBlock(blockId) ? DestructionAction.RESET_TO_FULL_HP : DestructionAction.RETAIN_AT_ONE_HP;
    }

    public static boolean unlocked(ServerLevel level, BlockPos pos) {
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
        return entry != null && entry.damageUnlocked();
    }

    /** Unlock damage accumulated so far, in milli-HP. */
    public static int damageProgressMilliHp(ServerLevel level, BlockPos pos) {
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
        return entry == null ? 0 : entry.unlockDamageMilliHp();
    }

    private static void tick(ServerTickEvent.Post event) {
        pollImmediate(event.getServer());
        // Immediate positions are drained every tick. The budgeted recovery poll runs only on
        // every twentieth call.
        if (++recoveryTicker < 20) return;
        recoveryTicker = 0;
        poll(event.getServer());
    }

    /** Polls a bounded batch of tracked positions in every level. */
    static void poll(MinecraftServer server) {
        // While the bridge is inactive nothing is polled or seeded, so seeding waits until the
        // first pass with an active bridge.
        if (!DtcCoreBlockHpBridge.active()) return;
        for (ServerLevel level : server.getAllLevels()) {
            seedRecovery(level);
            Set<Long> positions = TRACKED.get(level);
            if (positions == null) continue;
            // Polling works on a detached batch list because pollPositions adds to and removes
            // from this same set while it iterates.
            pollPositions(level, takeRecoveryBatch(positions, RECOVERY_BUDGET_PER_LEVEL));
        }
    }

    /** Removes and returns up to budget positions from the set. */
    static List<Long> takeRecoveryBatch(Set<Long> positions, int budget) {
        // Positions leave in the set's iteration order, which is insertion order for the
        // LinkedHashSet made by tracked(). Example: 300 positions and a budget of 128 drain as
        // 128, 128, then 44. Unloaded positions re-added by pollPositions go to the back.
        if (budget <= 0 || positions.isEmpty()) return List.of();
        List<Long> batch = new ArrayList<>(Math.min(budget, positions.size()));
        Iterator<Long> iterator = positions.iterator();
        while (iterator.hasNext() && batch.size() < budget) {
            batch.add(iterator.next());
            iterator.remove();
        }
        return batch;
    }

    private static void pollImmediate(MinecraftServer server) {
        if (!DtcCoreBlockHpBridge.active()) return;
        for (ServerLevel level : server.getAllLevels()) {
            // The whole set is detached, so marks made while polling land in a fresh set for the
            // next tick. These positions were also added to TRACKED by mark and are removed from
            // it once handled.
            Set<Long> positions = IMMEDIATE.remove(level);
            if (positions != null) pollPositions(level, positions);
        }
    }

    /** On the first poll of a level, queues saved entries that are still locked or await an HP reset. */
    private static void seedRecovery(ServerLevel level) {
        // Set.add returns false once a level is seeded, so saved entries are scanned once per
        // level object.
        if (!RECOVERY_SEEDED.add(level)) return;
        for (Map.Entry<String, FurnitureSavedData.Entry> saved
                : FurnitureSavedData.get(level).entries().entrySet()) {
            FurnitureSavedData.Entry entry = saved.getValue();
            // Fully unlocked entries are skipped unless they still owe an HP reset, which matches
            // the filter used in mark.
            if (!isDamageLockedBlock(entry.block) ||
                    (entry.damageUnlocked() && !entry.needsStructuralHpReset())) continue;
            try {
                // Saved keys are expected to be packed BlockPos longs, the same form that
                // BlockPos.of decodes in pollPositions.
                tracked(level).add(Long.parseLong(saved.getKey()));
            } catch (NumberFormatException corruptEntry) {
                // Keys that are not packed positions are skipped.
            }
        }
    }

    private static void pollPositions(ServerLevel level, Iterable<Long> source) {
        Set<Long> positions = tracked(level);
        for (long index : source) {
            BlockPos pos = BlockPos.of(index);
            FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
            // Positions whose entry is gone or no longer damage-locked are dropped for good.
            if (entry == null || !isDamageLockedBlock(entry.block)) {
                positions.remove(index);
                continue;
            }
            // Unloaded positions stay tracked for a later pass.
            if (!level.hasChunkAt(pos)) {
                // The chunk is checked before getBlockState so that polling never forces a chunk
                // to load.
                positions.add(index);
                continue;
            }
            FurnitureProfile profile = ProfileRegistry.forState(level, level.getBlockState(pos));
            // The block at this position is no longer the saved locked furniture.
            if (profile == null || !entry.matches(profile) || !isDamageLocked(profile)) {
                positions.remove(index);
                continue;
            }
            if (entry.needsStructuralHpReset()) {
                ensureStructuralHpReset(level, pos, entry);
                positions.remove(index);
                continue;
            }
            // Every outcome except an unloaded chunk removes the position from tracking.
            // Still-locked blocks are queued again the next time a hook marks them.
            if (entry.damageUnlocked()) { positions.remove(index); continue; }

            observe(level, pos, entry, thresholdMilliHp(entry.block));
            positions.remove(index);
        }
        // tracked() creates the set even when nothing remains, so an empty set is removed to keep
        // the map from holding idle levels.
        if (positions.isEmpty()) TRACKED.remove(level);
    }

    private static Set<Long> tracked(ServerLevel level) {
        return TRACKED.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
    }

    private static FurnitureSavedData.Entry candidate(ServerLevel level,
                                                      BlockPos spawn, boolean create) {
        // Never loads the chunk of the anchor position.
        BlockPos pos = IntegrationRegistry.anchor(level, spawn);
        if (!level.hasChunkAt(pos)) return null;
        FurnitureProfile profile = ProfileRegistry.forState(level, level.getBlockState(pos));
        if (!isDamageLocked(profile) ||
                !IntegrationRegistry.savedInventory(Identifier.parse(profile.blockId()))) return null;
        FurnitureSavedData.Entry entry = entry(level, pos, profile);
        // Every caller in this class passes false, so here candidate only finds or creates the
        // entry and never queues the position.
        if (create) mark(level, pos, entry, false);
        return entry;
    }

    private static void mark(ServerLevel level, BlockPos pos,
                             FurnitureSavedData.Entry entry, boolean prioritize) {
        // Fully unlocked entries with no pending reset need no further polling and are not queued.
        if (entry == null || (entry.damageUnlocked() && !entry.needsStructuralHpReset())) return;
        long serialized = pos.asLong();
        tracked(level).add(serialized);
        if (prioritize) IMMEDIATE.computeIfAbsent(level, ignored -> new HashSet<>()).add(serialized);
    }

    private static FurnitureSavedData.Entry entry(ServerLevel level, BlockPos pos,
                                                  FurnitureProfile profile) {
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level)
                .getOrCreate(pos, profile, false);
        return entry.matches(profile) ? entry : null;
    }

    private static boolean observe(ServerLevel level, BlockPos pos,
                                   FurnitureSavedData.Entry entry, int thresholdMilliHp) {
        return observe(level, pos, entry, thresholdMilliHp, true);
    }

    private static boolean observe(ServerLevel level, BlockPos pos,
                                   FurnitureSavedData.Entry entry, int thresholdMilliHp,
                                   boolean issueHpReset) {
        // The damage is read before the active check, and the bridge state is then re-read. If the
        // bridge is inactive, the lock is released instead.
        OptionalInt observed = DtcCoreBlockHpBridge.damageMilliHp(level, pos);
        if (!DtcCoreBlockHpBridge.active()) {
            return entry.forceDamageUnlock(thresholdMilliHp);
        }
        // Secure blocks only record their current damage here and never unlock from it.
        if (observed.isPresent() && isSecureBlock(entry.block)) {
            // The current damage is recorded against the threshold, but the false return leaves
            // the secure block locked whatever that damage is.
            entry.observeCurrentLockDamage(observed.getAsInt(), thresholdMilliHp);
            return false;
        }
        // observeAppliedDamage reports whether this observation crossed the threshold. An absent
        // reading never unlocks.
        boolean unlocked = observed.isPresent() && entry.observeAppliedDamage(observed.getAsInt(), thresholdMilliHp);
        if (unlocked) {
            playUnlockSound(level, pos, entry.block);
            if (issueHpReset) ensureStructuralHpReset(level, pos, entry);
            else mark(level, pos, entry, true);
        }
        return unlocked;
    }

    /** Restores full HP and clears the pending reset while the HP bridge is active. */
    private static void ensureStructuralHpReset(ServerLevel level, BlockPos pos,
                                                FurnitureSavedData.Entry entry) {
        if (entry.needsStructuralHpReset() && DtcCoreBlockHpBridge.active()) {
            DtcCoreBlockHpBridge.resetToFullHp(level, pos);
            // The bridge is checked again after the reset call, and the pending flag is cleared
            // only if the bridge is still active, so a reset made without a running bridge is
            // retried on a later poll.
            if (DtcCoreBlockHpBridge.active()) entry.markStructuralHpReset();
        }
    }

    /** Records damage from an incoming payload and reports whether crack visuals should be hidden. */
    static boolean damagePayloadSuppressesCracks(ServerLevel level, BlockPos pos, String targetBlockId) {
        FurnitureSavedData.Entry entry = candidate(level, pos, false);
        if (entry != null && !entry.damageUnlocked()) {
            // Passes false so the HP reset is not made inside the damage handler. An unlock in
            // this path is instead queued for the next tick.
            observe(level, pos, entry, thresholdMilliHp(entry.block), false);
        }
        return suppressesCracks(targetBlockId, entry);
    }

    /** Cracks stay hidden while a locked block has no entry, is still locked, or awaits its HP reset. */
    static boolean suppressesCracks(String blockId, FurnitureSavedData.Entry entry) {
        // Example: a vending machine that is unlocked and has no pending reset shows cracks. A
        // still-locked safe, or any block with no entry yet, hides them. Ids outside BLOCK_IDS
        // never hide cracks.
        return BLOCK_IDS.contains(DecorProviders.legacy(blockId)) &&
                (entry == null || !entry.damageUnlocked() || entry.needsStructuralHpReset());
    }

    static boolean usesCompactHitPointHud(String blockId) {
        String canonical = DecorProviders.legacy(blockId);
        return BLOCK_IDS.contains(canonical);
    }

    /**
     * Entries already unlocked are left alone. For locked ones, the reported HP value replaces
     * what was recorded: secure blocks store it as current lock damage, and other blocks rebase
     * their observed damage on it.
     */
    static void repairState(ServerLevel level, BlockPos pos, int authoritativeMilliHp) {
        FurnitureSavedData.Entry entry = candidate(level, pos, false);
        if (entry == null || entry.damageUnlocked()) return;
        if (isSecureBlock(entry.block)) {
            entry.observeCurrentLockDamage(authoritativeMilliHp,
                    thresholdMilliHp(entry.block));
        } else {
            entry.rebaseObservedDamage(authoritativeMilliHp);
        }
    }

    private static void playUnlockSound(ServerLevel level, BlockPos pos, String blockId) {
        if (isSecureBlock(blockId)) {
            // Passing a null player makes the sound play for every nearby player. Safes and ATMs
            // always get the anvil break sound at a lowered pitch.
            level.playSound(null, pos, SoundEvents.ANVIL_BREAK, SoundSource.BLOCKS,
                    1.0F, 0.78F);
            return;
        }
        var sound = level.getBlockState(pos).getSoundType();
        // Metal furniture uses its own break sound, and anything else falls back to the chain
        // break sound.
        level.playSound(null, pos, sound == SoundType.METAL ? sound.getBreakSound() : SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, 0.85F, 0.92F);
    }

    /** Outcome of a destruction attempt. */
    enum DestructionAction {
        /**
         * The block was destroyed through destroyBlock.
         */
        DESTROYED,
        /**
         * The block stays standing with one HP left.
         */
        RETAIN_AT_ONE_HP,
        /**
         * The caller restores the block to full HP, and the pending structural reset has already
         * been cleared.
         */
        RESET_TO_FULL_HP
    }
}
