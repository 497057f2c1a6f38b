package com.ixnovik.immersiveloot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Handles furniture once the inventory behind it is used up. Rules come from
 * datapacks under {@code consume_rules/*.json}.
 *
 * <p>Two actions exist. {@code vanish} removes the world block after a delay.
 * {@code exhaust} keeps the block and marks its respawn state as exhausted, so
 * an opening player gets a hint instead.
 *
 * <p>A delayed vanish task on the server tick re-checks everything (world
 * block, profile, entry, {@code allGenerated}, {@code allEmpty}, damage lock)
 * before acting, and defers while a viewer is looking or a restore cursor is
 * open. After {@link #MAX_ATTEMPTS} passes the task is dropped. A
 * player-placed entry is never consumed.
 */
public final class ConsumeRules {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once at class load from the system property b7.loot.trace. Changing it later has no
     * effect.
     */
    static final boolean TRACE = Boolean.getBoolean("b7.loot.trace");
    /**
     * With 6 attempts and RETRY_TICKS 20, a blocked vanish is tried at most six times. That is
     * five retries, the last about 100 ticks after the first attempt.
     */
    private static final int MAX_ATTEMPTS = 6;

    /** Delay between two attempts while something blocks the vanishing. */
    private static final int RETRY_TICKS = 20;
    /**
     * 60 ticks is three seconds at the normal 20 ticks per second.
     */
    private static final long HINT_COOLDOWN_TICKS = 60L;

    /** Volatile maps swapped whole on reload: no half-parsed state visible. */
    private static volatile Map<Identifier, Rule> blockRules = Map.of();
    private static volatile List<TagRule> tagRules = List.of();

    /** Last known position per entry, weakly keyed. */
    private static final Map<FurnitureSavedData.Entry, Long> POSITIONS = new WeakHashMap<>();

    /** World plus packed position: levels must never be confused across dimensions. */
    private record Key(ServerLevel level, long pos) {
    }

    /** Insertion-ordered so ticking happens in a defined order. */
    private static final Map<Key, Pending> PENDING = new LinkedHashMap<>();

    /**
     * The server whose ticks own {@link #PENDING}. A tick from any other
     * server clears the queue. The reference is only ever compared.
     */
    private static MinecraftServer queueOwner;

    /** Resolved reflectively: {@code FurnitureService} keeps these private. */
    private static Method hasAnyViewer;
    private static Method hasUnresolvedCursor;

    /** Game tick of the last exhaustion hint, per player. */
    private static final Map<UUID, Long> HINTS = new HashMap<>();

    /**
     * Shared by all hooks: only the first failure of any kind is logged.
     */
    private static boolean warned;

    /** What happens to an exhausted supply. */
    enum Action {
        /** Remove the world block. */
        VANISH,
        /** Keep the block and mark it exhausted. */
        EXHAUST
    }

    /** One rule, shared by every block it matched. */
    record Rule(Action action, int delayTicks, LootFx fx, BlockState replaceWith) {
    }

    /** Tag-based coverage, checked after direct block rules. */
    private record TagRule(TagKey<Block> tag, Rule rule) {
    }

    /** One scheduled check: where, when, and how often attempts have been made. */
    private record Pending(ServerLevel level, BlockPos pos, BlockState state, long due, int attempts) {
    }

    private ConsumeRules() {
    }

    static void install(IEventBus bus) {
        bus.addListener(AddServerReloadListenersEvent.class,
                event -> event.addListener(Identifier.fromNamespaceAndPath("b7_loot", "consume_rules"), new Loader()));
        bus.addListener(ServerTickEvent.Post.class, event -> tick(event.getServer()));
        // Stopping clears the queue and hints, so nothing carries over to a later server in the
        // same process.
        bus.addListener(ServerStoppedEvent.class, event -> clear());
    }

    private static void clear() {
        synchronized (PENDING) {
            PENDING.clear();
            queueOwner = null;
        }
        HINTS.clear();
    }

    // ---- reload ----

    /** Parse result, swapped over wholesale on apply. */
    private record Parsed(Map<Identifier, Rule> blocks, List<TagRule> tags, int files, int rules) {
    }

    private static final class Loader extends SimplePreparableReloadListener<Parsed> {

        @Override
        protected Parsed prepare(ResourceManager manager, ProfilerFiller profiler) {
            return parseAll(manager);
        }

        @Override
        protected void apply(Parsed parsed, ResourceManager manager, ProfilerFiller profiler) {
            blockRules = Map.copyOf(parsed.blocks());
            tagRules = List.copyOf(parsed.tags());
            LOGGER.info("Block 7 Loot consume rules: {} rules from {} files ({} blocks, {} tags)",
                    parsed.rules(), parsed.files(), parsed.blocks().size(), parsed.tags().size());
        }
    }

    /**
     * Files are read in sorted path order. A file that fails to read is
     * skipped as a whole, an invalid rule is skipped on its own. The first
     * rule for a block wins on collisions.
     */
    private static Parsed parseAll(ResourceManager manager) {
        final Map<Identifier, Rule> blocks = new TreeMap<>();
        final List<TagRule> tags = new ArrayList<>();
        int files = 0;
        int rules = 0;
        // The listing is copied into a TreeMap so files are visited in sorted path order. "First
        // rule wins" depends on this order.
        for (final Map.Entry<Identifier, Resource> entry : new TreeMap<>(manager.listResources("consume_rules",
                path -> path.getPath().endsWith(".json"))).entrySet()) {
            files++;
            try (final BufferedReader reader = entry.getValue().openAsReader()) {
                final JsonArray array = GsonHelper.getAsJsonArray(
                        JsonParser.parseReader(reader).getAsJsonObject(), "rules");
                int index = 0;
                for (final JsonElement element : array) {
                    index++;
                    try {
                        // A rule that throws partway through its blocks list keeps the blocks and
                        // tags it added before the failure, but is not counted.
                        rules += parseRule(element.getAsJsonObject(), blocks, tags);
                    } catch (RuntimeException ex) {
                        LOGGER.warn("Block 7 Loot consume rules: {} rule {} skipped: {}",
                                entry.getKey(), index, ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("Block 7 Loot consume rules: {} skipped: {}", entry.getKey(), ex.toString());
            }
        }
        return new Parsed(blocks, tags, files, rules);
    }

    /** Parses one rule in full; returns 1 if it added coverage, else 0. */
    private static int parseRule(JsonObject rule, Map<Identifier, Rule> blocks, List<TagRule> tags) {
        final String onEmpty = GsonHelper.getAsString(rule, "on_empty");
        final Action action = switch (onEmpty) {
            case "vanish" -> Action.VANISH;
            case "exhaust" -> Action.EXHAUST;
            default -> throw new IllegalArgumentException("on_empty must be vanish or exhaust: " + onEmpty);
        };
        // Defaults to 12 ticks when absent; the allowed range is 1 to 400 inclusive.
        final int delay = GsonHelper.getAsInt(rule, "delay_ticks", 12);
        if (delay < 1 || delay > 400) {
            throw new IllegalArgumentException("delay_ticks 1..400");
        }
        BlockState replaceWith = null;
        if (rule.has("replace_with")) {
            final Identifier id = Identifier.tryParse(GsonHelper.getAsString(rule, "replace_with"));
            // A malformed id and an unregistered block both reject the rule.
            final Block block = id == null ? null
                    : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null) {
                throw new IllegalArgumentException("unknown replace_with");
            }
            // Only the default state is used; block properties cannot be configured.
            replaceWith = block.defaultBlockState();
        }
        final Rule built = new Rule(action, delay,
                action == Action.VANISH ? LootFx.parse(rule) : LootFx.NONE, replaceWith);
        int covered = 0;
        // "blocks" is required; a missing array rejects the rule.
        for (final var element : GsonHelper.getAsJsonArray(rule, "blocks")) {
            final String spec = element.getAsString();
            if (spec.startsWith("#")) {
                final Identifier tagId = Identifier.tryParse(spec.substring(1));
                if (tagId == null) {
                    throw new IllegalArgumentException("bad tag " + spec);
                }
                // Tags are not checked against the registry. An unknown tag is counted but never
                // matches.
                tags.add(new TagRule(TagKey.create(Registries.BLOCK, tagId), built));
                covered++;
                continue;
            }
            final Identifier id = Identifier.tryParse(spec);
            if (id == null) {
                throw new IllegalArgumentException("bad block id " + spec);
            }
            // An unregistered block is skipped without failing, so a rule may list blocks that are
            // absent in this game.
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                continue; // unknown block: skipped silently
            }
            // Because files are sorted, the rule from the earlier path keeps the block.
            if (blocks.putIfAbsent(id, built) != null) {
                LOGGER.warn("Block 7 Loot consume rules: {} is covered twice, the first rule wins", id);
                continue;
            }
            covered++;
        }
        // A rule whose listed blocks all resolve to nothing is not counted.
        return covered > 0 ? 1 : 0;
    }

    /** Block pattern first, then tags: one map lookup in the common case. */
    static Rule match(BlockState state) {
        // A direct block rule always beats a tag rule, even one loaded earlier.
        final Rule direct = blockRules.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (direct != null) {
            return direct;
        }
        // When a block is in several tags, the first tag rule in load order wins.
        for (final TagRule tagRule : tagRules) {
            if (state.is(tagRule.tag)) {
                return tagRule.rule;
            }
        }
        return null;
    }

    // ---- position remembering ----

    /** Remembers the position of an entry; only written on change. */
    public static void stamp(FurnitureSavedData.Entry entry, BlockPos pos) {
        if (entry == null || pos == null) {
            return;
        }
        final long packed = pos.asLong();
        synchronized (POSITIONS) {
            final Long known = POSITIONS.get(entry);
            // known is unboxed here, so positions are compared by value.
            if (known == null || known != packed) {
                POSITIONS.put(entry, packed);
            }
        }
    }

    private static Long positionOf(FurnitureSavedData.Entry entry) {
        synchronized (POSITIONS) {
            return POSITIONS.get(entry);
        }
    }

    // ---- trigger chain ----

    /** Checks an observed entry and exhausts it or schedules its vanishing. */
    public static void afterObserve(ServerLevel level, FurnitureSavedData.Entry entry) {
        try {
            if (blockRules.isEmpty() && tagRules.isEmpty()) {
                return;
            }
            if (entry == null || entry.playerPlaced) {
                return;
            }
            // Positions come only from stamp. An entry that was never stamped is never consumed.
            final Long packed = positionOf(entry);
            if (packed == null) {
                return; // position not yet seen
            }
            final BlockPos pos = BlockPos.of(packed);
            if (!level.hasChunkAt(pos)) {
                return; // never load a chunk just to consume
            }
            final BlockState state = level.getBlockState(pos);
            final Rule rule = match(state);
            if (rule == null) {
                return;
            }
            final FurnitureProfile profile = ProfileRegistry.forState(level, state);
            // An entry is consumed only if its profile still matches, every compartment was
            // generated and everything is empty.
            if (profile == null || !entry.matches(profile)
                    || !allGenerated(entry) || !entry.allEmpty()) {
                return;
            }
            if (rule.action == Action.EXHAUST) {
                // Exhaust applies at once: no delay, no viewer check, and delayTicks is ignored.
                markExhausted(level, entry);
                return;
            }
            if (!profile.assembly().parts().isEmpty()) {
                return; // multi-part furniture never vanishes
            }
            synchronized (PENDING) {
                // Compared by reference. Keys from an earlier server are dropped before this one
                // queues anything.
                if (queueOwner != level.getServer()) {
                    // Entries of another server must not fire into this one.
                    PENDING.clear();
                    queueOwner = level.getServer();
                }
                final Key key = new Key(level, packed);
                // An existing schedule keeps its original due time; observing again does not push
                // it back.
                if (PENDING.containsKey(key)) {
                    return; // an attempt is already scheduled
                }
                PENDING.put(key, new Pending(level, pos.immutable(), state,
                        level.getGameTime() + rule.delayTicks, 0));
            }
            trace("scheduled", level, pos, state);
        } catch (LinkageError | RuntimeException ex) {
            warn("checking a container failed", ex);
        }
    }

    /**
     * Called when a player opens an entry: an exhausted supply keeps its block
     * and says so in the actionbar, at most once per cooldown per player.
     */
    public static void onOpen(ServerPlayer player, FurnitureSavedData.Entry entry) {
        try {
            if (entry == null || entry.playerPlaced || (blockRules.isEmpty() && tagRules.isEmpty())) {
                return;
            }
            final Long packed = positionOf(entry);
            if (packed == null) {
                return;
            }
            final ServerLevel level = player.level() instanceof ServerLevel l ? l : null;
            if (level == null) {
                return;
            }
            final Rule rule = match(level.getBlockState(BlockPos.of(packed)));
            if (rule == null || rule.action != Action.EXHAUST
                    || !allGenerated(entry) || !entry.allEmpty() || !isExhausted(entry.lootRespawn())) {
                return;
            }
            final long now = level.getGameTime();
            final Long asked = HINTS.get(player.getUUID());
            // Game time is per level while hints are per player. If time went backwards, the hint
            // shows again. Example: asked at 100, silent at 150, shown again at 160.
            if (asked != null && now >= asked && now - asked < HINT_COOLDOWN_TICKS) {
                return;
            }
            HINTS.put(player.getUUID(), now);
            player.sendSystemMessage(Component.translatable("message.b7_loot.exhausted"), true);
        } catch (LinkageError | RuntimeException ex) {
            warn("showing the exhausted hint failed", ex);
        }
    }

    /**
     * Converts a supply into the exhausted respawn state, based on the larger
     * of the current generation and 1.
     */
    private static void markExhausted(ServerLevel level, FurnitureSavedData.Entry entry) {
        final LootRespawnState current = entry.lootRespawn();
        if (isExhausted(current)) {
            return;
        }
        // A never-generated supply (generation 0) becomes generation 1, which isExhausted
        // requires.
        final long generation = Math.max(1L, current.generation());
        entry.setLootRespawn(LootRespawnState.generated(generation,
                LootInventorySnapshot.capture(level, entry.compartments)));
        if (TRACE) {
            LOGGER.info("B7TRACE consume exhausted generation={}", generation);
        }
    }

    /** The exact fixed point of exhaustion. */
    static boolean isExhausted(LootRespawnState state) {
        // All seven conditions must hold. markExhausted returns early on this state, so repeated
        // observes do not capture again.
        return state.managed()
                && state.generation() >= 1L
                && !state.generationFingerprint().isEmpty()
                && state.firstLootedActiveTick() == -1L
                && state.respawnDeadlineActiveTick() == -1L
                && state.observed().isEmpty()
                && state.generatedRemaining().isEmpty();
    }

    private static boolean allGenerated(FurnitureSavedData.Entry entry) {
        // An entry without compartments counts as not generated, so it never vanishes or exhausts.
        if (entry.compartments.isEmpty()) {
            return false;
        }
        for (final FurnitureSavedData.CompartmentData compartment : entry.compartments) {
            if (!compartment.generated()) {
                return false;
            }
        }
        return true;
    }

    // ---- vanishing ----

    private static void tick(MinecraftServer server) {
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
        }
        try {
            final List<Pending> due = new ArrayList<>();
            synchronized (PENDING) {
                // A tick from another server empties the queue and frees ownership. The next
                // afterObserve claims it again.
                if (queueOwner != server) {
                    // The queue belongs to a different server: drop it.
                    PENDING.clear();
                    queueOwner = null;
                    return;
                }
                for (final Iterator<Map.Entry<Key, Pending>> it = PENDING.entrySet().iterator(); it.hasNext();) {
                    final Pending pending = it.next().getValue();
                    // Each task is compared against the game time of its own level.
                    if (pending.level.getGameTime() >= pending.due) {
                        it.remove();
                        due.add(pending);
                    }
                }
            }
            // Tasks run after the lock is released and iteration has ended; execute may put a
            // retry back into PENDING.
            for (final Pending pending : due) {
                execute(pending);
            }
        } catch (LinkageError | RuntimeException ex) {
            warn("removing used-up containers failed", ex);
        }
    }

    private static void execute(Pending pending) {
        final ServerLevel level = pending.level;
        final BlockPos pos = pending.pos;
        // Unloaded chunk: the task is dropped, not retried.
        if (!level.hasChunkAt(pos)) {
            return;
        }
        final BlockState state = level.getBlockState(pos);
        // Only the block is compared, so a change of properties alone does not cancel the task.
        if (state.getBlock() != pending.state.getBlock()) {
            trace("dropped (block changed)", level, pos, state);
            return;
        }
        final Rule rule = match(state);
        if (rule == null || rule.action != Action.VANISH) {
            return; // the rule may have been removed on reload
        }
        final FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
        final FurnitureProfile profile = ProfileRegistry.forState(level, state);
        if (entry == null || entry.playerPlaced || profile == null || !entry.matches(profile)
                || !profile.assembly().parts().isEmpty()) {
            return;
        }
        // Re-check at execution time: stock may have reappeared meanwhile.
        if (!allGenerated(entry) || !entry.allEmpty()) {
            trace("dropped (not empty any more)", level, pos, state);
            return;
        }
        if (FurnitureDamageLocks.isDamageLocked(profile) && !entry.damageUnlocked()) {
            return; // damage-locked furniture stays
        }
        if (busy(level, pos, profile.id())) {
            // attempts starts at 0. Execution number six (attempts 5) drops the task instead of
            // rescheduling it.
            if (pending.attempts + 1 >= MAX_ATTEMPTS) {
                return;
            }
            synchronized (PENDING) {
                PENDING.put(new Key(level, pos.asLong()),
                        new Pending(level, pos, state, level.getGameTime() + RETRY_TICKS, pending.attempts + 1));
            }
            trace("deferred (viewer or cursor)", level, pos, state);
            return;
        }
        // Effects play before the block is replaced, while the original state is still in the
        // world.
        rule.fx.play(level, pos);
        // Flags 3: notify neighbours and send to clients.
        WorldReset.consumed(level, pos,
                rule.replaceWith != null ? rule.replaceWith : state.getFluidState().createLegacyBlock(),
                3);
        trace("vanished", level, pos, state);
    }

    /**
     * Viewer or restore cursor in the container. On access errors the
     * container is kept, never removed unchecked.
     */
    private static boolean busy(ServerLevel level, BlockPos pos, String profileId) {
        try {
            if (hasAnyViewer == null) {
                // Both methods are looked up on first use and then reused.
                hasAnyViewer = privateMethod("hasAnyViewer");
                hasUnresolvedCursor = privateMethod("hasUnresolvedCursor");
            }
            // The receiver is null because the methods are static. Either a viewer or an open
            // cursor counts as busy.
            return (boolean) hasAnyViewer.invoke(null, level, pos, profileId)
                    || (boolean) hasUnresolvedCursor.invoke(null, level, pos, profileId);
        } catch (RuntimeException | ReflectiveOperationException ex) {
            warn("asking for viewers failed; containers are kept", ex);
            return true;
        }
    }

    private static Method privateMethod(String name) throws ReflectiveOperationException {
        final Method method = FurnitureService.class.getDeclaredMethod(
                name, ServerLevel.class, BlockPos.class, String.class);
        // Required because both methods are private.
        method.setAccessible(true);
        return method;
    }

    private static void trace(String what, ServerLevel level, BlockPos pos, BlockState state) {
        if (TRACE) {
            LOGGER.info("B7TRACE consume {} {} at {} game={}", what,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()), pos.toShortString(),
                    level.getGameTime());
        }
    }

    private static void warn(String what, Throwable ex) {
        if (!warned) {
            warned = true;
            LOGGER.warn("Block 7 Loot consume rules: {}; further failures are not logged", what, ex);
        }
    }
}
