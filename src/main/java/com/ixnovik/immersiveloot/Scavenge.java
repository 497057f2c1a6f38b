/*
 * Turns a right-click on a block listed in the scavenge JSON data into a per-player search that,
 * after the target's tick count, rolls a loot table and consumes the block. The Loader builds the
 * block-to-Target map that onUse reads. onUse checks permissions and starts, refreshes or toggles
 * a Session stored in SESSIONS under the player's UUID. tick re-validates each session once per
 * server tick, then cancels it, completes it or redraws the bar. complete removes the session,
 * rolls the table through roll, replaces the block and hands out the items.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Data-driven scavenging: right-clicking a listed block starts either a
 * timed search (keyboard use) or a hold (held use button). When the search
 * finishes, the block's loot table is rolled, the loot is handed to the
 * player and the block is replaced by its fluid state through WorldReset.
 * A progress bar is shown in the action bar while the search runs.
 */
public final class Scavenge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** -Db7.loot.trace=true enables trace logging. */
    static final boolean TRACE = Boolean.getBoolean("b7.loot.trace");

    /**
     * A hold stays alive while the interaction event arrives at most
     * this many ticks after the previous one.
     */
    static final int GAP_TICKS = 9;

    /** Consecutive ticks a timed search tolerates the player looking away. */
    static final int LOOK_GRACE_TICKS = 8;

    /** 7 squared, the furthest a player may stand from the block. */
    private static final double MAX_DISTANCE_SQR = 49.0D;

    /** Block id to target, replaced as a whole on each reload. */
    private static volatile Map<Identifier, Target> targets = Map.of();

    /** Server thread map. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Set by the first call to warn; every later failure caught in onUse or tick is dropped
     * without a log line.
     */
    private static boolean warned;

    private Scavenge() {
    }

    /**
     * Registers the reload loader, the use handler, the post-tick check and the clearing of
     * SESSIONS on server stop.
     */
    static void install(IEventBus bus) {
        bus.addListener(AddServerReloadListenersEvent.class, event ->
                event.addListener(Identifier.fromNamespaceAndPath("b7_loot", "scavenge"),
                        new Loader()));
        bus.addListener(PlayerInteractEvent.RightClickBlock.class, Scavenge::onUse);
        bus.addListener(ServerTickEvent.Post.class, event -> tick(event.getServer()));
        bus.addListener(ServerStoppedEvent.class, event -> SESSIONS.clear());
    }

    /**
     * loot_table and blocks are required, and ticks defaults to 20 and must lie in 4..100, so a
     * missing or invalid field throws and prepare skips the target. One Target instance is shared
     * by all its blocks. A bad block id throws midway through the array, but ids already put into
     * the map stay there.
     */
    private static void parseTarget(JsonObject object, Map<Identifier, Target> into) {
        Identifier tableId = Identifier.tryParse(GsonHelper.getAsString(object, "loot_table"));
        if (tableId == null) {
            throw new IllegalArgumentException("bad loot_table");
        }
        int ticks = GsonHelper.getAsInt(object, "ticks", 20);
        if (ticks < 4 || ticks > 100) {
            throw new IllegalArgumentException("ticks 4..100");
        }
        Target target = new Target(ResourceKey.create(Registries.LOOT_TABLE, tableId), ticks,
                LootFx.parse(object));
        for (JsonElement element : GsonHelper.getAsJsonArray(object, "blocks")) {
            Identifier id = Identifier.tryParse(element.getAsString());
            if (id == null) {
                throw new IllegalArgumentException("bad block id " + element);
            }
            // Unknown blocks are skipped silently, the first target for a block wins.
            if (BuiltInRegistries.BLOCK.containsKey(id) && into.putIfAbsent(id, target) != null) {
                // "First" follows the order prepare feeds targets in: files sorted by id, then
                // array order within each file.
                LOGGER.warn("Block 7 Loot scavenge: {} is covered twice, the first target wins", id);
            }
        }
    }

    /**
     * Fake, spectating or creative players, client-side events, unlisted blocks and denied
     * positions all return before cancelling, so vanilla use goes ahead. A session normally
     * completes in tick; here it completes only if an event arrives once its ticks have already
     * elapsed, e.g. a hold refreshed at start + 20 with ticks 20.
     */
    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        try {
            Player vanillaPlayer = event.getEntity();
            if (vanillaPlayer == null || vanillaPlayer.isFakePlayer() || vanillaPlayer.isSpectator()) {
                return;
            }
            // Creative players use the block normally.
            if (vanillaPlayer.getAbilities().instabuild) {
                return;
            }
            Level world = event.getLevel();
            if (world.isClientSide() || !(world instanceof ServerLevel level)) {
                return;
            }
            if (!(vanillaPlayer instanceof ServerPlayer player)) {
                return;
            }
            BlockState state = level.getBlockState(event.getPos());
            // Lookup is by block registry id, so every state of a listed block qualifies.
            Target target = targets.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            if (target == null) {
                return;
            }
            if (!mayLoot(level, player, event.getPos())) {
                return;
            }

            // Cancelling before the hand check stops vanilla use for both hands on a listed block,
            // so the off-hand item is not used there either.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // Only the main hand drives the session; the off-hand event is still cancelled.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }

            long now = level.getGameTime();
            BlockPos pos = event.getPos().immutable();
            boolean startsTimed = CoreIntentBridge.keyboard(event);
            Session session = SESSIONS.get(player.getUUID());
            // Same level, position and identical block state as the running session.
            boolean sameSpot = session != null
                    && session.level == level
                    && session.pos.equals(pos)
                    && session.state == state;

            if (startsTimed) {
                // Pressing again on a running timed search cancels it.
                if (sameSpot && session.mode == Mode.TIMED) {
                    SESSIONS.remove(player.getUUID());
                    player.sendSystemMessage(Component.empty(), true); // drops the bar
                    trace("cancel (pressed again)", player, pos);
                    return;
                }
                session = new Session(level, pos, state, target, Mode.TIMED, player.getHealth(), now);
                SESSIONS.put(player.getUUID(), session);
                trace("start timed", player, pos);
            } else if (sameSpot && session.mode == Mode.HOLD && now - session.lastEvent <= GAP_TICKS) {
                session.lastEvent = now;
            } else {
                session = new Session(level, pos, state, target, Mode.HOLD, player.getHealth(), now);
                SESSIONS.put(player.getUUID(), session);
                trace("start hold", player, pos);
            }
            // A new session has lastShown -1, so its bar appears at once.
            progress(player, session, now);
            if (now - session.start >= target.ticks) {
                complete(player, session);
            }
        } catch (LinkageError | RuntimeException e) {
            warn("handling the use button failed", e);
        }
    }

    /** Interaction rights, spawn protection and break protection of other mods. */
    private static boolean mayLoot(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // All three must pass; a false result makes onUse return before cancelling.
        return level.mayInteract(player, pos)
                && !level.getServer().isUnderSpawnProtection(level, pos, player)
                && !CoreIntentBridge.breakDenied(level, pos, player);
    }

    /** Block-accurate, the searched block must be the one looked at. */
    private static boolean looking(ServerPlayer player, Session session) {
        // Casts a ray from the eye along the look direction, the player's block interaction range
        // plus 0.25 long, against block outlines with fluids ignored. It is true only when the
        // first block hit is the session's position, so another block in front counts as looking
        // away.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
        BlockHitResult hit = session.level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(session.pos);
    }

    /**
     * The first failing check gives the cancel reason: player, distance and block apply to both
     * modes, a hold then ends only on release, and a timed search also ends on damage, an opened
     * menu or looking away. A surviving session completes once elapsed ticks reach target.ticks,
     * or else gets a bar refresh. Entries are removed through the iterator, which HashMap allows
     * during iteration.
     */
    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        try {
            Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Session> entry = iterator.next();
                Session session = entry.getValue();
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                long now = session.level.getGameTime();
                String cancel = null;
                if (player == null || player.isRemoved() || !player.isAlive() || player.isSpectator()
                        || player.getAbilities().instabuild) {
                    cancel = "player gone";
                } else if (player.level() != session.level
                        || player.distanceToSqr(session.pos.getX() + 0.5D,
                        session.pos.getY() + 0.5D, session.pos.getZ() + 0.5D) > MAX_DISTANCE_SQR) {
                    cancel = "too far";
                } else if (session.level.getBlockState(session.pos) != session.state) {
                    cancel = "block changed";
                } else if (session.mode == Mode.HOLD) {
                    if (now - session.lastEvent > GAP_TICKS) {
                        cancel = "released";
                    }
                } else if (player.getHealth() < session.health) {
                    cancel = "hurt";
                } else if (player.containerMenu != player.inventoryMenu) {
                    cancel = "menu opened";
                } else if (looking(player, session)) {
                    session.missed = 0;
                } else if (++session.missed > LOOK_GRACE_TICKS) {
                    cancel = "looked away";
                }

                if (cancel != null) {
                    iterator.remove();
                    // With the player offline the session is dropped without a message.
                    if (player != null) {
                        trace("cancel (" + cancel + ")", player, session.pos);
                        player.sendSystemMessage(Component.empty(), true);
                    }
                } else if (now - session.start >= session.target.ticks) {
                    iterator.remove();
                    complete(player, session);
                } else if (now - session.lastShown >= 2L) {
                    progress(player, session, now);
                }
            }
        } catch (LinkageError | RuntimeException e) {
            warn("ticking the holds failed", e);
        }
    }

    /** Green and gray bar in the action bar, sent at most every two ticks. */
    private static void progress(ServerPlayer player, Session session, long now) {
        // Skips when the bar was sent less than two ticks ago, unless it was never sent (lastShown
        // -1).
        if (now - session.lastShown < 2L && session.lastShown >= 0L) {
            return;
        }
        session.lastShown = now;
        int width = 20;
        // Elapsed ticks scaled to 20 segments and capped at 20: with ticks 30 and 12 elapsed, 12 *
        // 20 / 30 = 8 green and 12 gray.
        int filled = (int) Math.min(width, (now - session.start) * width / Math.max(1, session.target.ticks));
        MutableComponent bar = Component.literal("|".repeat(filled)).withStyle(ChatFormatting.GREEN)
                .append(Component.literal("|".repeat(width - filled)).withStyle(ChatFormatting.DARK_GRAY));
        // The true flag puts the message in the action bar instead of chat.
        player.sendSystemMessage(Component.translatable("message.b7_loot.scavenge_progress", bar),
                true);
    }

    private static void complete(ServerPlayer player, Session session) {
        // Removing first ends the session whether or not loot is granted, also when onUse calls
        // this.
        SESSIONS.remove(player.getUUID());
        // Changed during the final tick: no claim.
        ServerLevel level = session.level;
        if (level.getBlockState(session.pos) != session.state) {
            return;
        }
        // Loot is rolled before the block is replaced; the replacement is the block's own fluid
        // state as a block, so a waterlogged block leaves water and a dry one leaves air.
        List<ItemStack> loot = roll(player, level, session);
        session.target.fx.play(level, session.pos);
        WorldReset.scavenged(level, session.pos, session.state.getFluidState().createLegacyBlock(), 3);
        int spilled = LootNotices.give(player, loot);
        if (loot.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.b7_loot.scavenge_nothing"),
                    true); // one truthful line, the block is still consumed
        } else {
            player.sendSystemMessage(Component.empty(), true); // the notice itself is the feedback
        }
        trace("done stacks=" + loot.size() + " items=" + spilled, player, session.pos);
    }

    /** Rolls the whole table into a chest-sized container and copies out every non-empty stack. */
    private static List<ItemStack> roll(ServerPlayer player, ServerLevel level, Session session) {
        // Uses the chest parameter set with the block centre as origin, the player as this entity
        // and the player's luck. One seed from the level random feeds both fill and
        // applyLootQuantity. Stacks are copied out of the 27-slot sink, one entry per occupied
        // slot.
        List<ItemStack> loot = new ArrayList<>();
        LootTable table = level.getServer().reloadableRegistries().getLootTable(session.target.table);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(session.pos))
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        long seed = level.getRandom().nextLong();
        SimpleContainer sink = new SimpleContainer(27);
        table.fill(sink, params, seed);

        SurvivalBookBridge.applyLootQuantity(player, sink, seed);

        for (int i = 0; i < sink.getContainerSize(); i++) {
            ItemStack stack = sink.getItem(i);
            if (!stack.isEmpty()) {
                loot.add(stack.copy());
            }
        }
        return loot;
    }

    private static void trace(String message, ServerPlayer player, BlockPos pos) {
        if (TRACE) {
            LOGGER.info("B7TRACE scavenge {} player={} at {}", message, player.getScoreboardName(), pos.toShortString());
        }
    }

    private static void warn(String what, Throwable e) {
        if (!warned) {
            warned = true;
            LOGGER.warn("Block 7 Loot scavenge: {}; further failures are not logged", what, e);
        }
    }

    private enum Mode {
        TIMED, HOLD
    }

    /** Reads every scavenge/*.json file in id order and merges their targets. */
    private static final class Loader
            extends SimplePreparableReloadListener<Parsed> {

        /**
         * prepare only parses into a new map; apply publishes it, so targets changes only when
         * apply runs.
         */
        @Override
        protected Parsed prepare(ResourceManager resources, ProfilerFiller profiler) {
            Map<Identifier, Target> merged = new TreeMap<>();
            int files = 0;
            // Copying into a TreeMap sorts files by id, which fixes the order parseTarget sees and
            // so which target wins a duplicated block.
            for (Map.Entry<Identifier, Resource> file : new TreeMap<>(resources.listResources("scavenge",
                    id -> id.getPath().endsWith(".json"))).entrySet()) {
                files++;
                try (BufferedReader reader = file.getValue().openAsReader()) {
                    JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
                    int index = 0;
                    for (JsonElement element : GsonHelper.getAsJsonArray(data, "targets")) {
                        index++;
                        try {
                            parseTarget(element.getAsJsonObject(), merged);
                        } catch (RuntimeException e) {
                            LOGGER.warn("Block 7 Loot scavenge: {} target {} skipped: {}",
                                    file.getKey(), index, e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Block 7 Loot scavenge: {} skipped: {}", file.getKey(), e.toString());
                }
            }
            return new Parsed(merged, files);
        }

        @Override
        protected void apply(Parsed parsed, ResourceManager resources, ProfilerFiller profiler) {
            targets = Map.copyOf(parsed.targets);
            LOGGER.info("Block 7 Loot scavenge: {} blocks from {} files", parsed.targets.size(), parsed.files);
        }
    }

    private record Parsed(Map<Identifier, Target> targets, int files) {
    }

    /** Loot table, duration in ticks and effects of one scavenge target. */
    record Target(ResourceKey<LootTable> table, int ticks, LootFx fx) {
    }

    /** One running search, tracked strictly per player. */
    private static final class Session {

        final ServerLevel level;
        final BlockPos pos;
        final BlockState state;
        final Target target;
        final Mode mode;
        /**
         * Health at the start; tick cancels a timed search once current health falls below it.
         */
        final float health;
        final long start;

        /** Most recent interaction event, the regular ones keep a hold alive. */
        long lastEvent;
        /** Game time the progress bar was last sent, -1 before the first. */
        long lastShown = -1L;
        /** Consecutive ticks away from the block. */
        int missed;

        Session(ServerLevel level, BlockPos pos, BlockState state, Target target, Mode mode,
                float health, long now) {
            this.level = level;
            this.pos = pos;
            this.state = state;
            this.target = target;
            this.mode = mode;
            this.health = health;
            this.start = now;
            this.lastEvent = now;
        }
    }
}
