/*
 * Runs timed lockpicking attempts on secured furniture for server players. tryStart checks the
 * player, target and held lockpick, works out a duration and a break tick, and registers a Session
 * under both the player's UUID and the furniture entry. The server tick listener then advances
 * each session until it completes, breaks the pick, or is cancelled. Each tick rechecks that the
 * snapshot taken at start still holds, and the logout, game-mode, damage and server-stopping
 * listeners cancel sessions early. ENTERED makes a nested call for the same player poison the
 * outer one, which then abandons its work.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

final class FurnitureLockpickService {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * tool() also requires the stack to be non-empty and not damageable.
   */
  static final Identifier TOOL = Identifier.parse("b7_survival:lockpick");

  /**
   * Keyed by UUID, so each player has at most one running session.
   */
  private static final Map<UUID, Session> ACTIVE = new HashMap<>();
  /**
   * Keyed by entry identity, so each furniture entry has at most one picker; a second player gets
   * the "busy" message.
   */
  private static final Map<FurnitureSavedData.Entry, Session> LOCKS =
      new IdentityHashMap<>();
  /**
   * Holds a guard only while tryStart or advance runs for that player; the finally blocks remove
   * it.
   */
  private static final Map<ServerPlayer, Guard> ENTERED = new IdentityHashMap<>();
  /**
   * Weak keys let progress drop with its entry; a broken pick's progress stays here for the next
   * attempt on the same entry.
   */
  private static final Map<FurnitureSavedData.Entry, LockpickRules.Progress> PROGRESS =
      new WeakHashMap<>();

  private FurnitureLockpickService() {}

  /**
   * Nothing is ticked or cancelled until this has registered the five listeners.
   */
  static void install(IEventBus bus) {
    bus.addListener(FurnitureLockpickService::tick);
    bus.addListener(FurnitureLockpickService::logout);
    bus.addListener(FurnitureLockpickService::gameModeChanged);
    bus.addListener(FurnitureLockpickService::hurt);
    bus.addListener(FurnitureLockpickService::stopping);
  }

  /**
   * False means this service does not handle the interaction (not a secure block, block-HP bridge
   * inactive, entry player-placed or damage-unlocked). True means it was consumed, even when
   * nothing started.
   */
  static boolean tryStart(ServerPlayer player, LootKeyInteractionService.Target target) {
    if (target.profile() == null || !FurnitureDamageLocks.isSecureBlock(target.profile().blockId()))
      return false;
    // An ineligible player still consumes the interaction without a message.
    if (!actor(player)) return true;
    Guard guard = ENTERED.get(player);
    // A nested call for this player poisons the outer call so it bails at its next check.
    if (guard != null) {
      guard.poisoned = true;
      return true;
    }
    Guard entered = new Guard();
    ENTERED.put(player, entered);
    try {
      Session active = ACTIVE.get(player.getUUID());
      // Using the target again while a session runs cancels it instead of starting a second one.
      if (active != null) {
        cancel(active, true);
        return true;
      }
      ServerLevel level = player.level();
      FurnitureService.finalizePendingPlacement(
          level, target.position(), target.profile());
      // poisoned is checked after each outside call because those calls can reenter this class for
      // the same player.
      if (!LootKeyInteractionService.lockTargetCurrent(player, target, false)
          || entered.poisoned) return true;
      if (!DtcCoreBlockHpBridge.active()) return false;
      FurnitureSavedData.Entry entry =
          FurnitureSavedData.get(level).getOrCreate(target.position(), target.profile(), false);
      if (!entry.matches(target.profile())) return true;
      if (entry.playerPlaced || entry.damageUnlocked()) return false;
      // Another session already holds this entry.
      if (LOCKS.containsKey(entry)) {
        message(player, "busy");
        return true;
      }
      ItemStack tool = player.getMainHandItem();
      if (!tool(tool)) {
        message(player, "tool");
        return true;
      }
      Session session = new Session(player, target, entry, tool);
      // The session is not registered yet, so current(..., false) skips the ACTIVE/LOCKS/PROGRESS
      // identity checks.
      LockpickSkillBridge.Evidence evidence = LockpickSkillBridge.capture(
          player, () -> current(session, false) && !entered.poisoned);
      if (evidence == null || !current(session, false) || entered.poisoned) return true;
      LockpickRules.Progress progress = PROGRESS.get(entry);
      // The first attempt on an entry creates progress from one random double and zeros.
      if (progress == null) {
        progress =
            new LockpickRules.Progress(player.getRandom().nextDouble(), 0, 0.0);
        PROGRESS.put(entry, progress);
      }
      session.progress = progress;
      session.evidence = evidence;
      int baseSeconds = LockClasses.baseSeconds(session.target.state());
      double timeBonus = SurvivalBookBridge.lockpickTimeReduction(player);
      double breakBonus = SurvivalBookBridge.lockpickBreakReduction(player);
      // Duration depends on base seconds, skill rank, earlier completion and the time bonus;
      // breakAt comes from the picks left for that progress and rank.
      session.duration = LockpickRules.durationTicks(
          baseSeconds, evidence.rank(), progress.completion(), timeBonus);
      session.breakAt = LockpickRules.breakTick(
          session.duration, LockpickRules.remainingPicks(
              progress.quantile(), progress.used(), evidence.rank(), breakBonus),
          player.getRandom()::nextDouble);
      // Rechecked right before registering because the code above can reenter and register another
      // session for this entry.
      if (!current(session, false) || entered.poisoned || LOCKS.containsKey(entry)) return true;
      ACTIVE.put(player.getUUID(), session);
      LOCKS.put(entry, session);
      // Rounds up to whole seconds, for example 45 ticks gives (45 + 19) / 20 = 3.
      message(player, "working", (session.duration + 19) / 20);
    } catch (LinkageError | RuntimeException e) {
      // The identity check leaves alone a session owned by another ServerPlayer object with the
      // same UUID.
      Session acquired = ACTIVE.get(player.getUUID());
      if (acquired != null && acquired.player == player) cancel(acquired, false);
      LOGGER.warn("Lockpick start aborted for {}", player.getUUID(), e);
    } finally {
      // Runs on every exit, including the early returns.
      ENTERED.remove(player);
    }
    return true;
  }

  private static void tick(ServerTickEvent.Post event) {
    if (!event.getServer().isSameThread()) return;
    // Iterates a copy because advance and cancel remove sessions from ACTIVE.
    for (Session session : new ArrayList<>(ACTIVE.values())) {
      if (session.level.getServer() == event.getServer()) advance(session);
    }
  }

  private static void advance(Session session) {
    // Skips a session that was replaced or removed earlier in the same tick.
    if (ACTIVE.get(session.player.getUUID()) != session) return;
    Guard guard = ENTERED.get(session.player);
    if (guard != null) {
      guard.poisoned = true;
      return;
    }
    Guard entered = new Guard();
    ENTERED.put(session.player, entered);
    try {
      if (!current(session, true)) {
        cancel(session, true);
        return;
      }
      long serverTime = session.level.getGameTime();
      // current() rejects game time before started, so elapsed is never negative here.
      long elapsed = serverTime - session.started;
      LockpickRules.Outcome outcome =
          LockpickRules.outcome(elapsed, session.duration, session.breakAt);
      if (outcome == LockpickRules.Outcome.CANCEL) {
        cancel(session, true);
        return;
      }
      if (outcome == LockpickRules.Outcome.WAIT) {
        // Updates every 20 ticks; with duration 100 and elapsed 40 it shows (100 - 40 + 19) / 20 =
        // 3 seconds.
        if (elapsed % 20L == 0L) {
          message(session.player, "working", (session.duration - elapsed + 19L) / 20L);
        }
        return;
      }
      // Before a finishing outcome takes effect, the lock target is checked with true and evidence
      // is captured again. It must equal the evidence from start, so a skill change mid-attempt
      // cancels.
      if (!LootKeyInteractionService.lockTargetCurrent(
              session.player, session.target, true) || !current(session, true)
          || entered.poisoned) {
        cancel(session, true);
        return;
      }
      LockpickSkillBridge.Evidence evidence = LockpickSkillBridge.capture(
          session.player, () -> current(session, true) && !entered.poisoned);
      if (evidence == null || !evidence.equals(session.evidence)
          || !current(session, true) || entered.poisoned) {
        cancel(session, true);
        return;
      }
      // Marking finished first makes the catch's cancel a no-op and lets the finally release the
      // session if an effect below throws.
      session.finished = true;
      if (outcome == LockpickRules.Outcome.BROKEN) {
        // Takes one pick from the exact stack held at start and stores the progress left by the
        // break.
        session.tool.shrink(1);
        PROGRESS.put(session.entry, session.progress.broken(elapsed, session.duration));
        session.player.getInventory().setChanged();
        session.player.inventoryMenu.broadcastChanges();
        message(session.player, "broken");
      } else if (FurnitureDamageLocks.completeLockpick(
          session.level, session.target.position(), session.target.profile(), session.entry)) {
        PROGRESS.remove(session.entry);
        message(session.player, "success");
      }
      release(session);
    } catch (LinkageError | RuntimeException e) {
      cancel(session, false);
      LOGGER.warn("Lockpick attempt aborted for {}", session.player.getUUID(), e);
    } finally {
      // Releasing twice is harmless because release removes only mappings that still point to this
      // session.
      if (session.finished) release(session);
      ENTERED.remove(session.player);
    }
  }

  /**
   * The player must be on the server thread, connected through this connection, registered in the
   * player list, alive, not a spectator, not using an item, with no other container open.
   */
  private static boolean actor(ServerPlayer player) {
    ServerLevel level = player.level();
    return level.getServer().isSameThread() && !player.hasDisconnected()
        && player.connection != null && player.connection.player == player
        && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
        && !player.isRemoved() && player.isAlive() && !player.isSpectator()
        && !player.isUsingItem() && player.containerMenu == player.inventoryMenu;
  }

  private static boolean current(Session session, boolean registered) {
    ServerPlayer player = session.player;
    if (session.finished || !actor(player) || player.level() != session.level
        || player.connection != session.connection
        || session.level.getGameTime() < session.started) return false;
    // Compares the start snapshot. Health and absorption are compared as raw float bits, so
    // healing also cancels.
    if (player.getInventory().getSelectedSlot() != session.slot
        || player.gameMode.getGameModeForPlayer() != session.gameType
        || player.hasInfiniteMaterials() != session.infinite
        || player.getMainHandItem() != session.tool
        || !ItemStack.matches(session.tool, session.copy)
        || !tool(session.tool)
        || !session.tool.getItem().isEnabled(session.level.enabledFeatures())
        || player.getCooldowns().isOnCooldown(session.tool)
        || Float.floatToIntBits(player.getHealth()) != session.health
        || Float.floatToIntBits(player.getAbsorptionAmount()) != session.absorption
        || !DtcCoreBlockHpBridge.active()
        || !session.level.isLoaded(session.target.position())
        || player.blockActionRestricted(
            session.level, session.target.position(), player.gameMode.getGameModeForPlayer())
        || FurnitureSavedData.get(session.level).find(session.target.position()) != session.entry
        || session.entry.playerPlaced || session.entry.damageUnlocked()
        || !session.entry.matches(session.target.profile())) return false;
    // Registered sessions must also still be the ones mapped in all three maps.
    if (registered && (ACTIVE.get(player.getUUID()) != session
        || LOCKS.get(session.entry) != session
        || PROGRESS.get(session.entry) != session.progress)) return false;
    return LootKeyInteractionService.lockTargetCurrent(
        player, session.target, false);
  }

  private static boolean tool(ItemStack stack) {
    return !stack.isEmpty() && !stack.isDamageableItem()
        && TOOL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
  }

  private static void cancel(Session session, boolean warn) {
    // Idempotent. The cancel message goes only to a player who still passes actor().
    if (session.finished) return;
    session.finished = true;
    release(session);
    if (warn && actor(session.player)) message(session.player, "cancelled");
  }

  private static void release(Session session) {
    // Two-argument remove keeps a newer session for the same player or entry.
    ACTIVE.remove(session.player.getUUID(), session);
    LOCKS.remove(session.entry, session);
  }

  private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player
        && player.level().getServer().isSameThread()) {
      Session active = ACTIVE.get(player.getUUID());
      if (active != null && active.player == player) cancel(active, false);
    }
  }

  private static void gameModeChanged(PlayerEvent.PlayerChangeGameModeEvent event) {
    if (event.getEntity() instanceof ServerPlayer player
        && player.level().getServer().isSameThread()) {
      Session active = ACTIVE.get(player.getUUID());
      if (active != null && active.player == player) cancel(active, true);
      Guard guard = ENTERED.get(player);
      // Also stops a tryStart or advance that is running for this player.
      if (guard != null) guard.poisoned = true;
    }
  }

  private static void hurt(LivingDamageEvent.Post event) {
    if (event.getEntity() instanceof ServerPlayer player
        && player.level().getServer().isSameThread() && event.getInflictedDamage() > 0.0F) {
      Session active = ACTIVE.get(player.getUUID());
      if (active != null && active.player == player) cancel(active, true);
    }
  }

  private static void stopping(ServerStoppingEvent event) {
    for (Session session : new ArrayList<>(ACTIVE.values())) {
      if (session.level.getServer() == event.getServer()) cancel(session, false);
    }
    // Progress does not outlive a server stop.
    PROGRESS.clear();
  }

  private static void message(ServerPlayer player, String key, Object... args) {
    // The key is appended to the prefix, for example "busy" becomes message.b7_loot.lockpick_busy,
    // shown as an overlay.
    player.sendOverlayMessage(
        Component.translatable("message.b7_loot.lockpick_" + key, args));
  }

  private static final class Guard {
    boolean poisoned;
  }

  private static final class Session {
    final ServerPlayer player;
    final ServerLevel level;
    /**
     * Compared only by identity, to detect a reconnect.
     */
    final Object connection;
    final LootKeyInteractionService.Target target;
    final FurnitureSavedData.Entry entry;
    final ItemStack tool;
    /**
     * Snapshot compared with ItemStack.matches each tick.
     */
    final ItemStack copy;
    final int slot;
    final int health;
    final int absorption;
    final long started;
    final GameType gameType;
    final boolean infinite;
    LockpickRules.Progress progress;
    LockpickSkillBridge.Evidence evidence;
    int duration;
    int breakAt;
    boolean finished;

    Session(ServerPlayer player, LootKeyInteractionService.Target target,
        FurnitureSavedData.Entry entry, ItemStack tool) {
      this.player = player;
      this.level = player.level();
      this.connection = player.connection;
      this.target = target;
      this.entry = entry;
      this.gameType = player.gameMode.getGameModeForPlayer();
      this.infinite = player.hasInfiniteMaterials();
      this.tool = tool;
      this.copy = tool.copy();
      this.slot = player.getInventory().getSelectedSlot();
      this.started = level.getGameTime();
      this.health = Float.floatToIntBits(player.getHealth());
      this.absorption = Float.floatToIntBits(player.getAbsorptionAmount());
    }
  }
}
