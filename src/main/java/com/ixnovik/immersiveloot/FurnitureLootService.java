/*
 * Decides when a furniture entry's compartments receive loot and fills them. prepareAccess runs on
 * access. It migrates entries whose compartments are not all marked generated. For entries not
 * placed by a player, it calls generate once the respawn state is due and every compartment is
 * empty. generate takes the result of roll, which makes up to eight seeded attempts to differ from
 * the previous fingerprint. PracticalPublicationLoot may replace that result, and
 * DumpsterSeedLootScope commits it through a callback that writes only if nothing changed
 * meanwhile. One static next-sample tick, reset by clear, throttles sampleDue for the whole
 * server.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Generates and replenishes one loot decision cycle for all furniture compartments. */
final class FurnitureLootService {
    /**
     * Number of plans roll tries to get a fingerprint unlike the previous cycle's; after the last
     * try its result is kept even if it matches.
     */
    private static final int DIFFERENT_RESULT_ATTEMPTS = 8;
    /**
     * Minimum gap in overworld game ticks between two true results of sampleDue.
     */
    private static final long SAMPLE_INTERVAL_ACTIVE_TICKS = 20;
    /**
     * Tag that enforceSingleArmor uses to count armor across all compartments of one roll.
     */
    private static final TagKey<Item> ARMOR_TAG = TagKey.create(
            Registries.ITEM, Identifier.fromNamespaceAndPath("b7_loot", "loot/armor/all"));
    /**
     * Static, so shared by every level; the earliest overworld tick at which sampleDue may return
     * true again.
     */
    private static long nextSampleTick;

    private FurnitureLootService() {
    }

    /**
     * canEditInventory gates only observation and regeneration of managed entries; migration of
     * entries not fully generated happens regardless.
     */
    static void prepareAccess(ServerPlayer player, ServerLevel level, BlockPos origin,
            FurnitureProfile profile, FurnitureSavedData.Entry entry, boolean canEditInventory) {
        // With zero compartments, all stays true and any stays false, so such an entry goes to the
        // managed branch below.
        boolean any = false;
        boolean all = true;
        for (FurnitureSavedData.CompartmentData data : entry.compartments) {
            any |= data.generated();
            all &= data.generated();
        }
        if (!all) {
            if (any) {
                // Partial legacy data: keep the existing contents and record them as generated.
                entry.compartments.forEach(FurnitureSavedData.CompartmentData::markGenerated);
                // Player-placed entries get no respawn state; others adopt the current contents as
                // generation 1.
                if (!entry.playerPlaced) {
                    entry.setLootRespawn(LootRespawnState.generated(1L, LootInventorySnapshot.capture(level, entry.compartments)));
                }
            } else {
                // Nothing generated yet: marking all compartments first makes the next access take
                // the managed branch, whether or not loot is rolled now.
                entry.compartments.forEach(FurnitureSavedData.CompartmentData::markGenerated);
                if (!entry.playerPlaced && ImmersiveLootMod.NATURAL_LOOT.get()) {
                    if (entry.allEmpty()) {
                        // The current state is passed as before so the commit callback can tell if
                        // it changed while generating.
                        generate(player, level, origin, profile, entry, entry.lootRespawn(), 1L, "");
                    } else {
                        entry.setLootRespawn(LootRespawnState.generated(1L, LootInventorySnapshot.capture(level, entry.compartments)));
                    }
                }
            }
        } else if (!entry.playerPlaced) {
            LootRespawnState state = entry.lootRespawn();
            // An unmanaged state adopts the current contents, and the adopted state is still
            // checked for being due below.
            if (!state.managed()) {
                state = LootRespawnState.legacyManaged()
                        .adoptLegacy(LootInventorySnapshot.capture(level, entry.compartments));
                entry.setLootRespawn(state);
            } else if (canEditInventory) {
                // Contents are observed into the cycle only when the caller may edit the
                // inventory.
                state = observeCycle(level, entry);
            }
            long now = DtcTimeBridge.now(level);
            if (canEditInventory && ImmersiveLootMod.NATURAL_LOOT.get()
                    && state.due(now)
                    && entry.allEmpty()) {
                // addExact throws ArithmeticException rather than wrapping. Example: generation 3
                // regenerates as 4, passing the old fingerprint so roll can avoid repeating it.
                generate(player, level, origin, profile, entry, state,
                        Math.addExact(state.generation(), 1), state.generationFingerprint());
            }
        }
    }

    static void observe(ServerLevel level, FurnitureSavedData.Entry entry) {
        // The cycle is observed first, so ConsumeRules sees the updated respawn state.
        observeCycle(level, entry);
        ConsumeRules.afterObserve(level, entry);
    }

    /**
     * Player-placed or unmanaged entries are returned unchanged without a write. Otherwise the new
     * state from a fresh snapshot, the current time and the respawn ticks is stored and returned.
     */
    private static LootRespawnState observeCycle(ServerLevel level, FurnitureSavedData.Entry entry) {
        LootRespawnState state = entry.lootRespawn();
        if (!entry.playerPlaced && state.managed()) {
            var result = state.observe(LootInventorySnapshot.capture(level, entry.compartments),
                    DtcTimeBridge.now(level), LootReset.respawnTicks());
            entry.setLootRespawn(result.state());
            return result.state();
        }
        return state;
    }

    /** Returns true at most once per sample interval of overworld game time. */
    static boolean sampleDue(MinecraftServer server) {
        // A negative game time is treated as 0.
        long now = Math.max(0L, server.overworld().getGameTime());
        // Example: with nextSampleTick 0, tick 100 returns true and sets 120; ticks 101 to 119
        // return false; tick 120 returns true.
        if (now < nextSampleTick) return false;
        nextSampleTick = now + SAMPLE_INTERVAL_ACTIVE_TICKS;
        return true;
    }

    static void clear() {
        nextSampleTick = 0L;
    }

    private static void generate(ServerPlayer player, ServerLevel level, BlockPos origin,
            FurnitureProfile profile, FurnitureSavedData.Entry entry,
            LootRespawnState before, long generation, String previousFingerprint) {
        // Rechecked here so generate does nothing for a filled or player-placed entry.
        if (!entry.allEmpty() || entry.playerPlaced) return;
        Generated generated = roll(player, level, origin, profile, generation, previousFingerprint);
        var limitedSeed = PracticalPublicationLoot.prepare(player, level, origin, profile, entry,
                before, generation, generated.compartments);
        // A null result keeps the rolled compartments; otherwise its compartments and snapshot
        // replace them, while the plan stays.
        if (limitedSeed != null) {
            generated = new Generated(limitedSeed.compartments(), limitedSeed.snapshot(),
                    generated.plan);
        }
        DumpsterSeedLootScope.appendAndCommit(player, level, origin, profile, entry, before,
                generation, generated.plan, generated.compartments, generated.snapshot,
                (rolled, snapshot) -> {
                    // If the respawn state moved past before, or an item arrived meanwhile, the
                    // rolled result is discarded instead of overwriting.
                    if (entry.lootRespawn().equals(before) && entry.allEmpty()) {
                        LootRespawnState state =
                                LootRespawnState.generated(generation, snapshot);
                        entry.replaceContents(rolled);
                        entry.setLootRespawn(state);
                    }
                });
    }

    private static Generated roll(ServerPlayer player, ServerLevel level, BlockPos origin,
            FurnitureProfile profile, long generation, String previousFingerprint) {
        // The loop runs at least once, so fallback and fallbackPlan are non-null after it.
        Generated fallback = null;
        FurnitureLootPlan.Plan fallbackPlan = null;
        for (int attempt = 0; attempt < DIFFERENT_RESULT_ATTEMPTS; attempt++) {
            // The plan depends only on the world seed, dimension, origin, profile, generation and
            // attempt, so equal inputs repeat the same plan.
            FurnitureLootPlan.Plan plan = FurnitureLootPlan.create(level.getSeed(),
                    level.dimension().identifier().toString(), origin, profile, generation, attempt);
            List<SimpleContainer> rolled = new ArrayList<>(profile.compartments().size());
            for (FurnitureProfile.Compartment compartment : profile.compartments()) {
                rolled.add(new SimpleContainer(compartment.slots()));
            }
            int progressionTier = LootProgressionBridge.roll(player, origin, profile,
                    plan.anchor(), generation, attempt);

            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(origin))
                    .withParameter(LootContextParams.THIS_ENTITY, player)
                    .withLuck(player.getLuck())
                    .create(LootContextParamSets.CHEST);
            // Only compartments listed as populated are filled; the rest stay empty containers.
            for (int compartmentIndex : plan.populated()) {
                String profileId = profile.compartments().get(compartmentIndex).lootProfile();
                // Example: lootProfile "drawer" at tier 2 reads table furniture/drawer_tier_2;
                // tier 0 or below uses furniture/drawer.
                if (progressionTier > 0) profileId += "_tier_" + progressionTier;
                ResourceKey<LootTable> profileKey = ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.fromNamespaceAndPath("b7_loot", "furniture/" + profileId));
                SimpleContainer contents = rolled.get(compartmentIndex);
                LootTable table = level.getServer().reloadableRegistries().getLootTable(profileKey);
                B7Abwurf.fuelle(table, contents, params,
                        FurnitureLootPlan.contentSeed(plan, compartmentIndex), profile, profileId);
                LootProgressionBridge.apply(player, origin, profile, plan.anchor(),
                        compartmentIndex, progressionTier, contents, generation, attempt);
                SurvivalBookBridge.applyLootQuantity(player, contents,
                        FurnitureLootPlan.contentSeed(plan, compartmentIndex));
            }
            // Vehicle loot is appended before the armor budget, so its armor counts toward the
            // single allowed piece.
            AutomotiveLootService.appendFurniture(level, origin, profile, plan, rolled, params);
            enforceSingleArmor(rolled, plan.seed());
            // This snapshot, taken before the tonic append, is the one compared with
            // previousFingerprint.
            LootInventorySnapshot.Snapshot snapshot = LootInventorySnapshot.capture(level, rolled);
            fallback = new Generated(List.copyOf(rolled), snapshot, plan);
            fallbackPlan = plan;
            // An empty previous fingerprint, as on generation 1, accepts the first attempt.
            if (previousFingerprint.isEmpty()
                    || !previousFingerprint.equals(snapshot.fingerprint())) {
                break;
            }
        }
        // Appended after the final base roll, then the snapshot is recaptured.
        RenewalTonicLoot.append(level, origin, profile, generation, fallbackPlan,
                fallback.compartments);
        // The returned snapshot includes the tonic items, unlike the snapshot compared in the
        // loop.
        return new Generated(fallback.compartments,
                LootInventorySnapshot.capture(level, fallback.compartments), fallbackPlan);
    }

    /**
     * Returns how many armor items were removed; it is 0 when at most one exists.
     */
    static int enforceSingleArmor(List<? extends Container> inventories, long seed) {
        return enforceSingleItemBudget(inventories, stack -> stack.is(ARMOR_TAG), seed);
    }

    /** Enforces one matching-item budget across all inventories. */
    static int enforceSingleItemBudget(List<? extends Container> inventories,
            Predicate<ItemStack> matches, long seed) {
        // Each non-empty matching stack is recorded once, with its compartment, slot and count.
        List<BudgetSlot> matchingSlots = new ArrayList<>();
        for (int compartment = 0; compartment < inventories.size(); compartment++) {
            Container inventory = inventories.get(compartment);
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty() && matches.test(stack)) {
                    matchingSlots.add(new BudgetSlot(compartment, slot, stack.getCount()));
                }
            }
        }
        SingleItemBudget budget = singleItemBudget(matchingSlots, seed);
        // A total of 0 or 1 needs no change, and no container is marked changed.
        if (budget.removed() == 0) return 0;

        // Example: stacks of 2 and 1, with the 2-stack winning: it becomes 1, the other is
        // cleared, and 2 is returned.
        for (BudgetSlot matchingSlot : matchingSlots) {
            Container inventory = inventories.get(matchingSlot.compartment());
            inventory.setItem(matchingSlot.slot(),
                    matchingSlot.equals(budget.winner())
                            ? inventory.getItem(matchingSlot.slot()).copyWithCount(1)
                            : ItemStack.EMPTY);
        }
        // All inventories are marked changed, including ones with no matching item.
        inventories.forEach(Container::setChanged);
        return budget.removed();
    }

    /** Picks one deterministic winner by seed-derived rank, ties broken by compartment and slot. */
    static SingleItemBudget singleItemBudget(List<BudgetSlot> matchingSlots, long seed) {
        BudgetSlot winner = null;
        int total = 0;
        long winningRank = 0L;
        for (BudgetSlot candidate : matchingSlots) {
            // addExact throws if the summed counts overflow an int.
            total = Math.addExact(total, candidate.count());
            long rank = budgetRank(seed, candidate.compartment(), candidate.slot());
            // The lowest rank as an unsigned value wins; compartment and then slot decide only
            // between equal ranks.
            if (winner == null || Long.compareUnsigned(rank, winningRank) < 0
                    || rank == winningRank && (candidate.compartment() < winner.compartment()
                            || candidate.compartment() == winner.compartment() && candidate.slot() < winner.slot())) {
                winner = candidate;
                winningRank = rank;
            }
        }
        // An empty list gives a null winner and 0 removed, since total - 1 would be -1.
        return new SingleItemBudget(winner, Math.max(0, total - 1));
    }

    /**
     * The winner is found by record equality; each compartment and slot pair appears once in a
     * list, so it matches one slot.
     */
    static record BudgetSlot(int compartment, int slot, int count) {
    }

    static record SingleItemBudget(BudgetSlot winner, int removed) {
    }

    /**
     * Adding 1 to compartment and slot keeps index 0 from zeroing its term. The xor-shift-multiply
     * rounds then spread every input bit, and equal inputs always give the same rank.
     */
    private static long budgetRank(long seed, int compartment, int slot) {
        long x = seed
                ^ (0x8EBC6AF09C88C6E3L * (compartment + 1L))
                ^ (0x589965CC75374CC3L * (slot + 1L));
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /**
     * One roll's compartments, their snapshot and the plan that produced them.
     */
    private record Generated(List<SimpleContainer> compartments,
            LootInventorySnapshot.Snapshot snapshot, FurnitureLootPlan.Plan plan) {
    }
}
