/*
 * Runs a timed, exclusive search of an unsearched safe block on server ticks before its container
 * may be opened. tryStart checks the click, registers the player and the saved-data entry in two
 * shared maps, reads skill evidence and builds a phase whose length comes from the search rank.
 * Each tick then advances every session, and on READY the evidence is read again and a one-use
 * OpenPermit is handed to the opener. A Session snapshots player, block, profile and data state,
 * and local rejects the session once any of it changes. A per-player Guard marks re-entrant
 * callbacks so the outer call aborts, and logout, game-mode change, damage and server stop cancel
 * sessions.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Exclusive server-tick registry for logical safe-search interactions. */
final class FurnitureSearchService {
    private FurnitureSearchService() {
    }

    /**
     * The bus must post server tick, logout, game-mode, damage and stopping events; without the
     * tick listener no session ever completes.
     */
    static void install(IEventBus bus) {
        bus.addListener(FurnitureSearchService::tick);
        bus.addListener(FurnitureSearchService::logout);
        bus.addListener(FurnitureSearchService::gameModeChanged);
        bus.addListener(FurnitureSearchService::hurt);
        bus.addListener(FurnitureSearchService::stopping);
    }

    /** Keeps an event-bus session exclusive without re-entering gameplay callbacks. */
    static boolean intercept(ServerPlayer player) {
        // Off the server thread the event is consumed without reading the shared maps.
        if (!player.level().getServer().isSameThread()) return true;
        // A callback raised while tryStart or advance holds this player's guard flags that guard,
        // so the outer call aborts, and the event is consumed.
        final Guard entered = ENTERED.get(player);
        if (entered != null) {
            entered.invalid = true;
            return true;
        }
        final Session active = ACTIVE.get(player.getUUID());
        // With no session the event passes through; any other interaction during an active search
        // cancels it with a message and is consumed.
        if (active == null) return false;
        cancel(active, true);
        return true;
    }

    /** Returns true when the click on a supported safe is consumed by the search. */
    static boolean tryStart(ServerPlayer player, LootKeyInteractionService.Target target) {
        // Non-addon targets, targets without a profile and unsupported blocks return false so
        // other handling applies.
        if (!target.addon() || target.profile() == null
                || !FurnitureSearchRules.supported(target.profile().blockId())) return false;
        // From here on every outcome consumes the click, except the single return false further
        // down for entries that need no search or when natural loot is off.
        if (!actor(player)) return true;
        final Guard entered = ENTERED.get(player);
        if (entered != null) {
            entered.invalid = true;
            return true;
        }
        // The guard stays registered for the whole start, so nested callbacks from the calls below
        // flag it instead of starting a second search.
        final Guard guard = new Guard();
        ENTERED.put(player, guard);
        Session session = null;
        try {
            final ServerLevel level = player.level();
            FurnitureService.finalizePendingPlacement(level, target.position(), target.profile());
            // Each outside call is followed by a guard test because that call may have triggered a
            // nested interaction.
            if (!LootKeyInteractionService.lockTargetCurrent(player, target, false) || guard.invalid) return true;
            if (!PreOpen.allow(player, target.position(), target.profile()) || guard.invalid) return true;
            final FurnitureSavedData data = FurnitureSavedData.get(level);
            final var entry = data.getOrCreate(target.position(), target.profile(), false);
            // Another session already owns this entry, so the player is told it is busy.
            if (RESERVED.containsKey(entry)) {
                message(player, "busy");
                return true;
            }
            // Player-placed, locked, non-empty or already generated entries return false so the
            // caller handles the click.
            if (!unsearched(entry) || !ImmersiveLootMod.NATURAL_LOOT.get()) return false;
            // At the cap of 1024 sessions the click is consumed without a message.
            if (ACTIVE.size() >= MAX_ACTIVE) return true;
            // The constructor reads the world and throws if a safe part is unloaded; session is
            // then still null and the catch only logs.
            session = new Session(player, target, data, entry);
            // Re-checked because the calls above could have nested another start for this player
            // or this entry.
            if (guard.invalid || ACTIVE.containsKey(player.getUUID()) || RESERVED.containsKey(entry)) return true;
            // Both registrations come before current(), since local() requires the session to own
            // both map slots.
            ACTIVE.put(player.getUUID(), session);
            RESERVED.put(entry, session);
            if (!current(session) || guard.invalid) {
                // cancel without a message; it also removes both registrations.
                cancel(session, false);
                return true;
            }
            // Geometry is captured before the evidence read and compared inside it, so moving or
            // turning during the read rejects it.
            final Geometry geometry = Geometry.capture(player);
            final Session evidenceOwner = session;
            final var evidence = FurnitureSearchSkillBridge.capture(player,
                    () -> local(evidenceOwner) && geometry.current(player) && !guard.invalid);
            // Null evidence covers a failed skill read, two reads that differ, or a nested call.
            if (evidence == null || !local(session) || !geometry.current(player) || guard.invalid) {
                cancel(session, false);
                return true;
            }
            session.evidence = evidence;
            // Example: rank 3 gives 60 percent of 20 ticks, (20*60+99)/100 = 12 ticks, counted
            // from the current game time.
            session.phase = new FurnitureSearchPhase(level.getGameTime(), FurnitureSearchRules.durationTicks(evidence.rank()));
            message(player, "working", 0);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            // A failure after registration releases the session; the click is still consumed.
            if (session != null) cancel(session, false);
            LogUtils.getLogger().warn("Safe search start aborted for {}", player.getUUID(), ex);
            return true;
        } finally {
            // Removing the guard lets the next interaction for this player start.
            ENTERED.remove(player);
        }
    }

    /**
     * Unsearched means not player placed, damage-unlocked, all empty, at least one compartment,
     * and no compartment with generated loot.
     */
    private static boolean unsearched(FurnitureSavedData.Entry entry) {
        if (entry.playerPlaced || !entry.damageUnlocked() || !entry.allEmpty()) return false;
        for (var compartment : entry.compartments) if (compartment.generated()) return false;
        return !entry.compartments.isEmpty();
    }

    private static void tick(ServerTickEvent.Post event) {
        if (!event.getServer().isSameThread()) return;
        // Iterates a copy because advance may remove sessions from ACTIVE through cancel or
        // release.
        for (Session session : new ArrayList<>(ACTIVE.values())) {
            // Sessions of another server instance are skipped.
            if (session.level.getServer() != event.getServer()) continue;
            advance(session);
        }
    }

    private static void advance(Session session) {
        // A session that was replaced or released no longer owns the player's slot and is ignored.
        if (ACTIVE.get(session.player.getUUID()) != session) return;
        final Guard entered = ENTERED.get(session.player);
        if (entered != null) {
            entered.invalid = true;
            return;
        }
        final Guard guard = new Guard();
        ENTERED.put(session.player, guard);
        try {
            // A session with no phase never finished starting; any change to the snapshot cancels
            // with a message.
            if (session.phase == null || !current(session) || guard.invalid) {
                cancel(session, true);
                return;
            }
            final FurnitureSearchPhase.State result = session.phase.advance(session.level.getGameTime());
            // Game time moving backwards makes the phase CLOSED, which cancels here.
            if (result == FurnitureSearchPhase.State.CLOSED) {
                cancel(session, true);
                return;
            }
            if (result == FurnitureSearchPhase.State.WAIT) {
                // Progress is shown every 5 game ticks; for a 12-tick search after 6 ticks,
                // 6*100/12 = 50 percent.
                if (session.level.getGameTime() % 5L == 0L) {
                    message(session.player, "working", session.phase.percent());
                }
                return;
            }

            // On READY the lock is checked again, with its flag set, before the final evidence
            // read.
            if (!LootKeyInteractionService.lockTargetCurrent(session.player, session.target, true)
                    || !current(session) || guard.invalid) {
                cancel(session, true);
                return;
            }
            final Geometry geometry = Geometry.capture(session.player);
            final var finalEvidence = FurnitureSearchSkillBridge.capture(session.player,
                    () -> local(session) && geometry.current(session.player) && !guard.invalid);
            // The new evidence must equal the one from the start, so a change of revision, rank or
            // rank map during the search cancels it.
            if (finalEvidence == null || !finalEvidence.equals(session.evidence) || !local(session)
                    || !geometry.current(session.player) || guard.invalid) {
                cancel(session, true);
                return;
            }
            // The permit is scoped only to the one container opener below. It cannot survive after this call.
            try {
                // The permit carries this call's guard and can only be claimed while ENTERED still
                // maps the player to that guard.
                FurnitureService.openSearched(session.player, session.target.position(), session.target.profile(),
                        session.target.compartment(), new OpenPermit(session, geometry, guard));
            } finally {
                // Whether or not the opener claimed the permit, the session ends here; after a
                // claim, finished is already set so cancel does nothing and release clears the
                // maps.
                cancel(session, false);
                release(session);
            }
        } catch (LinkageError | RuntimeException ex) {
            cancel(session, false);
            LogUtils.getLogger().warn("Safe search completion aborted for {}", session.player.getUUID(), ex);
        } finally {
            // Any finished session is released here too, covering the early returns and the catch.
            if (session.finished) release(session);
            ENTERED.remove(session.player);
        }
    }

    /**
     * Requires the server thread, a connected player still mapped by the player list to this
     * object, alive, not spectating or using an item, and with only its own inventory menu open.
     */
    private static boolean actor(ServerPlayer player) {
        final ServerLevel level = player.level();
        return level.getServer().isSameThread()
                && player.connection != null
                && !player.hasDisconnected()
                && player.connection.player == player
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.isUsingItem()
                && player.containerMenu == player.inventoryMenu;
    }

    private static boolean current(Session session) {
        // Geometry is captured first and compared last, so movement during the lock check fails.
        final Geometry geometry = Geometry.capture(session.player);
        return local(session)
                && LootKeyInteractionService.lockTargetCurrent(session.player, session.target, false)
                && local(session)
                && geometry.current(session.player);
    }

    /**
     * Compares each snapshot field by identity or exact float bits, so a swapped connection,
     * inventory, held stack or slot, any health or absorption change, a changed block or part, a
     * profile reload, a config change, leaving reach or the world border, or losing either map
     * slot ends the session; the last group re-tests actor, level, connection and registrations
     * after all the calls before it.
     */
    private static boolean local(Session session) {
        final ServerPlayer player = session.player;
        return !session.finished
                && actor(player)
                && player.level() == session.level
                && player.connection == session.connection
                && player.getInventory() == session.inventory
                && player.inventoryMenu == session.menu
                && player.getInventory().getSelectedSlot() == session.slot
                && player.getMainHandItem() == session.hand
                && player.gameMode.getGameModeForPlayer() == session.mode
                && player.hasInfiniteMaterials() == session.infinite
                && Float.floatToIntBits(player.getHealth()) == session.health
                && Float.floatToIntBits(player.getAbsorptionAmount()) == session.absorption
                && session.level.isLoaded(session.target.position())
                && session.level.getBlockState(session.target.position()) == session.target.state()
                && ProfileRegistry.serverSnapshot() == session.profiles
                && ProfileRegistry.get(session.target.profile().id()) == session.target.profile()
                && partsCurrent(session)
                && ImmersiveLootMod.NATURAL_LOOT.get()
                && ServerCompatibility.supports(session.target.profile().id())
                && ClientCompatibility.supports(player, session.target.profile().id())
                && !ImmersiveLootMod.BLACKLIST.get().contains(session.target.profile().blockId())
                && Reach.block(player, session.target.position(), 0.0D)
                && session.level.getWorldBorder().isWithinBounds(session.target.position())
                && FurnitureSavedData.get(session.level) == session.data
                && session.data.find(session.target.position()) == session.entry
                && session.entry.matches(session.target.profile())
                && unsearched(session.entry)
                && session.entry.lootRespawn() == session.cycle
                && ACTIVE.get(player.getUUID()) == session
                && RESERVED.get(session.entry) == session
                && actor(player)
                && player.level() == session.level
                && player.connection == session.connection
                && session.data.find(session.target.position()) == session.entry
                && ACTIVE.get(player.getUUID()) == session
                && RESERVED.get(session.entry) == session;
    }

    /**
     * Records the state at the target and at each assembly part rotated to the placed orientation;
     * an unloaded part throws and aborts the start, and the returned map is immutable.
     */
    private static Map<BlockPos, BlockState> parts(ServerLevel level, LootKeyInteractionService.Target target) {
        final Map<BlockPos, BlockState> result = new HashMap<>();
        result.put(target.position(), target.state());
        final int rotation = FurnitureService.rotation(target.profile(), target.state());
        for (var part : target.profile().assembly().parts()) {
            final var position = target.position().offset(FurnitureAssembly.rotate(part.offset(), rotation));
            if (!level.isLoaded(position)) throw new IllegalStateException("Unloaded safe part");
            result.put(position, level.getBlockState(position));
        }
        return Map.copyOf(result);
    }

    /**
     * Fails if any recorded position became unloaded or holds a different state object.
     */
    private static boolean partsCurrent(Session session) {
        for (Map.Entry<BlockPos, BlockState> entry : session.parts.entrySet()) {
            if (!session.level.isLoaded(entry.getKey())
                    || session.level.getBlockState(entry.getKey()) != entry.getValue()) return false;
        }
        return true;
    }

    private static void cancel(Session session, boolean notify) {
        // Marking finished first makes repeated or re-entrant cancels return at once.
        if (session.finished) return;
        session.finished = true;
        // This state seals any already-running server callback before the registry lets another entry start.
        if (session.phase != null) session.phase.close();
        release(session);
        // The message is only sent while the player can still act.
        if (notify && actor(session.player)) message(session.player, "cancelled");
    }

    private static void release(Session session) {
        // The two-argument remove only clears slots still mapped to this session, leaving any
        // newer session untouched.
        ACTIVE.remove(session.player.getUUID(), session);
        RESERVED.remove(session.entry, session);
    }

    /**
     * Logout cancels without a message; game-mode changes and positive damage cancel with one.
     */
    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().getServer().isSameThread()) {
            invalidate(player, false);
        }
    }

    private static void gameModeChanged(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().getServer().isSameThread()) {
            invalidate(player, true);
        }
    }

    private static void hurt(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().getServer().isSameThread()
                && event.getInflictedDamage() > 0.0F) {
            invalidate(player, true);
        }
    }

    /**
     * Flags a running guard so the outer call aborts, then cancels the session only if it belongs
     * to this player object.
     */
    private static void invalidate(ServerPlayer player, boolean notify) {
        final Guard entered = ENTERED.get(player);
        if (entered != null) entered.invalid = true;
        final Session session = ACTIVE.get(player.getUUID());
        if (session != null && session.player == player) cancel(session, notify);
    }

    /**
     * Cancels, without messages, every session on the stopping server.
     */
    private static void stopping(ServerStoppingEvent event) {
        for (Session session : new ArrayList<>(ACTIVE.values())) {
            if (session.level.getServer() == event.getServer()) cancel(session, false);
        }
    }

    private static void message(ServerPlayer player, String kind, Object... arguments) {
        // The translation key is message.b7_loot.search_ plus kind, e.g. search_working with the
        // percent as its argument.
        player.sendOverlayMessage(Component.translatable("message.b7_loot.search_" + kind, arguments));
    }

    /**
     * Position plus exact float bits of yaw and pitch, so any rotation change, however small,
     * fails current().
     */
    private record Geometry(Vec3 position, int yaw, int pitch) {
        static Geometry capture(ServerPlayer player) {
            return new Geometry(player.position(), Float.floatToIntBits(player.getYRot()), Float.floatToIntBits(player.getXRot()));
        }

        boolean current(ServerPlayer player) {
            return player.position().equals(position)
                    && Float.floatToIntBits(player.getYRot()) == yaw
                    && Float.floatToIntBits(player.getXRot()) == pitch;
        }
    }

    /**
     * Final fields are the start-time snapshot that local compares; evidence and phase are set
     * once the start succeeds, and finished marks the end.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final Object connection;
        final Object inventory;
        final Object menu;
        final LootKeyInteractionService.Target target;
        final FurnitureSavedData data;
        final FurnitureSavedData.Entry entry;
        final ProfileRegistry.Snapshot profiles;
        final Map<BlockPos, BlockState> parts;
        final LootRespawnState cycle;
        final ItemStack hand;
        final int slot;
        /**
         * Health and absorption are stored as raw float bits for exact comparison.
         */
        final int health;
        final int absorption;
        final GameType mode;
        final boolean infinite;
        FurnitureSearchSkillBridge.Evidence evidence;
        FurnitureSearchPhase phase;
        boolean finished;

        Session(ServerPlayer player, LootKeyInteractionService.Target target,
                FurnitureSavedData data, FurnitureSavedData.Entry entry) {
            this.player = player;
            level = player.level();
            connection = player.connection;
            inventory = player.getInventory();
            menu = player.inventoryMenu;
            this.target = target;
            this.data = data;
            this.entry = entry;
            cycle = entry.lootRespawn();
            profiles = ProfileRegistry.serverSnapshot();
            parts = FurnitureSearchService.parts(level, target);
            hand = player.getMainHandItem();
            slot = player.getInventory().getSelectedSlot();
            mode = player.gameMode.getGameModeForPlayer();
            infinite = player.hasInfiniteMaterials();
            health = Float.floatToIntBits(player.getHealth());
            absorption = Float.floatToIntBits(player.getAbsorptionAmount());
        }
    }

    /**
     * Set invalid when a nested interaction or an invalidating event arrives during a guarded call
     * for the same player.
     */
    private static final class Guard {
        boolean invalid;
    }

    /** Held only while the one approved container opener executes. */
    static final class OpenPermit {
        private final Session session;
        private final Geometry geometry;
        private final Guard guard;
        private boolean used;

        private OpenPermit(Session session, Geometry geometry, Guard guard) {
            this.session = session;
            this.geometry = geometry;
            this.guard = guard;
        }

        /**
         * The permit is spent on the first call even if the checks then fail, so it returns true
         * at most once; success needs the same player, position, profile object and compartment, a
         * still-local session, unchanged geometry, the same live guard and a READY phase, which
         * claim closes.
         */
        boolean claim(ServerPlayer player, BlockPos position, FurnitureProfile profile, int compartment) {
            if (used) return false;
            used = true;
            if (session.player != player || !session.target.position().equals(position)
                    || session.target.profile() != profile || session.target.compartment() != compartment
                    || !local(session) || !geometry.current(player) || guard.invalid
                    || ENTERED.get(player) != guard || !session.phase.claim()) return false;
            // Marking finished makes the later cancel a no-op, so no cancelled message is sent.
            session.finished = true;
            return true;
        }
    }

    private static final int MAX_ACTIVE = 1024;
    /**
     * ACTIVE is keyed by player UUID and RESERVED by entry identity; a live session is in both.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    private static final Map<FurnitureSavedData.Entry, Session> RESERVED = new IdentityHashMap<>();
    /**
     * Holds a Guard only during tryStart or advance for that player.
     */
    private static final Map<ServerPlayer, Guard> ENTERED = new IdentityHashMap<>();
}
