/*
 * Schedules and performs the reset of world containers and blocks that players looted, used up or
 * took away, once their deadline in active play time has passed and no player is nearby. Event
 * handlers and the public hooks record deadlines in saved data: the Data maps here, furniture and
 * native saved data, and the WorldTable attachment on vanilla chests. Per dimension, a priority
 * queue of candidates ordered by due tick is built from that saved data. tick() drains remembered
 * chunk loads, rebuilds the queue on the first check and then every SCAN_EVERY ticks, and once a
 * second pops due candidates. Candidates that come due in unloaded chunks are parked until their
 * chunk loads, and every handler rereads saved data because queue entries can be stale or
 * duplicated.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Setzt gepluenderte Weltbehaelter nach Ablauf der aktiven Spielzeit zurueck.
 */
public final class WorldReset {

    private static final Logger LOGGER = LogUtils.getLogger();

    private WorldReset() {}

    /** Kein Zuruecksetzen, solange ein Spieler naeher als so viele Bloecke ist. */
    public static final int NEAR = 40;

    /** Versuchsintervall fuer eine verwehrte Entleerung. */
    static final long RETRY = Math.max(20, Long.getLong("b7.lootreset.retryTicks", 1200L));

    /**
     * Checks run only on ticks divisible by this value. The rebuild test inside a check therefore
     * fires only on ticks divisible by both this and SCAN_EVERY, which with 20 and 6000 means
     * every 6000 ticks.
     */
    static final int CHECK_EVERY = 20;
    /** Voller Neuaufbau der Warteschlange alle so viele Ticks. */
    static final int SCAN_EVERY = 6000;
    /**
     * Upper bound on due candidates handled per dimension in one check. Any remaining due
     * candidates stay at the head of the heap until the next second.
     */
    static final int MAX_PER_CHECK = 16;
    /**
     * Upper bound on remembered chunk loads drained per tick. For example, a burst of 200 loads
     * takes four ticks: 64, 64, 64 and then 8.
     */
    static final int MAX_CHUNKS_PER_TICK = 64;

    /**
     * Diagnostic counters and nanosecond totals that stats() formats. The code here only ever adds
     * to them.
     */
    public static volatile int resets;
    public static volatile int resetsLoose;
    public static volatile int resetsVanilla;
    public static volatile int refusedNear;
    public static volatile int parkedTotal;
    public static volatile int rebuilds;
    public static volatile int chestsMarked;
    public static volatile int looseRecorded;
    public static volatile int vanillaRecorded;
    public static volatile long rebuildNanos;
    public static volatile long checkNanos;
    public static volatile long chunkNanos;
    public static volatile long checks;

    /**
     * Holds one LevelState per dimension key. It is created lazily by tick(), rebuildNow() and
     * processNow(). Other paths use get() and skip their incremental add when the state is absent
     * or not built yet, so those entries reach the queue later through rebuild() instead.
     */
    private static final Map<ResourceKey<Level>, LevelState> LEVELS = new HashMap<>();
    /**
     * Filled by chunkLoad() and drained by tick(). Each element holds a dimension key and a packed
     * chunk position, not the level or chunk objects.
     */
    private static final ConcurrentLinkedQueue<Loaded> LOADED = new ConcurrentLinkedQueue<>();
    /**
     * Server ticks counted since start or clear(). The CHECK_EVERY and SCAN_EVERY tests use this
     * count.
     */
    private static int ticks;

    private record Loaded(ResourceKey<Level> dim, long chunk) {
    }

    /**
     * The runtime schedule of one dimension. None of it is saved, and rebuild() can always
     * recompute it from saved data.
     */
    private static final class LevelState {
        /**
         * Min-heap on due, so peek() returns the earliest deadline. note(), record() and closed()
         * add candidates without removing older ones, so a position can appear several times. The
         * handlers tolerate this by rereading saved data first.
         */
        final PriorityQueue<Cand> queue = new PriorityQueue<>(
                Comparator.comparingLong(Cand::due));
        /**
         * Holds due candidates whose chunk was not loaded, keyed by packed chunk position.
         * chunkLoaded() moves a chunk's whole list back into the queue.
         */
        final Map<Long, List<Cand>> parked = new HashMap<>();
        /**
         * Stays false until the first rebuild(). While it is false, the incremental adds are
         * skipped, because that rebuild reads the same saved data anyway.
         */
        boolean built;
    }

    /**
     * Diagnostic snapshot returned by provenance(). kind is "F" or "N" depending on which saved
     * data held the position. remaining and observed are the sizes of the state's lists, and
     * pending comes from LootReset.isPending().
     */
    public record Prov(String kind, boolean playerPlaced, boolean managed,
                       long gen, long first, long deadline, String fp,
                       int remaining, int observed, boolean pending) {
    }

    /**
     * handle() dispatches F to entry(), N to nativeContainer(), L to loose(), V to chest() and X
     * to usedUp(). rebuild() derives each kind from a different saved map.
     */
    enum Kind {
        F,
        N,
        L,
        V,
        X
    }

    /**
     * pos is a BlockPos packed with asLong(). due is an active play tick on the same clock as
     * LootReset.now().
     */
    record Cand(Kind kind, long pos, long due) {
    }

    /**
     * Attachment types are registered on the mod's own event bus in install(), not on the bus that
     * install() receives.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_loot");

    /** Die Lootquelle wird mit dem Behaelter gespeichert. */
    public static final Supplier<AttachmentType<WorldTable>> TABLE =
            ATTACHMENTS.register("world_table", () -> AttachmentType
                    .builder(() -> WorldTable.NONE).serialize(WorldTable.CODEC).build());

    /** Per Reflexion gefundenes Zielfeld von Scavenge, einmal gesucht. */
    private static volatile Field targetsField;
    /** Die Container-Felder von CompoundContainer, einmal gesucht. */
    private static volatile Field[] compoundHalves;

    /**
     * When the mod container or its bus is missing, or registration throws, only the attachment is
     * lost. TABLE.get() then throws, chunkLoaded() catches that and skips marking, and the
     * listeners below are still registered.
     */
    static void install(IEventBus bus) {
        try {
            ModContainer self = ModList.get()
                    .getModContainerById("b7_loot").orElse(null);
            IEventBus own = self == null ? null : self.getEventBus();
            if (own != null) {
                ATTACHMENTS.register(own);
            } else {
                LOGGER.warn("B7_LOOT world reset: no mod bus, chests with a loot table are not reset");
            }
        } catch (LinkageError | RuntimeException t) {
            LOGGER.warn("B7_LOOT world reset: attachment not registered ({})", t.toString());
        }
        // The open and close listeners run at LOW, after listeners of normal and higher priority.
        // placed runs at LOWEST, so its isCanceled() check sees cancellations by every earlier
        // listener.
        bus.addListener(WorldReset::chunkLoad);
        bus.addListener(WorldReset::tick);
        bus.addListener(WorldReset::started);
        bus.addListener(WorldReset::stopped);
        bus.addListener(EventPriority.LOW, WorldReset::opened);
        bus.addListener(EventPriority.LOW, WorldReset::closed);
        bus.addListener(EventPriority.LOWEST, WorldReset::placed);
    }

    /**
     * Dropping all level states forces a full rebuild at the first check after start, so the
     * queues always begin from saved data.
     */
    private static void started(ServerStartedEvent event) {
        LEVELS.clear();
        ticks = 0;
        LOGGER.info("B7_LOOT world reset ready: {} play days after the last "
                        + "looting ({} active ticks per day), every world container, "
                        + "checked once a second at the head of the queue and when a "
                        + "chunk loads, never with a player within {} blocks",
                LootReset.days(), LootReset.ticksPerDay(), NEAR);
    }

    private static void stopped(ServerStoppedEvent event) {
        clear();
    }

    /** Alle Laufzeitdaten verwerfen. */
    static void clear() {
        LEVELS.clear();
        LOADED.clear();
        ticks = 0;
    }

    /** Nur merken; geprueft wird im Servertick. */
    private static void chunkLoad(ChunkEvent.Load event) {
        // B7Regale.chunkGeladen receives every load event. Only loads in a ServerLevel are
        // remembered here.
        B7Regale.chunkGeladen(event);
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the dimension and the packed chunk position are queued. The block entity scan
            // happens later in tick(), not during the load event.
            LOADED.add(new Loaded(level.dimension(), event.getChunk().getPos().pack()));
        }
    }

    /** Tick: gemerkte Chunks abarbeiten, dann einmal pro Sekunde die faelligen Eintraege. */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ticks++;
        // The drain runs on every tick, even when LootReset.days() is zero or less, so chest
        // marking and the release of parked candidates keep up with chunk loads.
        if (!LOADED.isEmpty()) {
            long t0 = System.nanoTime();
            int n = 0;
            Loaded l;
            // n++ is tested before poll(), so at most MAX_CHUNKS_PER_TICK elements are taken and
            // none is lost when the bound ends the loop. Elements whose dimension no longer
            // resolves to a level are dropped.
            while (n++ < MAX_CHUNKS_PER_TICK && (l = LOADED.poll()) != null) {
                ServerLevel level = server.getLevel(l.dim());
                if (level != null) {
                    chunkLoaded(level, l.chunk());
                }
            }
            chunkNanos += System.nanoTime() - t0;
        }
        // With days at zero or below, no candidate is processed, but the queues keep what they
        // hold.
        if (ticks % CHECK_EVERY != 0 || LootReset.days() <= 0) {
            return;
        }
        long t0 = System.nanoTime();
        for (ServerLevel level : server.getAllLevels()) {
            LevelState state = LEVELS.computeIfAbsent(level.dimension(), key -> new LevelState());
            // A state that is not built yet is built at once. A built state is rebuilt at ticks
            // 6000, 12000 and so on, which discards stale duplicates and parked lists and derives
            // them again.
            if (!state.built || ticks % SCAN_EVERY == 0) {
                rebuild(level, state);
            }
            process(level, state);
        }
        // Counts check rounds, not levels.
        checks++;
        checkNanos += System.nanoTime() - t0;
    }

    /** Ein geladener Chunk: parkende Eintraege starten, Lootquellen merken. */
    static void chunkLoaded(ServerLevel level, long chunkPos) {
        // Parked candidates are released whatever their due, and process() handles them at the
        // next check. A level without a state yet has nothing parked.
        LevelState state = LEVELS.get(level.dimension());
        if (state != null) {
            List<Cand> parkt = state.parked.remove(chunkPos);
            if (parkt != null) {
                state.queue.addAll(parkt);
            }
        }
        // getChunkNow() returns null if the chunk is no longer fully loaded when the tick drains
        // it. In that case no chests are marked.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                ChunkPos.getX(chunkPos),
                ChunkPos.getZ(chunkPos));
        if (chunk == null) {
            return;
        }
        AttachmentType<WorldTable> type;
        try {
            type = TABLE.get();
        } catch (RuntimeException e) {
            return; // ohne Registrierung gibt es nichts zu merken
        }
        // Ueber eine Kopie der Positionen laufen, nicht ueber die Live-Menge.
        for (BlockPos pos : List.copyOf(chunk.getBlockEntitiesPos())) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (!(be instanceof RandomizableContainerBlockEntity box)) {
                continue;
            }
            // Only containers whose loot table is still set and that carry no attachment yet are
            // marked. The mark holds the table id, generation 0 and an empty state, which is what
            // opened() and closed() later look for. The existing-data test keeps each chest from
            // being marked twice.
            if (box.getLootTable() == null || box.getExistingDataOrNull(type) != null) {
                continue;
            }
            box.setData(type, new WorldTable(
                    box.getLootTable().identifier().toString(), 0, LootRespawnState.EMPTY));
            // Marks the block entity as changed, so the new attachment is saved with the chunk.
            box.setChanged();
            chestsMarked++;
        }
    }

    /** Baut die Warteschlange aus den gespeicherten Daten neu auf. */
    static void rebuild(ServerLevel level, LevelState state) {
        long t0 = System.nanoTime();
        // Parked lists are cleared too. Due candidates in unloaded chunks are parked again by
        // enqueue() as the saved data is read.
        state.queue.clear();
        state.parked.clear();
        // Every due value compared in this method uses the same active play clock,
        // LootReset.now().
        long now = LootReset.now(level);
        Data data = Data.get(level);
        boolean disposables = LootReset.disposables();
        // Collects the keys of furniture found exhausted during this pass. They are used below to
        // prune data.usedUp.
        Set<String> verbraucht = new HashSet<>();
        for (Map.Entry<String, FurnitureSavedData.Entry> e
                : FurnitureSavedData.get(level).entries().entrySet()) {
            FurnitureSavedData.Entry entry = e.getValue();
            if (entry.playerPlaced) {
                continue;
            }
            // A furniture entry with a deadline becomes an F candidate. Without a deadline, an
            // exhausted entry becomes an X candidate when disposables are on. Its due is reused
            // from data.usedUp if present, otherwise computed once and saved, so repeated rebuilds
            // do not move the deadline.
            long due = LootReset.deadline(entry.lootRespawn());
            if (due >= 0) {
                enqueue(level, state, new Cand(Kind.F, Long.parseLong(e.getKey()), due), now);
            } else if (disposables && ConsumeRules.isExhausted(entry.lootRespawn())) {
                verbraucht.add(e.getKey());
                Long neu = data.usedUp.get(e.getKey());
                if (neu == null) {
                    neu = DtcTimeBridge.deadline(now, LootReset.respawnTicks());
                    data.usedUp.put(e.getKey(), neu);
                    data.setDirty();
                }
                enqueue(level, state, new Cand(Kind.X, Long.parseLong(e.getKey()), neu), now);
            }
        }
        // Eintraege, die nicht mehr verbraucht sind, fallen weg.
        if (data.usedUp.keySet().retainAll(verbraucht)) {
            data.setDirty();
        }
        for (Map.Entry<String, NativeLootSavedData.State> e
                : NativeLootSavedData.get(level).entries().entrySet()) {
            NativeLootSavedData.State st = e.getValue();
            // Nur verwaltete, nicht vom Spieler gesetzte Behaelter.
            if (st.playerPlaced() || !st.managed()) {
                continue;
            }
            long due = LootReset.deadline(st.lootRespawn());
            if (due >= 0) {
                enqueue(level, state, new Cand(Kind.N, Long.parseLong(e.getKey()), due), now);
            }
        }
        // Loose blocks and vanilla chests are queued straight from their saved maps with the
        // stored due. Their string keys are BlockPos longs.
        data.loose.forEach((k, loose) ->
                enqueue(level, state, new Cand(Kind.L, Long.parseLong(k), loose.due()), now));
        data.chests.forEach((k, due) ->
                enqueue(level, state, new Cand(Kind.V, Long.parseLong(k), due), now));
        state.built = true;
        rebuilds++;
        rebuildNanos += System.nanoTime() - t0;
    }

    /**
     * Due candidates in unloaded chunks are parked instead of queued, so process() does not pop
     * them only to park them. Candidates not yet due always go to the heap, and handle() parks
     * them later if needed. Here ticks is the current active tick. >> 4 floors, so x = -1 gives
     * chunk -1 and x = 31 gives chunk 1.
     */
    private static void enqueue(ServerLevel level, LevelState state, Cand cand, long ticks) {
        if (cand.due() <= ticks) {
            int cx = BlockPos.getX(cand.pos()) >> 4;
            int cz = BlockPos.getZ(cand.pos()) >> 4;
            if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                state.parked.computeIfAbsent(
                        ChunkPos.pack(cx, cz), k -> new ArrayList<>())
                        .add(cand);
                return;
            }
        }
        state.queue.add(cand);
    }

    /** Heapgesteuert: nur faellige Eintraege werden angefasst. */
    static void process(ServerLevel level, LevelState state) {
        // The loop stops at the first head that is not yet due, so an idle check costs one peek.
        // The candidate is polled before handle() runs, so a candidate that throws is logged and
        // dropped rather than retried, until a rebuild derives it again from saved data.
        long now = LootReset.now(level);
        int done = 0;
        while (done++ < MAX_PER_CHECK) {
            Cand head = state.queue.peek();
            if (head == null || head.due() > now) {
                return;
            }
            state.queue.poll();
            try {
                handle(level, state, head, now);
            } catch (LinkageError | RuntimeException t) {
                LOGGER.warn("B7_LOOT world reset of {} at {} failed ({})",
                        head.kind(), BlockPos.of(head.pos()).toShortString(), t.toString());
            }
        }
    }

    private static void handle(ServerLevel level, LevelState state, Cand cand, long now) {
        BlockPos pos = BlockPos.of(cand.pos());
        // The chunk is checked again at handling time, because it can unload after the candidate
        // was queued. The candidate is parked with its original due, which chunkLoaded() releases.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            state.parked.computeIfAbsent(ChunkPos.pack(pos),
                    k -> new ArrayList<>()).add(cand);
            parkedTotal++;
            return;
        }
        // A refused candidate is requeued at now + RETRY with the same kind. With the default
        // value, that is 1200 active ticks later.
        if (playerNear(level, pos)) {
            // Spieler in der Naehe: spaeter erneut versuchen.
            state.queue.add(new Cand(cand.kind(), cand.pos(), now + RETRY));
            refusedNear++;
            return;
        }
        switch (cand.kind()) {
            case F -> entry(level, state, pos, now);
            case N -> nativeContainer(level, state, pos, now);
            case L -> loose(level, state, pos, now);
            case V -> chest(level, state, pos, now);
            case X -> usedUp(level, state, pos, now);
            default -> {
            }
        }
    }

    /** Nur der waagrechte Abstand zaehlt; Zuschauer zaehlen nicht. */
    static boolean playerNear(ServerLevel level, BlockPos pos) {
        // Only players in this level count. The block centre (+0.5) is compared on X and Z
        // separately, which gives a square with half side NEAR. For a block at x = 100, a player
        // at x = 140.5 is near (difference 40) and one at 140.6 is not. Height is ignored.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            if (Math.abs(player.getX() - (pos.getX() + 0.5)) <= NEAR
                    && Math.abs(player.getZ() - (pos.getZ() + 0.5)) <= NEAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * The saved entry is looked up again. A removed or player-placed entry, or a negative
     * deadline, ends the candidate without requeueing it. A deadline pushed later, for example by
     * new looting, is requeued at its real value.
     */
    private static void entry(ServerLevel level, LevelState state, BlockPos pos, long ticks) {
        FurnitureSavedData data = FurnitureSavedData.get(level);
        FurnitureSavedData.Entry entry = data.find(pos);
        if (entry == null || entry.playerPlaced) {
            return; // entfernt oder vom Spieler gesetzt
        }
        long due = LootReset.deadline(entry.lootRespawn());
        if (due < 0) {
            return;
        }
        if (due > ticks) {
            // Termin noch nicht erreicht: mit dem echten Termin neu einreihen.
            state.queue.add(new Cand(Kind.F, pos.asLong(), due));
            return;
        }
        // The state now at the position must map to a profile that the entry matches. Otherwise
        // the saved entry describes furniture that is no longer there.
        FurnitureProfile profile = ProfileRegistry.forState(level, level.getBlockState(pos));
        if (profile == null || !entry.matches(profile)) {
            return; // dort steht nicht mehr dasselbe Moebel
        }
        // Only a RESET result is counted and leads to goodsBack(). Nothing here requeues the
        // candidate after any other result; note() or a rebuild can add it again.
        if (LootReset.resetEntry(level, entry, ticks) == LootReset.Did.RESET) {
            LootReset.goodsBack(level, pos, null);
            resets++;
            LOGGER.debug("B7_LOOT world reset {} at {}", profile.id(), pos.toShortString());
        }
    }

    /**
     * Mirrors entry() for native saved data. Instead of a profile match, it compares the registry
     * id of the block now at the position with the id saved in the entry.
     */
    private static void nativeContainer(ServerLevel level, LevelState state, BlockPos pos, long ticks) {

        NativeLootSavedData data = NativeLootSavedData.get(level);
        NativeLootSavedData.State entry = data.find(pos);
        if (entry == null || entry.playerPlaced() || !entry.managed()) {
            return;
        }
        long due = LootReset.deadline(entry.lootRespawn());
        if (due < 0) {
            return;
        }
        if (due > ticks) {
            state.queue.add(new Cand(Kind.N, pos.asLong(), due));
            return;
        }
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        if (!id.equals(entry.block())) {
            return;
        }
        if (LootReset.resetNative(level, pos, data, entry, ticks) == LootReset.Did.RESET) {
            resets++;
        }
    }

    /**
     * The saved record is removed before the placement checks below. A loose block that cannot be
     * placed because the spot is occupied or has no support is therefore forgotten, not retried.
     */
    private static void loose(ServerLevel level, LevelState state, BlockPos pos, long ticks) {
        Data data = Data.get(level);
        String key = Long.toString(pos.asLong());
        Loose entry = data.loose.get(key);
        if (entry == null) {
            return;
        }
        if (entry.due() > ticks) {
            state.queue.add(new Cand(Kind.L, pos.asLong(), entry.due()));
            return;
        }
        data.loose.remove(key);
        data.setDirty();
        BlockState now = level.getBlockState(pos);
        // Only the Block is compared, so the same block with different properties counts as
        // already present.
        if (now.getBlock() == entry.state().getBlock()) {
            return; // dort steht schon derselbe Block
        }
        // Nur in Luft, Ersetzbares oder den hinterlassenen Zustand zuruecksetzen.
        if (!now.isAir() && !now.canBeReplaced() && !now.equals(entry.left())) {
            return;
        }
        // Nicht ohne festen Untergrund setzen.
        BlockState unter = level.getBlockState(pos.below());
        if (unter.isAir() || unter.canBeReplaced()) {
            return;
        }
        BlockState next = entry.state();
        // WATERLOGGED folgt dem Wasser, das jetzt an der Stelle steht.
        if (next.hasProperty(BlockStateProperties.WATERLOGGED)) {
            // isSource() is true only for a source block of any fluid, so flowing water gives a
            // dry block.
            next = next.setValue(BlockStateProperties.WATERLOGGED,
                    now.getFluidState().isSource());
        }
        // Any furniture entry of what stood here is removed before the block returns. Flag 3 is
        // the usual notify-neighbours-and-send-to-clients combination. pendingEntry() then reuses
        // or creates the entry for the restored state.
        FurnitureSavedData.get(level).remove(pos);
        level.setBlock(pos, next, 3);
        // Der zurueckgekehrte Block gilt nicht mehr als vom Spieler gesetzt.
        Data.get(level).placed.remove(pos.asLong());
        // Eintrag erst nach setBlock anlegen.
        pendingEntry(level, pos, next, entry.gen(), entry.fp(), ticks);
        resetsLoose++;
    }

    /**
     * A V candidate only acts while its key is still in data.chests. An earlier run of this method
     * may already have removed it.
     */
    private static void chest(ServerLevel level, LevelState state, BlockPos pos, long ticks) {
        Data data = Data.get(level);
        String key = Long.toString(pos.asLong());
        if (!data.chests.containsKey(key)) {
            return;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // The attachment is read only when the block entity is still a randomizable container. A
        // missing entity, a missing attachment or an empty table id all drop the saved due.
        WorldTable table = be instanceof RandomizableContainerBlockEntity box
                ? box.getExistingDataOrNull(TABLE.get()) : null;
        if (table == null || table.table().isEmpty()) {
            data.chests.remove(key); // nicht mehr da oder ohne Lootquelle
            data.setDirty();
            return;
        }
        if (!(be instanceof RandomizableContainerBlockEntity box)) {
            return;
        }
        // The deadline comes from the attachment's state, not from the stored value, so later
        // looting that moved it is honoured by updating the map and queueing a new candidate.
        long due = LootReset.deadline(table.state());
        if (due > ticks) {
            data.chests.put(key, due); // Termin hat sich verschoben
            data.setDirty();
            state.queue.add(new Cand(Kind.V, pos.asLong(), due));
            return;
        }
        data.chests.remove(key);
        data.setDirty();
        if (due < 0) {
            return; // kein Termin = kein Zuruecksetzen
        }
        // A loot table that is still set means it has not been rolled since the last reset.
        if (box.getLootTable() != null) {
            return; // schon zurueckgesetzt
        }
        // Einzahlungen bleiben erhalten.
        if (LootReset.deposits(table.state(), LootInventorySnapshot.capture(level, box))) {
            // The saved due is already removed, so this chest waits until closed() records a new
            // deadline.
            LootReset.keptDeposits++;
            return;
        }
        // tryParse() returns null for a malformed id, which ends the reset without change.
        Identifier tableId = Identifier.tryParse(table.table());
        if (tableId == null) {
            return;
        }
        // The contents are cleared before the table is set, so the next roll fills an empty
        // inventory. Each reset uses a fresh random seed. The attachment keeps the table id and
        // generation, but its state goes back to empty.
        box.clearContent();
        box.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, tableId),
                level.getRandom().nextLong());
        box.setData(TABLE.get(), new WorldTable(table.table(), table.gen(), LootRespawnState.EMPTY));
        box.setChanged();
        resetsVanilla++;
    }

    /** Setzt ein verbrauchtes Moebel nach Ablauf zurueck. */
    private static void usedUp(ServerLevel level, LevelState state, BlockPos pos, long ticks) {
        // The due stored in data.usedUp decides the schedule. Once due, the key is removed. A
        // reset then follows only if disposables are still on, the entry is still exhausted and
        // not player placed, and the furniture at the position still matches.
        Data data = Data.get(level);
        String key = Long.toString(pos.asLong());
        Long due = data.usedUp.get(key);
        if (due == null) {
            return;
        }
        if (due > ticks) {
            state.queue.add(new Cand(Kind.X, pos.asLong(), due));
            return;
        }
        data.usedUp.remove(key);
        data.setDirty();
        if (!LootReset.disposables()) {
            return;
        }
        FurnitureSavedData furniture = FurnitureSavedData.get(level);
        FurnitureSavedData.Entry entry = furniture.find(pos);
        if (entry == null || entry.playerPlaced) {
            return;
        }
        if (!ConsumeRules.isExhausted(entry.lootRespawn())) {
            return; // nicht mehr erschoepft
        }
        FurnitureProfile profile = ProfileRegistry.forState(level, level.getBlockState(pos));
        if (profile == null || !entry.matches(profile)) {
            return; // dort steht etwas anderes
        }
        if (LootReset.resetEntry(level, entry, ticks) == LootReset.Did.RESET) {
            LootReset.goodsBack(level, pos, null);
            resets++;
        }
    }

    /** Setzt den Block und merkt ein verbrauchtes Moebel fuer das Zuruecksetzen. */
    public static boolean consumed(ServerLevel level, BlockPos pos, BlockState to, int flags) {
        // The old state and the entry are read before setBlock, because afterwards the position
        // holds `to`. If the lookup fails, entry stays null and nothing is recorded.
        BlockState from = level.getBlockState(pos);
        FurnitureSavedData.Entry entry = null;
        try {
            entry = FurnitureSavedData.get(level).find(pos);
        } catch (RuntimeException ignored) {
        }
        boolean done = level.setBlock(pos, to, flags);
        try {
            // Recorded only when setBlock succeeded, the entry is not player placed and
            // disposables are on. The generation is clamped at 0, so -1 becomes 0. `to` becomes
            // `left`, so loose() may later restore over exactly that state.
            if (done && entry != null && !entry.playerPlaced && LootReset.disposables()) {
                LootRespawnState retained = entry.lootRespawn();
                long gen = Math.max(0L, retained.generation());
                record(level, pos, new Loose(from, due(level), "verbraucht", gen,
                        retained.generationFingerprint(), to));
            }
        } catch (RuntimeException t) {
            LOGGER.warn("B7_LOOT world reset: used-up {} at {} not remembered ({})",
                    from, pos.toShortString(), t.toString());
        }
        // Returns setBlock's result even when remembering failed.
        return done;
    }

    /** Legt fuer einen zurueckgekehrten Block einen faelligen Eintrag mit leeren Faechern an. */
    static void pendingEntry(ServerLevel level, BlockPos pos, BlockState to, long gen, String fp, long ticks) {
        FurnitureProfile profile = ProfileRegistry.forState(level, to);
        // Generations below 1 are skipped, including the generation 0 that scavenged() records.
        // Only blocks that had generated loot therefore get a pending entry.
        if (profile == null || profile.compartments().isEmpty() || gen < 1L) {
            return; // kein Moebel mit Faechern oder nie generiert
        }
        FurnitureSavedData data = FurnitureSavedData.get(level);
        FurnitureSavedData.Entry entry = data.find(pos);
        // A leftover entry is discarded when it belongs to another profile or was player placed.
        // getOrCreate() receives false as its third argument.
        if (entry != null && (!entry.matches(profile) || entry.playerPlaced)) {
            data.remove(pos); // anderes Moebel oder vom Spieler gesetzt
            entry = null;
        }
        if (entry == null) {
            entry = data.getOrCreate(pos, profile, false);
        }
        // Every compartment is emptied and marked generated. The respawn state carries gen, the
        // fingerprint (or "b7_loot:reset" when fp is empty) and -1 for both active ticks.
        // LootReset.pending() then receives it together with ticks.
        for (FurnitureSavedData.CompartmentData compartment : entry.compartments) {
            compartment.clearContent();
            compartment.markGenerated();
        }
        entry.setLootRespawn(LootReset.pending(new LootRespawnState(
                true, gen, -1L, -1L, fp.isEmpty() ? "b7_loot:reset" : fp, List.of(), List.of()), ticks));
    }

    /** Merkt ein verschwundenes Buch fuer das Zuruecksetzen. */
    static void vanished(ServerLevel level, BlockPos pos, BlockState old,
                         FurnitureSavedData.@Nullable Entry entry) {
        try {
            // Nothing is recorded without a furniture entry, or when the entry was placed by a
            // player.
            if (entry == null || entry.playerPlaced) {
                return;
            }
            BlockState vanished = old;
            // If the block declares an integer property named "leer", the recorded state has it
            // set to 0. Other states are stored unchanged.
            if (old.getBlock().getStateDefinition().getProperty("leer")
                    instanceof IntegerProperty property) {
                vanished = old.setValue(property, 0);
            }
            // Generation und Fingerabdruck der Quelle mitnehmen.
            LootRespawnState retained = entry.lootRespawn();
            long gen = Math.max(0L, retained.generation());
            // The five-argument constructor makes `left` air, so a restore needs an air,
            // replaceable or air-left spot.
            record(level, pos, new Loose(vanished, due(level), "buch", gen,
                    retained.generationFingerprint()));
        } catch (RuntimeException t) {
            LOGGER.warn("B7_LOOT world reset: vanished book at {} not remembered ({})",
                    pos.toShortString(), t.toString());
        }
    }

    /**
     * setBlock fuer Sammelziele; gemerkt wird nur, was nicht vom Spieler gesetzt war.
     */
    public static boolean scavenged(ServerLevel level, BlockPos pos,
                                    BlockState to, int flags) {
        // The old state is read first, because the target test needs the block that setBlock
        // removes.
        BlockState from = level.getBlockState(pos);
        boolean done = level.setBlock(pos, to, flags);
        // setBlock ist bereits durchgelaufen; Fehler beim Merken werden nur geloggt.
        try {
            if (done && scavengeTarget(from)) {
                Data data = Data.get(level);
                // The removal both forgets the player placement and picks the branch, so one
                // player placement shields exactly one later scavenge. Other targets are recorded
                // with generation 0 and an empty fingerprint, which pendingEntry() later ignores.
                if (data.placed.remove(pos.asLong())) {
                    // Vom Spieler gesetzt: nur vergessen, nicht zuruecksetzen.
                    data.setDirty();
                } else {
                    record(level, pos, new Loose(from, due(level), "sammeln", 0L, ""));
                }
            }
        } catch (RuntimeException t) {
            LOGGER.warn("B7_LOOT world reset: scavenged {} at {} not remembered ({})",
                    from, pos.toShortString(), t.toString());
        }
        return done;
    }

    /** Faelligkeit in aktiver Spielzeit (siehe LootReset.now). */
    private static long due(ServerLevel level) {
        // The deadline is computed from the current active tick and LootReset.respawnTicks() by
        // DtcTimeBridge. It is stored as an absolute tick on the LootReset.now() clock.
        return DtcTimeBridge.deadline(LootReset.now(level), LootReset.respawnTicks());
    }

    /** Liest die Ziele von Scavenge per Reflexion; das Feld wird nur einmal gesucht. */
    public static boolean scavengeTarget(BlockState state) {
        // Reads the static field targets of Scavenge through field.get(null), caching the Field in
        // targetsField. A missing field, a value that is not a map, an empty map or any reflection
        // error all give false. The lookup key is the block's registry Identifier.
        try {
            Field field = targetsField;
            if (field == null) {
                field = Scavenge.class.getDeclaredField("targets");
                field.setAccessible(true);
                targetsField = field;
            }
            if (!(field.get(null) instanceof Map<?, ?> ziele) || ziele.isEmpty()) {
                return false;
            }
            return ziele.containsKey(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        } catch (RuntimeException | ReflectiveOperationException t) {
            return false;
        }
    }

    private static void placed(BlockEvent.EntityPlaceEvent event) {
        // Only uncanceled placements by players in server levels of scavenge target blocks are
        // remembered. add() returns false for a position already present, which avoids a needless
        // dirty mark.
        if (!event.isCanceled() && event.getEntity() instanceof Player
                && event.getLevel() instanceof ServerLevel level
                && scavengeTarget(event.getPlacedBlock())
                && Data.get(level).placed.add(event.getPos().asLong())) {
            Data.get(level).setDirty();
        }
    }

    /**
     * A new record replaces any earlier one at the same position. When the queue is not built yet,
     * the next rebuild reads the record from data.loose.
     */
    private static void record(ServerLevel level, BlockPos pos, Loose loose) {
        Data data = Data.get(level);
        data.loose.put(Long.toString(pos.asLong()), loose);
        data.setDirty();
        looseRecorded++;
        // Ist die Warteschlange schon aufgebaut, sofort einreihen.
        LevelState state = LEVELS.get(level.dimension());
        if (state != null && state.built) {
            state.queue.add(new Cand(Kind.L, pos.asLong(), loose.due()));
        }
    }

    /**
     * Ein loser Block ist zurueck: Eintrag streichen und die Faecher als faellig anlegen.
     */
    static void looseRestored(ServerLevel level, BlockPos pos, BlockState now) {
        // Handles a loose block that returned by some other path than loose(). The record is
        // dropped, and pendingEntry() receives the current active tick together with the recorded
        // generation and fingerprint.
        Data data = Data.get(level);
        Loose loose = data.loose.remove(Long.toString(pos.asLong()));
        if (loose == null) {
            return;
        }
        data.setDirty();
        pendingEntry(level, pos, now, loose.gen(), loose.fp(), LootReset.now(level));
    }

    /**
     * Der lose Block ist zurueck: Eintrag streichen.
     */
    static void looseBack(ServerLevel level, BlockPos pos) {
        // Unlike looseRestored(), this only drops the record and creates no furniture entry.
        Data data = Data.get(level);
        if (data.loose.remove(Long.toString(pos.asLong())) != null) {
            data.setDirty();
        }
    }

    /** Reiht ein Moebel oder einen nativen Behaelter nach dem Schliessen ein. */
    static void note(ServerLevel level, BlockPos pos) {
        try {
            // Nothing is added before the first rebuild. IntegrationRegistry.anchor() maps the
            // position to the one that saved data is keyed by.
            LevelState state = LEVELS.get(level.dimension());
            if (state == null || !state.built) {
                return;
            }
            BlockPos anchor = IntegrationRegistry.anchor(level, pos);
            FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(anchor);
            if (entry != null && !entry.playerPlaced) {
                long due = LootReset.deadline(entry.lootRespawn());
                if (due >= 0) {
                    state.queue.add(new Cand(Kind.F, anchor.asLong(), due));
                } else if (LootReset.disposables() && ConsumeRules.isExhausted(entry.lootRespawn())) {
                    Data data = Data.get(level);
                    String key = Long.toString(anchor.asLong());
                    // An existing usedUp key is left as it is, so closing the furniture again does
                    // not move its deadline forward.
                    if (!data.usedUp.containsKey(key)) {
                        long usedDue = DtcTimeBridge.deadline(LootReset.now(level), LootReset.respawnTicks());
                        data.usedUp.put(key, usedDue);
                        data.setDirty();
                        state.queue.add(new Cand(Kind.X, anchor.asLong(), usedDue));
                    }
                }
            }
            // A position may have both a furniture and a native entry. Each is checked
            // independently, and any exception is swallowed, so note() never throws into closed().
            NativeLootSavedData.State nativeState = NativeLootSavedData.get(level).find(anchor);
            if (nativeState != null && !nativeState.playerPlaced() && nativeState.managed()) {
                long due = LootReset.deadline(nativeState.lootRespawn());
                if (due >= 0) {
                    state.queue.add(new Cand(Kind.N, anchor.asLong(), due));
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Beim Oeffnen einer unverwalteten Weltkiste den Inhalt als neue Generation festhalten. */
    private static void opened(PlayerContainerEvent.Open event) {
        // In vanilla, opening a randomizable container rolls its loot table into the inventory and
        // clears the table, so a null table here means rolled contents. For unmanaged states, the
        // generation rises by one (0 becomes 1 after marking) and the inventory is captured as
        // that generation's output.
        if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            try {
                for (RandomizableContainerBlockEntity box : worldChests(event.getContainer())) {
                    WorldTable table = box.getExistingDataOrNull(TABLE.get());
                    if (table != null && !table.table().isEmpty()
                            && box.getLootTable() == null && !table.state().managed()) {
                        long gen = table.gen() + 1L;
                        box.setData(TABLE.get(), new WorldTable(table.table(), gen,
                                LootRespawnState.generated(gen, LootInventorySnapshot.capture(level, box))));
                        box.setChanged();
                    }
                }
            } catch (RuntimeException t) {
                LOGGER.debug("B7_LOOT world reset: open of {} not seen ({})", event.getContainer(), t.toString());
            }
        }
    }

    /** Beim Schliessen den Zustand beobachten und faellige Termine einreihen. */
    private static void closed(PlayerContainerEvent.Close event) {
        // Spectators are skipped. Furniture menus and every block container behind the slots go
        // through note(). Marked world chests with a managed state are then observed against their
        // current contents at the current active tick.
        if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level
                && !player.isSpectator()) {
            try {
                if (event.getContainer() instanceof FurnitureMenu menu) {
                    note(level, menu.position());
                }
                for (BlockPos pos : containerPositions(event.getContainer())) {
                    note(level, pos);
                }
                for (RandomizableContainerBlockEntity box : worldChests(event.getContainer())) {
                    WorldTable table = box.getExistingDataOrNull(TABLE.get());
                    if (table == null || table.table().isEmpty() || !table.state().managed()) {
                        continue;
                    }
                    LootRespawnState.Observation seen = table.state().observe(
                            LootInventorySnapshot.capture(level, box), LootReset.now(level),
                            LootReset.respawnTicks());
                    // The attachment is rewritten only when the observation changed the state,
                    // avoiding needless saves.
                    if (!seen.state().equals(table.state())) {
                        box.setData(TABLE.get(), new WorldTable(table.table(), table.gen(), seen.state()));
                        box.setChanged();
                    }
                    // Only a non-negative deadline is saved and queued. Otherwise any earlier
                    // data.chests value stays, and chest() rereads the attachment when it comes
                    // due.
                    long due = LootReset.deadline(seen.state());
                    if (due >= 0) {
                        Data data = Data.get(level);
                        data.chests.put(Long.toString(box.getBlockPos().asLong()), due);
                        data.setDirty();
                        vanillaRecorded++;
                        LevelState state = LEVELS.get(level.dimension());
                        if (state != null && state.built) {
                            state.queue.add(new Cand(Kind.V, box.getBlockPos().asLong(), due));
                        }
                    }
                }
            } catch (RuntimeException t) {
                LOGGER.debug("B7_LOOT world reset: close of {} not seen ({})", event.getContainer(), t.toString());
            }
        }
    }

    /** Die Positionen aller Blockbehaelter hinter den Slots eines Menues. */
    static List<BlockPos> containerPositions(AbstractContainerMenu menu) {
        // An identity set expands each container object once, although many slots share the same
        // one. Capacity 2 fits a double chest.
        List<BlockPos> out = new ArrayList<>(2);
        Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Slot slot : menu.slots) {
            if (seen.add(slot.container)) {
                positions(slot.container, out, 0);
            }
        }
        return out;
    }

    /**
     * A block entity yields its position. A compound container is opened through its reflected
     * fields down to depth 3, and reflection failures are ignored. Any other container contributes
     * nothing.
     */
    private static void positions(Container container, List<BlockPos> out, int depth) {
        if (container instanceof BlockEntity be) {
            out.add(be.getBlockPos());
        } else if (container instanceof CompoundContainer compound && depth < 3) {
            try {
                halves();
                Field[] fields = compoundHalves;
                for (Field field : fields) {
                    positions((Container) field.get(compound), out, depth + 1);
                }
            } catch (RuntimeException | ReflectiveOperationException ignored) {
            }
        }
    }

    /** Sucht einmal die Container-Felder einer Doppelkiste. */
    private static void halves() {
        // Collects every declared field of CompoundContainer whose type is a Container and makes
        // it accessible. The array is assigned only after it is complete.
        if (compoundHalves == null) {
            List<Field> fields = new ArrayList<>();
            for (Field field : CompoundContainer.class.getDeclaredFields()) {
                if (Container.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            compoundHalves = fields.toArray(new Field[0]);
        }
    }

    /** Alle Weltkisten mit Lootquelle hinter den Slots eines Menues. */
    static Set<RandomizableContainerBlockEntity> worldChests(AbstractContainerMenu menu) {
        // Identity sets avoid duplicates when both halves of a compound container, or many slots,
        // lead to the same box. Only boxes that already carry the attachment are collected.
        Set<RandomizableContainerBlockEntity> out = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Slot slot : menu.slots) {
            if (seen.add(slot.container)) {
                collect(slot.container, out, 0);
            }
        }
        return out;
    }

    private static void collect(Container container, Set<RandomizableContainerBlockEntity> out, int depth) {
        if (container instanceof RandomizableContainerBlockEntity box) {
            if (box.getExistingDataOrNull(TABLE.get()) != null) {
                out.add(box);
            }
        } else if (container instanceof CompoundContainer compound && depth < 3) {
            try {
                halves();
                Field[] fields = compoundHalves;
                for (Field field : fields) {
                    collect((Container) field.get(compound), out, depth + 1);
                }
            } catch (RuntimeException | ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * A box without an attachment is compared against the empty state.
     */
    static boolean vanillaDeposits(ServerLevel level, RandomizableContainerBlockEntity box) {
        WorldTable table = box.getExistingDataOrNull(TABLE.get());
        return LootReset.deposits(table == null ? LootRespawnState.EMPTY : table.state(),
                LootInventorySnapshot.capture(level, box));
    }

    /**
     * Keeps the table id and generation and only clears the tracked state. A box without an
     * attachment is left untouched.
     */
    static void vanillaForget(RandomizableContainerBlockEntity box) {
        WorldTable table = box.getExistingDataOrNull(TABLE.get());
        if (table != null) {
            box.setData(TABLE.get(), new WorldTable(table.table(), table.gen(), LootRespawnState.EMPTY));
        }
    }

    /**
     * Furniture data takes precedence over native data at the same position. Returns null when
     * neither holds an entry.
     */
    public static @Nullable Prov provenance(ServerLevel level, BlockPos pos) {
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
        if (entry != null) {
            return prov("F", entry.playerPlaced, entry.lootRespawn());
        }
        NativeLootSavedData.State state = NativeLootSavedData.get(level).find(pos);
        return state == null ? null : prov("N", state.playerPlaced(), state.lootRespawn());
    }

    private static Prov prov(String kind, boolean playerPlaced, LootRespawnState state) {
        return new Prov(kind, playerPlaced, state.managed(), state.generation(), state.firstLootedActiveTick(),
                state.respawnDeadlineActiveTick(), state.generationFingerprint(), state.generatedRemaining().size(),
                state.observed().size(), LootReset.isPending(state));
    }

    /**
     * Forces a furniture entry into a looted state with generation 1, a fixed fingerprint and the
     * given first and deadline ticks, marking every compartment generated. Returns false without
     * an entry. Nothing is queued here; a later rebuild picks the entry up.
     */
    public static boolean testLooted(ServerLevel level, BlockPos pos, long first, long deadline) {
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
        if (entry == null) {
            return false;
        }
        entry.compartments.forEach(FurnitureSavedData.CompartmentData::markGenerated);
        entry.setLootRespawn(new LootRespawnState(true, 1L, first, deadline, "b7_loot:test", List.of(), List.of()));
        return true;
    }

    /**
     * Returns an empty string when no loose record exists at the position.
     */
    public static String looseAt(ServerLevel level, BlockPos pos) {
        Loose loose = Data.get(level).loose.get(Long.toString(pos.asLong()));
        return loose == null ? ""
                : loose.kind() + " due " + loose.due() + " gen " + loose.gen() + " state " + loose.state();
    }

    /**
     * Returns -1 when no due is saved, matching the negative no-deadline convention.
     */
    public static long chestDue(ServerLevel level, BlockPos pos) {
        Long due = Data.get(level).chests.get(Long.toString(pos.asLong()));
        return due == null ? -1L : due;
    }

    public static long usedUpDue(ServerLevel level, BlockPos pos) {
        Long due = Data.get(level).usedUp.get(Long.toString(pos.asLong()));
        return due == null ? -1L : due;
    }

    public static boolean usedUpNow(ServerLevel level, BlockPos pos) {
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
        return entry != null && ConsumeRules.isExhausted(entry.lootRespawn());
    }

    public static boolean placedByPlayer(ServerLevel level, BlockPos pos) {
        return Data.get(level).placed.contains(pos.asLong());
    }

    /**
     * Runs the tick's rebuild on demand, without the CHECK_EVERY or LootReset.days() gates.
     */
    public static void rebuildNow(ServerLevel level) {
        rebuild(level, LEVELS.computeIfAbsent(level.dimension(), key -> new LevelState()));
    }

    /**
     * Like a single check for one level, without the tick gates. It rebuilds only when the state
     * has never been built.
     */
    public static void processNow(ServerLevel level) {
        LevelState state = LEVELS.computeIfAbsent(level.dimension(), key -> new LevelState());
        if (!state.built) {
            rebuild(level, state);
        }
        process(level, state);
    }

    public static void chunkLoadedNow(ServerLevel level, int chunkX, int chunkZ) {
        chunkLoaded(level, ChunkPos.pack(chunkX, chunkZ));
    }

    /**
     * Scans the whole heap linearly, plus the parked list of the position's chunk. Entries are
     * listed as kind@due, with parked ones prefixed.
     */
    public static String queued(ServerLevel level, BlockPos pos) {
        LevelState state = LEVELS.get(level.dimension());
        if (state == null) {
            return "";
        }
        long key = pos.asLong();
        StringBuilder out = new StringBuilder();
        for (Cand cand : state.queue) {
            if (cand.pos() == key) {
                out.append(cand.kind()).append("@").append(cand.due()).append(' ');
            }
        }
        List<Cand> parked = state.parked.get(ChunkPos.pack(pos));
        if (parked != null) {
            for (Cand cand : parked) {
                if (cand.pos() == key) {
                    out.append("parked:").append(cand.kind()).append("@").append(cand.due()).append(' ');
                }
            }
        }
        return out.toString().trim();
    }

    public static int queueSize(ServerLevel level) {
        LevelState state = LEVELS.get(level.dimension());
        return state == null ? 0 : state.queue.size();
    }

    /**
     * Sums the lengths of all parked lists in the level.
     */
    public static int parkedSize(ServerLevel level) {
        LevelState state = LEVELS.get(level.dimension());
        int count = 0;
        if (state != null) {
            for (List<Cand> list : state.parked.values()) {
                count += list.size();
            }
        }
        return count;
    }

    /**
     * The nanosecond totals divided by 1e6 give milliseconds as doubles.
     */
    public static String stats() {
        return "resets=" + resets + " loose=" + resetsLoose + " chests=" + resetsVanilla + " near=" + refusedNear
                + " parked=" + parkedTotal + " rebuilds=" + rebuilds + " rebuildMs=" + rebuildNanos / 1e6 + " checks="
                + checks + " checkMs=" + checkNanos / 1e6 + " chunkMs=" + chunkNanos / 1e6 + " marked=" + chestsMarked
                + " looseRecorded=" + looseRecorded + " chestRecorded=" + vanillaRecorded + " deposits="
                + LootReset.keptDeposits;
    }

    public static String table(BlockEntity be) {
        if (be instanceof RandomizableContainerBlockEntity box) {
            WorldTable table = box.getExistingDataOrNull(TABLE.get());
            return table == null ? ""
                    : table.table() + " gen " + table.gen() + " managed "
                    + table.state().managed() + " deadline "
                    + table.state().respawnDeadlineActiveTick();
        }
        return "";
    }

    /**
     * A PriorityQueue iterates in no particular order, so this set holds distinct queued positions
     * but not in due order.
     */
    static Set<Long> positions(ServerLevel level) {
        Set<Long> out = new LinkedHashSet<>();
        LevelState state = LEVELS.get(level.dimension());
        if (state != null) {
            state.queue.forEach(cand -> out.add(cand.pos()));
        }
        return out;
    }

    /**
     * Saved per level under world_reset. The map keys are BlockPos longs written as decimal
     * strings, while placed holds the longs themselves.
     */
    @SuppressWarnings("unchecked")
    public static final class Data extends SavedData {

        /**
         * Every field is optional with an empty default, so a save lacking some of them still
         * loads. placed is written as a list copied from the set.
         */
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Loose.CODEC)
                        .optionalFieldOf("loose", Map.of()).forGetter(d -> d.loose),
                Codec.unboundedMap(Codec.STRING, Codec.LONG)
                        .optionalFieldOf("chests", Map.of()).forGetter(d -> d.chests),
                Codec.LONG.listOf().optionalFieldOf("placed", List.of())
                        .forGetter(d -> List.copyOf(d.placed)),
                // Faelligkeiten verbrauchter Moebel.
                Codec.unboundedMap(Codec.STRING, Codec.LONG)
                        .optionalFieldOf("used_up", Map.of())
                        .forGetter(d -> d.usedUp)
        ).apply(i, Data::new));
        static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("b7_loot", "world_reset"),
                Data::new, CODEC);

        final Map<String, Loose> loose;
        final Map<String, Long> chests;
        final Set<Long> placed;
        final Map<String, Long> usedUp;

        /**
         * An empty instance, used by the saved data type when nothing is stored yet.
         */
        Data() {
            this(Map.of(), Map.of(), List.of(), Map.of());
        }

        /**
         * Copies into mutable collections, because the codec defaults are immutable and this class
         * mutates all four. Duplicate longs in placed collapse into one.
         */
        Data(Map<String, Loose> loose, Map<String, Long> chests,
             List<Long> placed, Map<String, Long> usedUp) {
            this.loose = new HashMap<>(loose);
            this.chests = new HashMap<>(chests);
            this.placed = new HashSet<>(placed);
            this.usedUp = new HashMap<>(usedUp);
        }

        /**
         * Loads the level's saved data through TYPE, or creates it empty.
         */
        public static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        /**
         * Nur lesbare Sicht: die inneren Maps bleiben privat.
         */
        public Map<String, Loose> loose() {
            return Collections.unmodifiableMap(loose);
        }

        public Map<String, Long> chests() {
            return Collections.unmodifiableMap(chests);
        }
    }

    /**
     * Verschwundener Block mit Faelligkeit; `left` ist der Zustand, der an der Stelle blieb.
     */
    record Loose(BlockState state, long due, String kind, long gen, String fp, BlockState left) {
        /**
         * state and due are required. kind defaults to "buch", gen to 0 and fp to an empty string.
         */
        static final Codec<Loose> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateReadCompat.CODEC.fieldOf("state").forGetter(Loose::state),
                Codec.LONG.fieldOf("due").forGetter(Loose::due),
                Codec.STRING.optionalFieldOf("kind", "buch")
                        .forGetter(Loose::kind),
                Codec.LONG.optionalFieldOf("gen", 0L).forGetter(Loose::gen),
                Codec.STRING.optionalFieldOf("fp", "")
                        .forGetter(Loose::fp),
                // Fehlt `left`, gilt Luft.
                BlockStateReadCompat.CODEC.optionalFieldOf("left", Blocks.AIR.defaultBlockState())
                        .forGetter(Loose::left)
        ).apply(i, Loose::new));

        /** Ohne `left`: Luft. */
        Loose(BlockState state, long due, String kind, long gen, String fp) {
            this(state, due, kind, gen, fp, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Lootquelle eines Weltbehaelters mit Generation und Zustand.
     */
    public record WorldTable(String table, long gen, LootRespawnState state) {
        /**
         * The default value of the attachment type, with an empty table id that the handlers treat
         * as having no loot source.
         */
        static final WorldTable NONE = new WorldTable("", 0, LootRespawnState.EMPTY);
        /**
         * Serializes the attachment: table is required, while gen and loot fall back to 0 and the
         * empty state.
         */
        static final MapCodec<WorldTable> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("table").forGetter(WorldTable::table),
                Codec.LONG.optionalFieldOf("gen", 0L).forGetter(WorldTable::gen),
                LootRespawnState.CODEC.optionalFieldOf("loot", LootRespawnState.EMPTY)
                        .forGetter(WorldTable::state)
        ).apply(i, WorldTable::new));
    }
}
