/*
 * Keeps a persisted per-level map from a block position (packed to a long and stored as its
 * decimal string) to a container's provenance State. natural() creates a fresh ungenerated record
 * when none exists or the block differs, and claimNatural() then switches it to generated once
 * through the compare-and-set replace(). markPlayerPlaced() overwrites the record with a
 * player-placed one. Each mutation that changes the map calls setDirty so that the level saves it.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-level saved record of native container provenance, keyed by packed block position.
 */
public final class NativeLootSavedData extends SavedData {
    /**
     * Encodes the key map directly; decoding goes through the private constructor, which copies
     * into a mutable HashMap.
     */
    public static final Codec<NativeLootSavedData> CODEC = Codec.unboundedMap(Codec.STRING, State.CODEC)
        .xmap(NativeLootSavedData::new, data -> data.entries);
    /**
     * New levels start from the no-argument constructor through computeIfAbsent in get().
     */
    public static final SavedDataType<NativeLootSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("b7_loot", "native_loot"),
        NativeLootSavedData::new,
        CODEC
    );

    /**
     * Every accessor builds keys as Long.toString(position.asLong()).
     */
    private final Map<String, State> entries;

    public NativeLootSavedData() {
        this.entries = new HashMap<>();
    }

    private NativeLootSavedData(Map<String, State> entries) {
        this.entries = new HashMap<>(entries);
    }

    public static NativeLootSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public State find(BlockPos position) {
        return entries.get(Long.toString(position.asLong()));
    }

    /**
     * Overwrites any existing record, and the State constructor forces generated to true and an
     * empty respawn; dirty is marked only when the stored value changes.
     */
    public void markPlayerPlaced(BlockPos position, String block) {
        String key = Long.toString(position.asLong());
        State pending = new State(block, true, true, LootRespawnState.EMPTY);
        if (!pending.equals(entries.put(key, pending))) setDirty();
    }

    /**
     * A player-placed record, whatever its block, or a record for the same block is returned
     * unchanged; otherwise a fresh ungenerated record replaces it, dropping its generated flag and
     * respawn state.
     */
    State natural(BlockPos position, String block) {
        String key = Long.toString(position.asLong());
        State existing = entries.get(key);
        if (existing != null && (existing.playerPlaced() || existing.block().equals(block))) return existing;
        State state = new State(block, false, false, LootRespawnState.EMPTY);
        entries.put(key, state);
        setDirty();
        return state;
    }

    boolean replace(BlockPos position, State expected, State replacement) {
        // Compare-and-set: only replaces the entry while it still equals the expected state.
        String key = Long.toString(position.asLong());
        State current = entries.get(key);
        if (!Objects.equals(current, expected)) return false;
        if (Objects.equals(current, replacement)) return true;
        entries.put(key, replacement);
        setDirty();
        return true;
    }

    /**
     * Succeeds at most once per natural record: the first call turns the generated flag on, and
     * later calls see it set and return false; player-placed positions always return false.
     */
    public boolean claimNatural(BlockPos position, String block) {
        State current = natural(position, block);
        if (current.playerPlaced() || current.generated()) {
            return false;
        }
        State generated = new State(block, false, true, LootRespawnState.EMPTY);
        return replace(position, current, generated);
    }

    public State remove(BlockPos position) {
        State removed = entries.remove(Long.toString(position.asLong()));
        if (removed != null) setDirty();
        return removed;
    }

    /**
     * Returns an immutable snapshot that does not follow later changes.
     */
    public Map<String, State> entries() {
        return Map.copyOf(entries);
    }

    public record State(String block, boolean playerPlaced, boolean generated, LootRespawnState lootRespawn) {
        static final Codec<State> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("block").forGetter(State::block),
            Codec.BOOL.fieldOf("player_placed").forGetter(State::playerPlaced),
            Codec.BOOL.fieldOf("generated").forGetter(State::generated),
            LootRespawnState.CODEC.optionalFieldOf("loot_respawn", LootRespawnState.EMPTY)
                .forGetter(State::lootRespawn)
        ).apply(instance, State::new));

        public State(String block, boolean playerPlaced, boolean generated) {
            this(block, playerPlaced, generated, LootRespawnState.EMPTY);
        }

        /**
         * The block id is canonicalized through DecorProviders.current and BlockIds.canonical; a
         * player-placed state always becomes generated with an empty respawn, and an ungenerated
         * state may not hold a managed respawn.
         */
        public State {
            Objects.requireNonNull(block, "block");
            block = BlockIds.canonical(DecorProviders.current(block));
            Objects.requireNonNull(lootRespawn, "lootRespawn");
            if (playerPlaced) {
                generated = true;
                lootRespawn = LootRespawnState.EMPTY;
            } else if (!generated && lootRespawn.managed()) {
                throw new IllegalArgumentException("Ungenerated native inventory cannot own loot provenance");
            }
        }

        /**
         * The result is never player-placed and always generated, so any respawn state passes the
         * constructor check.
         */
        State withGenerated(LootRespawnState respawn) {
            return new State(block, false, true, respawn);
        }

        boolean managed() {
            return generated && lootRespawn.managed();
        }
    }
}
