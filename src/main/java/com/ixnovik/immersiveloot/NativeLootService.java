/*
 * Fills single-compartment furniture blocks with loot from a loot table and records player use in
 * saved per-position respawn state. ensureGenerated runs the first fill or a later respawn fill,
 * and generate saves the new respawn state before copying a rolled container into the block's
 * inventory. track records each open menu in the shared static ACTIVE map. closed and tick drop
 * stale views and pass inventory snapshots to observe, which writes changed respawn state back.
 * removed forgets a position, and clear resets both the map and the sampling timer.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class NativeLootService {
  /**
   * Maximum rolls per generation; if every roll matches the rejected fingerprint, the last one is
   * used anyway.
   */
  private static final int DIFFERENT_RESULT_ATTEMPTS = 8;
  /**
   * tick observes live views at most once per this many overworld game ticks.
   */
  private static final long SAMPLE_INTERVAL_ACTIVE_TICKS = 20L;
  /**
   * Keyed by menu identity, not equals, so each open menu instance has one view; tracking the same
   * menu again replaces its view.
   */
  private static final Map<AbstractContainerMenu, View> ACTIVE = new IdentityHashMap<>();
  /**
   * Overworld game time at or after which tick takes its next sample; zero makes the next tick
   * sample.
   */
  private static long nextSampleTick;

  private NativeLootService() {}

  /**
   * Returns true only if this call put loot into the inventory. It requires exactly one
   * compartment whose slot count equals the container size, a loaded chunk and a block id matching
   * the profile, and it never fills player-placed positions. On the first visit, loot is generated
   * as generation 1 with no rejected fingerprint, but only if natural loot is on and the inventory
   * is empty.
   */
  public static boolean ensureGenerated(
      ServerPlayer player, BlockPos position, FurnitureProfile profile, Container inventory) {
    if (!(player.level() instanceof ServerLevel level)
        || inventory == null
        || profile.compartments().size() != 1
        || profile.compartments().getFirst().slots() != inventory.getContainerSize()) return false;
    String block = profile.blockId();
    if (!sameBlock(level, position, block)) return false;
    FurnitureService.finalizePendingPlacement(level, position, profile);
    NativeLootSavedData loot = NativeLootSavedData.get(level);
    NativeLootSavedData.State state = loot.natural(position, block);
    if (state.playerPlaced()) return false;
    boolean empty = inventory.isEmpty();
    if (!state.generated()) {
      if (ImmersiveLootMod.NATURAL_LOOT.get() && empty)
        return generate(player, level, position, profile, inventory, loot, state, 1L, "");
      // Reached when natural loot is off or the block already had contents, so nothing was
      // generated; stores a replacement entry holding LootRespawnState.EMPTY.
      loot.replace(
          position,
          state,
          new NativeLootSavedData.State(
              block, false, true, LootRespawnState.EMPTY));
      return false;
    }
    if (!state.managed()) return false;
    // Skips observing while any viewer of this exact key has an item on the cursor, because the
    // snapshot would miss that item.
    if (!hasUnresolvedCursor(new PositionKey(level, position.immutable(), block))) {
      var observed =
          state.lootRespawn()
              .observe(
                  LootInventorySnapshot.capture(level, inventory),
                  DtcTimeBridge.now(level),
                  LootReset.respawnTicks());
      if (!observed.state().equals(state.lootRespawn())) {
        var replacement = state.withGenerated(observed.state());
        // A failed compare-and-replace means the entry changed underneath, so it is re-read; that
        // may yield null, which the next check handles.
        state =
            loot.replace(position, state, replacement) ? replacement : loot.find(position);
      }
    }
    if (state == null || !state.managed() || !state.block().equals(block)) return false;
    long now = DtcTimeBridge.now(level);
    // A respawn fill needs the setting on, the respawn due, an empty inventory and no tracked
    // viewer. The generation goes up by one through addExact, so overflow throws instead of
    // wrapping: generation 3 rolls as 4. The previous fingerprint is passed so roll tries to avoid
    // repeating identical contents.
    return ImmersiveLootMod.NATURAL_LOOT.get()
            && state.lootRespawn().due(now)
            && inventory.isEmpty()
            && !hasViewers(level, position, block)
        && generate(
            player,
            level,
            position,
            profile,
            inventory,
            loot,
            state,
            Math.addExact(state.lootRespawn().generation(), 1L),
            state.lootRespawn().generationFingerprint());
  }

  /**
   * Registers nothing unless the player's current menu is this menu, the block still matches and
   * the saved state is managed for that block id.
   */
  public static void track(
      ServerPlayer player,
      BlockPos position,
      FurnitureProfile profile,
      Container inventory,
      AbstractContainerMenu menu) {
    if (player == null
        || menu == null
        || inventory == null
        || !(player.level() instanceof ServerLevel level)
        || player.containerMenu != menu
        || !sameBlock(level, position, profile.blockId())) return;
    NativeLootSavedData.State state = NativeLootSavedData.get(level).find(position);
    if (state == null || !state.managed() || !state.block().equals(profile.blockId())) return;
    ACTIVE.put(
        menu,
        new View(
            new PositionKey(level, position.immutable(), profile.blockId()),
            player.getUUID(),
            menu,
            inventory));
  }

  /**
   * Observes the inventory only if the closing menu's cursor is empty, no other viewer of the same
   * key holds a cursor item and the block is still in place.
   */
  public static void closed(AbstractContainerMenu menu) {
    View view = ACTIVE.remove(menu);
    if (view != null && menu.getCarried().isEmpty() && !hasUnresolvedCursor(view.key))
      if (sameBlock(view.key.level, view.key.position, view.key.block)) observe(view);
  }

  /**
   * Drops every view at this position in this level, whatever its block id, before removing the
   * saved entry.
   */
  public static void removed(ServerLevel level, BlockPos position) {
    ACTIVE.entrySet()
        .removeIf(
            entry ->
                entry.getValue().key.level == level
                    && entry.getValue().key.position.equals(position));
    NativeLootSavedData.get(level).remove(position);
  }

  /**
   * Drops views whose player is gone, changed level, switched menu, lost the block or failed
   * stillValid, and observes the dropped ones whose block is intact. On sample ticks it also
   * observes one live view per key. Keys with an item on any cursor, live or dropped, are not
   * observed.
   */
  public static void tick(MinecraftServer server) {
    if (ACTIVE.isEmpty()) return;
    // Clamped at zero so a negative game time cannot push the sampling schedule below zero.
    long now = Math.max(0L, server.overworld().getGameTime());
    boolean sample = now >= nextSampleTick;
    // For example, a sample at tick 100 schedules the next one for tick 120.
    if (sample) nextSampleTick = now + SAMPLE_INTERVAL_ACTIVE_TICKS;
    Map<PositionKey, View> unresolved = sample ? new HashMap<>() : null;
    List<View> closed = null;
    Set<PositionKey> carried = null;
    for (var iterator = ACTIVE.entrySet().iterator(); iterator.hasNext(); ) {
      View view = iterator.next().getValue();
      ServerPlayer player = server.getPlayerList().getPlayer(view.player);
      boolean sameBlock =
          sameBlock(view.key.level, view.key.position, view.key.block);
      boolean sameMenu =
          player != null
              && player.level() == view.key.level
              && player.containerMenu == view.menu
              && sameBlock
              && view.menu.stillValid(player);
      if (!sameMenu) {
        iterator.remove();
        if (!view.menu.getCarried().isEmpty()) {
          if (carried == null) carried = new HashSet<>();
          carried.add(view.key);
        }
        if (sameBlock) {
          if (closed == null) closed = new ArrayList<>();
          closed.add(view);
        }
        continue;
      }
      // putIfAbsent keeps the first view per key, so a chest opened by several players is observed
      // once per sample.
      if (sample) unresolved.putIfAbsent(view.key, view);
      if (!view.menu.getCarried().isEmpty()) {
        if (carried == null) carried = new HashSet<>();
        carried.add(view.key);
      }
    }
    // Positions with an item still on a cursor are skipped until it is resolved.
    if (closed != null)
      for (View view : closed) if (carried == null || !carried.contains(view.key)) observe(view);
    if (sample) {
      Set<PositionKey> finalCarried = carried;
      unresolved.forEach((key, view) -> {
        if (finalCarried == null || !finalCarried.contains(key)) observe(view);
      });
    }
  }

  public static void clear() {
    ACTIVE.clear();
    nextSampleTick = 0L;
  }

  /**
   * Package-private count of the views currently tracked.
   */
  static int activeViews() {
    return ACTIVE.size();
  }

  /**
   * Re-reads the saved state and gives up unless it is still managed for the same block. It writes
   * only when the observed respawn state differs, and it ignores whether the compare-and-replace
   * succeeded.
   */
  private static void observe(View view) {
    NativeLootSavedData loot = NativeLootSavedData.get(view.key.level);
    NativeLootSavedData.State state = loot.find(view.key.position);
    if (state == null || !state.managed() || !state.block().equals(view.key.block)) return;
    var observed =
        state.lootRespawn()
            .observe(
                LootInventorySnapshot.capture(view.key.level, view.inventory),
                DtcTimeBridge.now(view.key.level),
                LootReset.respawnTicks());
    if (!observed.state().equals(state.lootRespawn()))
      loot.replace(view.key.position, state, state.withGenerated(observed.state()));
  }

  /**
   * Rechecks emptiness and viewers, then saves the generated state before touching the inventory,
   * so a failed compare-and-replace leaves the inventory unfilled. Returns whether the inventory
   * holds items after copying, so a roll that produces nothing returns false even though the state
   * was saved.
   */
  private static boolean generate(
      ServerPlayer player,
      ServerLevel level,
      BlockPos position,
      FurnitureProfile profile,
      Container inventory,
      NativeLootSavedData loot,
      NativeLootSavedData.State state,
      long generation,
      String previous) {
    if (!inventory.isEmpty() || hasViewers(level, position, profile.blockId())) return false;
    Generated generated = roll(player, level, position, profile, generation, previous);
    if (!loot.replace(
            position,
            state,
            state.withGenerated(LootRespawnState.generated(generation, generated.snapshot))))
      return false;
    // Checked again after saving, in case the inventory gained items during the roll or the save.
    if (!inventory.isEmpty()) return false;
    replace(inventory, generated.inventory);
    return !inventory.isEmpty();
  }

  // Rerolls a limited number of times while the result matches the rejected fingerprint.
  private static Generated roll(
      ServerPlayer player,
      ServerLevel level,
      BlockPos position,
      FurnitureProfile profile,
      long generation,
      String rejectedFingerprint) {
    Generated accepted = null;
    // The attempt index goes into FurnitureLootPlan and the tier roll, so each retry gets
    // different inputs.
    for (int miss = 0; miss < DIFFERENT_RESULT_ATTEMPTS; miss++) {
      var plan =
          FurnitureLootPlan.create(
              level.getSeed(),
              level.dimension().identifier().toString(),
              position,
              profile,
              generation,
              miss);
      SimpleContainer generated = new SimpleContainer(profile.compartments().getFirst().slots());
      int tier = LootProgressionBridge.roll(player, position, profile, 0, generation, miss);
      String table = profile.compartments().getFirst().lootProfile();
      // For example, lootProfile "kitchen" with tier 2 uses table
      // b7_loot:furniture/kitchen_tier_2; a tier of zero or below uses the plain name.
      if (tier > 0) table += "_tier_" + tier;
      var key =
          ResourceKey.create(
              Registries.LOOT_TABLE,
              Identifier.fromNamespaceAndPath("b7_loot", "furniture/" + table));
      LootParams params =
          new LootParams.Builder(level)
              .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(position))
              .withParameter(LootContextParams.THIS_ENTITY, player)
              .withLuck(player.getLuck())
              .create(LootContextParamSets.CHEST);
      // The fill uses contentSeed(plan, 0), and the same seed is passed to the quantity and
      // automotive steps below.
      level
          .getServer()
          .reloadableRegistries()
          .getLootTable(key)
          .fill(
              generated,
              params,
              FurnitureLootPlan.contentSeed(plan, 0));
      LootProgressionBridge.apply(
          player, position, profile, 0, 0, tier, generated, generation, miss);
      SurvivalBookBridge.applyLootQuantity(
          player, generated, FurnitureLootPlan.contentSeed(plan, 0));
      AutomotiveLootService.appendNative(
          level, position, profile, generated, params, FurnitureLootPlan.contentSeed(plan, 0));
      FurnitureLootService.enforceSingleArmor(java.util.List.of(generated), plan.seed());
      LootInventorySnapshot.Snapshot snapshot =
          LootInventorySnapshot.capture(level, generated);
      accepted = new Generated(generated, snapshot);
      // An empty rejected fingerprint accepts the first roll; otherwise the loop stops at the
      // first roll whose fingerprint differs.
      if (rejectedFingerprint.isEmpty() || !rejectedFingerprint.equals(snapshot.fingerprint()))
        break;
    }
    return accepted;
  }

  /**
   * Linear scan of all views; the full level, position and block id must match.
   */
  private static boolean hasViewers(ServerLevel level, BlockPos position, String block) {
    for (View view : ACTIVE.values())
      if (view.key.level == level
          && view.key.position.equals(position)
          && view.key.block.equals(block)) return true;
    return false;
  }

  /**
   * Matches on the whole key, including block id, so a viewer of a different block id at the same
   * position does not count.
   */
  private static boolean hasUnresolvedCursor(PositionKey key) {
    for (View view : ACTIVE.values())
      if (view.key.equals(key) && !view.menu.getCarried().isEmpty()) return true;
    return false;
  }

  private static boolean sameBlock(ServerLevel level, BlockPos position, String block) {
    // hasChunkAt is checked first, so an unloaded position counts as a mismatch and getBlockState
    // is never called for it.
    return level.hasChunkAt(position)
        && BuiltInRegistries.BLOCK
            .getKey(level.getBlockState(position).getBlock())
            .toString()
            .equals(block);
  }

  /**
   * Throws if the sizes differ. Each stack is copied, so the rolled container and the block
   * inventory never share item instances.
   */
  private static void replace(Container inventory, Container generated) {
    if (inventory.getContainerSize() != generated.getContainerSize())
      throw new IllegalArgumentException("Native inventory size changed during generation");
    inventory.clearContent();
    for (int slot = 0; slot < generated.getContainerSize(); slot++)
      inventory.setItem(slot, generated.getItem(slot).copy());
    inventory.setChanged();
  }

  private record PositionKey(ServerLevel level, BlockPos position, String block) {}

  /**
   * Links one open menu to the player's UUID, the key it was opened for and the inventory to
   * snapshot.
   */
  private record View(
      PositionKey key, UUID player, AbstractContainerMenu menu, Container inventory) {}

  /**
   * A rolled container paired with the snapshot whose fingerprint roll compared.
   */
  private record Generated(
      SimpleContainer inventory, LootInventorySnapshot.Snapshot snapshot) {}
}
