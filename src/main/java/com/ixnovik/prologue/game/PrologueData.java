/*
 * Persists prologue progress for the whole server: one mutable entry per player, plus world-wide
 * fields for preparation, a station state and origin, a world decision and the set of residents
 * that have moved in. The codec reads and writes every field, and all top-level fields are
 * optional, so a missing field loads with its default. Setters on this class mark the data dirty
 * themselves, but edits made directly to an entry's public fields do not; callers must call
 * changed() afterwards or those edits may not be saved.
 */
package com.ixnovik.prologue.game;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PrologueData extends SavedData {
    /**
     * Each flag is a distinct bit so several can be combined in one entry's flags field; for
     * example TUTORIAL plus SCAN_AGAIN is 1 | 4 = 5.
     */
    public static final int FLAG_TUTORIAL = 1;
    public static final int FLAG_RADIO = 1 << 1;
    public static final int FLAG_SCAN_AGAIN = 1 << 2;
    public static final int FLAG_INFECTED = 1 << 3;
    public static final int FLAG_NOTE = 1 << 4;
    public static final int FLAG_COLLAPSED = 1 << 5;
    public static final int FLAG_SECURITY = 1 << 6;
    public static final int FLAG_STATION_OBJECTIVE = 1 << 7;

    /**
     * Keyed by player UUID and written to disk as a string-keyed map.
     */
    private final Map<UUID, Entry> players;
    private boolean prepared;
    private int stationState;
    private BlockPos stationOrigin;
    private int worldDecision;

    /** Ids of residents that have moved in. */
    private final Set<Integer> residents = new TreeSet<>();

    public PrologueData() {
        // Used as the saved-data factory when no save exists yet: no players, not prepared, state
        // 0 and origin at the block origin.
        this(new HashMap<>(), false, 0, BlockPos.ZERO, 0);
    }

    private PrologueData(Map<UUID, Entry> players, boolean prepared, int stationState, BlockPos stationOrigin,
            int worldDecision) {
        // Copied into a HashMap because the decoded map may be the immutable Map.of() default, and
        // entry() needs to add to it.
        this.players = new HashMap<>(players);
        this.prepared = prepared;
        this.stationState = stationState;
        this.stationOrigin = stationOrigin;
        this.worldDecision = worldDecision;
    }

    /**
     * Residents are saved as a list copy of the set and added back into the set after
     * construction, because the private constructor does not take them.
     */
    public static final Codec<PrologueData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Entry.CODEC).optionalFieldOf("players", Map.of()).forGetter(data -> data.players),
            Codec.BOOL.optionalFieldOf("prepared", false).forGetter(data -> data.prepared),
            Codec.INT.optionalFieldOf("station_state", 0).forGetter(data -> data.stationState),
            BlockPos.CODEC.optionalFieldOf("station_origin", BlockPos.ZERO).forGetter(data -> data.stationOrigin),
            Codec.INT.optionalFieldOf("world_decision", 0).forGetter(data -> data.worldDecision),
            Codec.INT.listOf().optionalFieldOf("residents", List.of()).forGetter(data -> List.copyOf(data.residents)))
            .apply(instance, (players, prepared, stationState, stationOrigin, worldDecision, residents) -> {
                PrologueData data = new PrologueData(players, prepared, stationState, stationOrigin, worldDecision);
                data.residents.addAll(residents);
                return data;
            }));

    /**
     * Registered under the "b7_prologue" namespace with path "prologue", using the no-argument
     * constructor when the data is absent.
     */
    public static final SavedDataType<PrologueData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("b7_prologue", "prologue"),
            PrologueData::new,
            CODEC
    );

    public static PrologueData get(MinecraftServer server) {
        // Always read from overworld storage, so every dimension shares one instance per server.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Entry entry(UUID player) {
        // Creates and stores a fresh entry (phase NONE, no flags, empty stash, empty strings) on
        // first lookup without marking dirty, so callers that depend on it being saved must call
        // changed().
        return this.players.computeIfAbsent(player, key -> new Entry(Phase.NONE, 0, List.of(), "", ""));
    }

    public boolean known(UUID player) {
        // Unlike entry(), this never creates an entry, so it can tell first-time players apart.
        return this.players.containsKey(player);
    }

    public void changed() {
        this.setDirty();
    }

    public boolean residentMovedIn(int residentId) {
        return this.residents.contains(residentId);
    }

    public void markResident(int residentId) {
        // Set.add returns false for an id already present, so repeat calls do not mark the data
        // dirty.
        if (this.residents.add(residentId)) {
            this.setDirty();
        }
    }

    public boolean prepared() {
        return this.prepared;
    }

    public void markPrepared() {
        this.prepared = true;
        this.setDirty();
    }

    public int stationState() {
        return this.stationState;
    }

    public BlockPos stationOrigin() {
        return this.stationOrigin;
    }

    public int worldDecision() {
        return this.worldDecision;
    }

    public void setWorldDecision(int decision) {
        this.worldDecision = decision;
        this.setDirty();
    }

    public void setStation(int state, BlockPos origin) {
        this.stationState = state;
        // A null origin updates only the state and keeps the previously stored origin.
        if (origin != null) {
            this.stationOrigin = origin;
        }
        this.setDirty();
    }

    /**
     * Mutable per-player record whose fields are edited in place by callers.
     */
    public static final class Entry {
        public Phase phase;
        public int flags;
        public List<ItemStack> stash;
        public String mode;
        public String choiceToken;

        Entry(Phase phase, int flags, List<ItemStack> stash, String mode, String choiceToken) {
            this.phase = phase;
            this.flags = flags;
            // Copied into an ArrayList so the stash stays modifiable even when decoded from an
            // immutable list or the List.of() default.
            this.stash = new ArrayList<>(stash);
            this.mode = mode;
            this.choiceToken = choiceToken;
        }

        public boolean has(int flag) {
            // True when any bit of the argument is set; with flags 5, has(FLAG_RADIO) (2) is false
            // and has(FLAG_SCAN_AGAIN) (4) is true.
            return (this.flags & flag) != 0;
        }

        /**
         * The phase is stored by enum name rather than ordinal, so reordering constants keeps
         * saves readable, but renaming one sends old saves through parse().
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("phase").forGetter(entry -> entry.phase.name()),
                Codec.INT.optionalFieldOf("flags", 0).forGetter(entry -> entry.flags),
                ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("stash", List.of()).forGetter(entry -> entry.stash),
                Codec.STRING.optionalFieldOf("mode", "").forGetter(entry -> entry.mode),
                Codec.STRING.optionalFieldOf("choice_token", "").forGetter(entry -> entry.choiceToken))
                .apply(instance, (phase, flags, stash, mode, choiceToken) ->
                        new Entry(parse(phase), flags, stash, mode, choiceToken)));

        /** Unknown phase names load as DONE. */
        private static Phase parse(String name) {
            try {
                return Phase.valueOf(name);
            } catch (IllegalArgumentException exception) {
                return Phase.DONE;
            }
        }
    }

    /**
     * Declaration order matters: active() and inScene() compare ordinals, so a constant inserted
     * between TOWN and WAKE joins those ranges.
     */
    public enum Phase {
        NONE,
        TOWN,
        HOUSE,
        LAB,
        SEWER,
        CAUGHT,
        BLACKOUT,
        WAKE,
        DONE,
        SKIPPED,
        RETURN_PENDING,
        CHOICE_PENDING;

        public boolean active() {
            // Covers TOWN through WAKE inclusive; DONE, SKIPPED, RETURN_PENDING, CHOICE_PENDING
            // and NONE are all inactive.
            return this.ordinal() >= TOWN.ordinal() && this.ordinal() <= WAKE.ordinal();
        }

        public boolean inScene() {
            // Same range as active() but stops at BLACKOUT, so WAKE counts as active yet not in a
            // scene.
            return this.ordinal() >= TOWN.ordinal() && this.ordinal() <= BLACKOUT.ordinal();
        }
    }
}
