/*
 * Runs timed lockpicking on container blocks that match both a registry id and an exact
 * implementation class; such a block counts as locked unless its packed position is in the level's
 * saved unlocked set. tryStart checks the player and the tool, records a snapshot of the player in
 * a Session, derives its duration and break tick from per-lock progress, and registers it in
 * ACTIVE by player UUID and in LOCKS by level and position. Each server tick, advance compares the
 * live player with that snapshot, then waits, cancels, breaks the pick or unlocks the block.
 * ENTERED blocks nested calls for the same player, and placement, breaking, logout, game mode
 * changes, damage and server shutdown each end a session or update the unlocked set.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

// Timed lockpick sessions for natively secured container blocks, matched by block id and block class.
final class NativeSecureLocks {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Immutable map from block id to the fully qualified class name that block must have, built
     * once when the class loads.
     */
    private static final Map<String, String> BLOCKS = blocks();
    /**
     * At most one session per player UUID; the same Session object also sits in LOCKS under its
     * Key.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * At most one session per lock, so a second player on the same lock is told it is busy.
     */
    private static final Map<Key, Session> LOCKS = new HashMap<>();
    /**
     * Per-lock progress shared across attempts and players; only success or server shutdown
     * removes it.
     */
    private static final Map<Key, LockpickRules.Progress> PROGRESS = new HashMap<>();
    /**
     * Identity-keyed guard marking players whose tryStart or advance is running, so a nested call
     * for that player object returns early.
     */
    private static final Map<ServerPlayer, Boolean> ENTERED = new IdentityHashMap<>();

    /**
     * Starts with one built-in pair, then adds pairs from the system property; a property entry
     * with the same id replaces the built-in class.
     */
    private static Map<String, String> blocks() {
        HashMap<String, String> values = new HashMap<>();
        values.put("b7_cities:safe", "com.ixnovik.cities.deko.neu.NeuContainerBlock");
        // Extra comma-separated id=class pairs from a test system property.
        for (String entry : System.getProperty("b7_loot.test.native_secure", "").split(",")) {
            // Entries whose first '=' is missing or at index 0 are skipped; "a:b = x.Y" maps "a:b"
            // to "x.Y" once both sides are trimmed.
            int separator = entry.indexOf('=');
            if (separator > 0)
                values.put(entry.substring(0, separator).trim(), entry.substring(separator + 1).trim());
        }
        return Map.copyOf(values);
    }

    private NativeSecureLocks() {
    }

    static Set<String> blockIds() {
        return BLOCKS.keySet();
    }

    /**
     * Both must match, so an unknown id or a subclass of the expected class is not secure.
     */
    static boolean secure(String blockId, String blockClass) {
        String expected = BLOCKS.get(blockId);
        return expected != null && expected.equals(blockClass);
    }

    static boolean secure(BlockState state) {
        // The id string is the block's registry key, such as "namespace:path", and the class is
        // compared by its fully qualified name.
        return secure(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), state.getBlock().getClass().getName());
    }

    static boolean locked(ServerLevel level, BlockPos pos) {
        return secure(level.getBlockState(pos)) && !Data.get(level).unlocked.contains(pos.asLong());
    }

    static void install(IEventBus bus) {
        bus.addListener(NativeSecureLocks::placed);
        bus.addListener(NativeSecureLocks::broken);
        bus.addListener(NativeSecureLocks::tick);
        bus.addListener(NativeSecureLocks::logout);
        bus.addListener(NativeSecureLocks::gameModeChanged);
        bus.addListener(NativeSecureLocks::hurt);
        bus.addListener(NativeSecureLocks::stopping);
    }

    /**
     * Secure blocks that a player places start out unlocked; placements by non-players or on the
     * client side are ignored.
     */
    private static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Player))
            return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // For multi-block placements each replaced position is checked against the state now
            // standing there, so only secure parts are unlocked.
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots())
                if (secure(level.getBlockState(snapshot.getPos())))
                    Data.get(level).unlock(snapshot.getPos());
        } else if (secure(event.getPlacedBlock())) {
            Data.get(level).unlock(event.getPos());
        }
    }

    private static void broken(BreakBlockEvent event) {
        // Breaking a secure block drops its unlocked record, so a block that later appears at that
        // position is not treated as already opened, and any running attempt on it ends without a
        // message.
        if (event.getLevel() instanceof ServerLevel level && secure(event.getState())) {
            Data.get(level).forget(event.getPos());
            Session session = LOCKS.get(new Key(level, event.getPos().asLong()));
            if (session != null)
                cancel(session, false);
        }
    }

    /**
     * Returns false only when the position is not a locked secure block; every other case,
     * including refusals, toggling off a running session and errors, returns true so the caller
     * treats the interaction as handled.
     */
    static boolean tryStart(ServerPlayer player, BlockPos pos, BlockState state) {
        if (ENTERED.containsKey(player))
            return true;
        ENTERED.put(player, true);
        try {
            Session previous = ACTIVE.get(player.getUUID());
            // A second interaction while a session runs cancels it rather than starting another.
            if (previous != null) {
                cancel(previous, true);
                return true;
            }

            ServerLevel level = player.level();
            if (!locked(level, pos))
                return false;

            // A player who fails the actor checks is refused without any message.
            if (!actor(player))
                return true;
            Key key = new Key(level, pos.asLong());
            if (LOCKS.containsKey(key)) {
                message(player, "busy");
                return true;
            }
            ItemStack tool = player.getMainHandItem();
            if (!FurnitureLockpickServiceTool.is(tool)) {
                message(player, "tool");
                return true;
            }

            // pos.immutable() keeps the stored position from changing if the caller passes a
            // mutable position.
            Session session = new Session(player, pos.immutable(), state, key, tool);
            LockpickSkillBridge.Evidence evidence = LockpickSkillBridge.capture(player, () -> current(session, false));
            // Capture receives the validity check; a null result, or a session gone stale during
            // capture, aborts quietly before anything is registered.
            if (evidence == null || !current(session, false))
                return true;
            // The first attempt on a lock draws its random value from the player's RNG, and later
            // attempts reuse that progress, so retrying does not draw a new value.
            LockpickRules.Progress progress = PROGRESS.computeIfAbsent(key, value ->
                    new LockpickRules.Progress(player.getRandom().nextDouble(), 0, 0.0D));
            session.progress = progress;
            session.evidence = evidence;
            double timeReduction = SurvivalBookBridge.lockpickTimeReduction(player);
            double breakReduction = SurvivalBookBridge.lockpickBreakReduction(player);
            session.duration = LockpickRules.durationTicks(LockClasses.baseSeconds(session.state), evidence.rank(),
                    progress.completion(), timeReduction);
            int allowance = LockpickRules.remainingPicks(progress.quantile(), progress.used(), evidence.rank(),
                    breakReduction);
            session.breakAt = LockpickRules.breakTick(session.duration, allowance, player.getRandom()::nextDouble);
            ACTIVE.put(player.getUUID(), session);
            LOCKS.put(key, session);
            // Ticks are rounded up to whole seconds: 45 ticks gives (45 + 19) / 20 = 3.
            message(player, "working", (session.duration + 19) / 20);
            return true;
        } catch (LinkageError | RuntimeException exception) {
            Session started = ACTIVE.get(player.getUUID());
            // The identity check stops a session that belongs to another object with the same UUID
            // from being cancelled.
            if (started != null && started.player == player)
                cancel(started, false);
            LOGGER.warn("Native lockpick start aborted for {}", player.getUUID(), exception);
            return true;
        } finally {
            // Clears the guard on every path, including the early returns.
            ENTERED.remove(player);
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        if (!event.getServer().isSameThread())
            return;
        // Iterates a copy because advance can remove sessions from ACTIVE, and sessions owned by a
        // different server instance are skipped.
        for (Session session : new ArrayList<>(ACTIVE.values()))
            if (session.level.getServer() == event.getServer())
                advance(session);
    }

    private static void advance(Session session) {
        // Skips sessions that have been replaced or cancelled, and players for whom a guarded call
        // is already running.
        if (ACTIVE.get(session.player.getUUID()) != session || ENTERED.containsKey(session.player))
            return;
        ENTERED.put(session.player, true);
        try {
            if (!current(session, true)) {
                cancel(session, true);
                return;
            }
            long age = session.level.getGameTime() - session.started;
            LockpickRules.Outcome outcome = LockpickRules.outcome(age, session.duration, session.breakAt);
            if (outcome == LockpickRules.Outcome.CANCEL) {
                cancel(session, true);
                return;
            }
            if (outcome == LockpickRules.Outcome.WAIT) {
                // Refreshes the countdown once every 20 ticks: with duration 100 and age 40 it
                // shows (60 + 19) / 20 = 3 seconds.
                if (age % 20L == 0L)
                    message(session.player, "working", (session.duration - age + 19L) / 20L);
                return;
            }

            // Before the attempt completes, the stricter target check runs with true, and the
            // session is rechecked afterwards because that call may change state.
            if (!LootKeyInteractionService.nativeLockTargetCurrent(session.player, session.pos, session.state, true)
                    || !current(session, true)) {
                cancel(session, true);
                return;
            }
            // The skill evidence must still match what was captured at start.
            LockpickSkillBridge.Evidence evidence = LockpickSkillBridge.capture(session.player, () -> current(session, true));
            if (evidence == null || !evidence.equals(session.evidence) || !current(session, true)) {
                cancel(session, true);
                return;
            }

            // Set before the effects run, so any cancel reached from them does nothing, and the
            // finally block releases the session whatever the outcome.
            session.finished = true;
            if (outcome == LockpickRules.Outcome.BROKEN) {
                // The held stack is the same object as session.tool, so this removes one pick from
                // the player's hand; the progress records the failed attempt for the next one.
                session.tool.shrink(1);
                PROGRESS.put(session.key, session.progress.broken(age, session.duration));
                session.player.getInventory().setChanged();
                session.player.inventoryMenu.broadcastChanges();
                message(session.player, "broken");
            } else {
                // Success marks the position as unlocked and removes its progress.
                Data.get(session.level).unlock(session.pos);
                PROGRESS.remove(session.key);
                message(session.player, "success");
            }
        } catch (LinkageError | RuntimeException exception) {
            cancel(session, false);
            LOGGER.warn("Native lockpick attempt aborted for {}", session.player.getUUID(), exception);
        } finally {
            // Sessions that are still waiting keep finished false and stay registered.
            if (session.finished)
                release(session);
            ENTERED.remove(session.player);
        }
    }

    /**
     * A player counts as a valid actor only on the server thread while connected, registered in
     * the player list as this same object, alive and not removed, not a spectator, not using an
     * item, and with no container open other than their own inventory.
     */
    private static boolean actor(ServerPlayer player) {
        ServerLevel level = player.level();
        return level.getServer().isSameThread()
                && !player.hasDisconnected()
                && player.connection != null
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.isUsingItem()
                && player.containerMenu == player.inventoryMenu;
    }

    /**
     * Rejects the session if anything recorded at start has changed, including the connection,
     * selected slot, game mode, the held stack's identity or contents, cooldown, block state and
     * lock status; with completing true it must also still own its ACTIVE, LOCKS and PROGRESS
     * entries.
     */
    private static boolean current(Session session, boolean completing) {
        ServerPlayer player = session.player;
        if (session.finished
                || !actor(player)
                || player.level() != session.level
                || player.connection != session.connection
                || session.level.getGameTime() < session.started
                || player.getInventory().getSelectedSlot() != session.slot
                || player.gameMode.getGameModeForPlayer() != session.gameType
                || player.hasInfiniteMaterials() != session.infinite
                || player.getMainHandItem() != session.tool
                || !ItemStack.matches(session.tool, session.copy)
                || !FurnitureLockpickServiceTool.is(session.tool)
                || !session.tool.getItem().isEnabled(session.level.enabledFeatures())
                || player.getCooldowns().isOnCooldown(session.tool)
                || Float.floatToIntBits(player.getHealth()) != session.health
                || Float.floatToIntBits(player.getAbsorptionAmount()) != session.absorption
                || !session.level.isLoaded(session.pos)
                || session.level.getBlockState(session.pos) != session.state
                || !locked(session.level, session.pos)
                || player.blockActionRestricted(session.level, session.pos, player.gameMode.getGameModeForPlayer()))
            return false;
        return (!completing || (ACTIVE.get(player.getUUID()) == session
                && LOCKS.get(session.key) == session
                && PROGRESS.get(session.key) == session.progress))
                && LootKeyInteractionService.nativeLockTargetCurrent(player, session.pos, session.state, false);
    }

    /**
     * Cancelling twice has no further effect; a silent cancel is used where the player may be gone
     * or an error occurred.
     */
    private static void cancel(Session session, boolean announce) {
        // Transition once; repeated cancels neither send nor mutate again.
        if (session.finished)
            return;
        session.finished = true;
        release(session);
        if (announce && actor(session.player))
            message(session.player, "cancelled");
    }

    private static void release(Session session) {
        // The two-argument remove drops an entry only while it still maps to this session, so a
        // newer session under the same key is kept.
        ACTIVE.remove(session.player.getUUID(), session);
        LOCKS.remove(session.key, session);
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Session session = ACTIVE.get(player.getUUID());
            if (session != null && session.player == player)
                cancel(session, false);
        }
    }

    private static void gameModeChanged(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Session session = ACTIVE.get(player.getUUID());
            if (session != null && session.player == player)
                cancel(session, true);
        }
    }

    private static void hurt(LivingDamageEvent.Post event) {
        // Only damage above zero interrupts a session.
        if (event.getEntity() instanceof ServerPlayer player && event.getInflictedDamage() > 0.0F) {
            Session session = ACTIVE.get(player.getUUID());
            if (session != null && session.player == player)
                cancel(session, true);
        }
    }

    private static void stopping(ServerStoppingEvent event) {
        for (Session session : new ArrayList<>(ACTIVE.values()))
            if (session.level.getServer() == event.getServer())
                cancel(session, false);
        // Lockpick progress is kept in memory only and is dropped with the server.
        PROGRESS.keySet().removeIf(key -> key.level.getServer() == event.getServer());
    }

    private static void message(ServerPlayer player, String suffix, Object... args) {
        // The suffix picks the translation key: "busy" becomes "message.b7_loot.lockpick_busy".
        player.sendOverlayMessage(Component.translatable("message.b7_loot.lockpick_" + suffix, args));
    }

    /**
     * Per-level saved set of packed positions that have been unlocked, stored as a plain list of
     * longs.
     */
    static final class Data extends SavedData {
        static final Codec<Data> CODEC = Codec.LONG.listOf().xmap(values -> {
            Data data = new Data();
            data.unlocked.addAll(values);
            return data;
        }, data -> new ArrayList<>(data.unlocked));
        static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.parse("b7_loot:native_secure_locks"), Data::new, CODEC);

        final Set<Long> unlocked = new HashSet<>();

        static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        void unlock(BlockPos pos) {
            // Marks the data dirty only when the set actually changes, so repeated unlocks do not
            // trigger saves.
            if (unlocked.add(pos.asLong()))
                setDirty();
        }

        void forget(BlockPos pos) {
            if (unlocked.remove(pos.asLong()))
                setDirty();
        }
    }

    static final class FurnitureLockpickServiceTool {
        private FurnitureLockpickServiceTool() {
        }

        static boolean is(ItemStack stack) {
            // A valid pick is a non-empty, non-damageable stack whose item registry id equals
            // FurnitureLockpickService.TOOL.
            return !stack.isEmpty()
                    && !stack.isDamageableItem()
                    && FurnitureLockpickService.TOOL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }

    private record Key(ServerLevel level, long pos) {
    }

    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        /**
         * Stored only to compare identity with the player's current connection.
         */
        final Object connection;
        final BlockPos pos;
        final BlockState state;
        final Key key;
        final ItemStack tool;
        final ItemStack copy;
        final int slot;
        final int health;
        final int absorption;
        /**
         * Game time at start; current rejects the session if the game time is ever earlier than
         * this.
         */
        final long started;
        final GameType gameType;
        final boolean infinite;
        /**
         * These four are set by tryStart after the session is built and before it is registered.
         */
        LockpickRules.Progress progress;
        LockpickSkillBridge.Evidence evidence;
        int duration;
        int breakAt;
        boolean finished;

        Session(ServerPlayer player, BlockPos pos, BlockState state, Key key, ItemStack tool) {
            this.player = player;
            this.level = player.level();
            this.connection = player.connection;
            this.pos = pos;
            this.state = state;
            this.key = key;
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
