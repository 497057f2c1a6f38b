/*
 * Tracks, for one loot container, how much of the last rolled loot is still inside and when the
 * container may roll again. A state starts from generated for a fresh roll, or from legacyManaged
 * followed by adoptLegacy for contents that predate tracking. Each later look at the contents goes
 * through observe, which returns the next state, and due tells whether the deadline has come.
 * States are immutable records saved through CODEC. Every transition builds a new instance through
 * the compact constructor, which copies the lists and turns negative ticks into -1. Items are
 * matched by fingerprint, with counts summed into a map before comparing.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Saved respawn bookkeeping of one loot generation: which generated items are still inside, when
 * generated loot was first and last taken out, and when the container may regenerate.
 *
 * <p>Ticks are active ticks (see {@link LootReset#now}); -1 means unset. A deadline is set by the
 * first actual extraction of generated loot and pushed back by each later one, so a node
 * regenerates only a full respawn period after it was last looted. Items a player puts in are
 * never counted as generated, so taking them out again sets no deadline.
 *
 * @param managed                   false for furniture whose loot this mod does not track
 * @param generation                the loot generation, 1 for the first roll
 * @param firstLootedActiveTick     when generated loot was first taken out, or -1
 * @param respawnDeadlineActiveTick when the node may regenerate, or -1
 * @param generationFingerprint     fingerprint of the contents as generated, "" when unknown
 * @param generatedRemaining        generated items still inside, sorted by fingerprint
 * @param observed                  the contents seen at the last observation, sorted by fingerprint
 */
record LootRespawnState(boolean managed, long generation, long firstLootedActiveTick,
        long respawnDeadlineActiveTick, String generationFingerprint,
        List<StackCount> generatedRemaining, List<StackCount> observed) {

    /** Not managed: no generation, no deadline. Furniture without tracked loot keeps this. */
    static final LootRespawnState EMPTY =
            new LootRespawnState(false, 0L, -1L, -1L, "", List.of(), List.of());

    /**
     * Every field has a default, so a save holding only some of them (or an older layout) still
     * loads; a missing field reads as in EMPTY.
     */
    static final Codec<LootRespawnState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("managed", false).forGetter(LootRespawnState::managed),
            Codec.LONG.optionalFieldOf("generation", 0L).forGetter(LootRespawnState::generation),
            Codec.LONG.optionalFieldOf("first_looted", -1L)
                    .forGetter(LootRespawnState::firstLootedActiveTick),
            Codec.LONG.optionalFieldOf("respawn_deadline", -1L)
                    .forGetter(LootRespawnState::respawnDeadlineActiveTick),
            Codec.STRING.optionalFieldOf("fingerprint", "")
                    .forGetter(LootRespawnState::generationFingerprint),
            StackCount.CODEC.listOf().optionalFieldOf("generated_remaining", List.of())
                    .forGetter(LootRespawnState::generatedRemaining),
            StackCount.CODEC.listOf().optionalFieldOf("observed", List.of())
                    .forGetter(LootRespawnState::observed)
    ).apply(instance, LootRespawnState::new));

    /**
     * The lists are copied, so a state never changes through the caller's lists; a null list or
     * element throws here. Any negative tick is stored as -1, the one spelling of "unset".
     */
    LootRespawnState {
        // Only the fingerprint is checked by name here; a null list throws in List.copyOf on the
        // next lines instead.
        Objects.requireNonNull(generationFingerprint, "generationFingerprint");
        // With the copies, one snapshot list can back both generatedRemaining and observed, as
        // generated and adoptLegacy do, without the two being tied together.
        generatedRemaining = List.copyOf(generatedRemaining);
        observed = List.copyOf(observed);
        // Only values below -1 change: -7 becomes -1, while 0 stays 0, which adoptLegacy uses as a
        // deadline that is already due.
        firstLootedActiveTick = Math.max(-1L, firstLootedActiveTick);
        respawnDeadlineActiveTick = Math.max(-1L, respawnDeadlineActiveTick);
    }

    /**
     * A fresh generation: everything inside counts as generated and nothing has been taken yet.
     * Example: a roll of 3 bread and 1 knife gives generatedRemaining [bread 3, knife 1], observed
     * the same, and no deadline.
     */
    static LootRespawnState generated(long generation, LootInventorySnapshot.Snapshot snapshot) {
        // First-looted and deadline stay -1 until observe sees a generated count fall.
        return new LootRespawnState(true, generation, -1L, -1L, snapshot.fingerprint(),
                snapshot.counts(), snapshot.counts());
    }

    /**
     * Managed state for legacy furniture that was generated before respawns were tracked. The
     * legacy contents count as generation 1; {@link #adoptLegacy} records them.
     */
    static LootRespawnState legacyManaged() {
        // With an empty remainder, observe finds nothing generated to lose and never sets a
        // deadline, so adoptLegacy must run before this state is observed.
        return new LootRespawnState(true, 1L, -1L, -1L, "", List.of(), List.of());
    }

    /**
     * Adopts the current contents as this generation's loot, so nothing already inside is lost or
     * rerolled. An empty legacy node has nothing left to extract: it gets deadline 0, so it is due
     * at once and regenerates on this access.
     */
    LootRespawnState adoptLegacy(LootInventorySnapshot.Snapshot snapshot) {
        // A non-empty legacy node gets no deadline; its timer starts only when observe sees some
        // of the adopted items taken.
        long deadline = snapshot.counts().isEmpty() ? 0L : -1L;
        // The generation is kept and any earlier first-looted tick is dropped, since the adopted
        // contents count as untouched.
        return new LootRespawnState(true, generation, -1L, deadline, snapshot.fingerprint(),
                snapshot.counts(), snapshot.counts());
    }

    /** True once the deadline is set and reached. Unmanaged state is never due. */
    boolean due(long now) {
        // The comparison is inclusive: a deadline of 217,000 is due at tick 217,000, not at
        // 216,999.
        return managed && respawnDeadlineActiveTick >= 0L && now >= respawnDeadlineActiveTick;
    }

    /**
     * Compares the contents with the generated remainder. Each generated count can only fall: it
     * becomes the smaller of itself and what is inside now, so deposits of the same item do not
     * raise it. Any fall is an extraction: it sets the first-looted tick if unset and moves the
     * deadline to now plus respawnTicks.
     *
     * <p>Example with 216,000 respawn ticks: generated [bread 3]; at tick 1,000 the node holds
     * bread 1 and an arrow the player put in. The remainder becomes [bread 1], first looted 1,000,
     * deadline 217,000. At tick 5,000 the player takes the arrow back: the remainder is unchanged,
     * so the deadline stays 217,000.
     *
     * <p>Unmanaged state is returned unchanged, and so is this very instance when nothing changed.
     */
    Observation observe(LootInventorySnapshot.Snapshot snapshot, long now, long respawnTicks) {
        // Unmanaged furniture keeps its state as it is, even its observed list, so nothing about
        // it is ever recorded.
        if (!managed) return new Observation(this);
        // Stacks of the same fingerprint add up, so bread split over two slots of 2 and 1 counts
        // as 3.
        Map<String, Integer> inside = counts(snapshot.counts());
        List<StackCount> remaining = new ArrayList<>(generatedRemaining.size());
        boolean extracted = false;
        // Only fingerprints in the generated remainder are looked at, so an item the player adds,
        // such as an arrow, can never count as extracted.
        for (StackCount generated : generatedRemaining) {
            // A fingerprint missing from the contents gives 0, which marks that item as fully
            // taken.
            int left = Math.min(generated.count(), inside.getOrDefault(generated.fingerprint(), 0));
            // A fall of a single item is enough; the size of the fall does not matter.
            if (left < generated.count()) extracted = true;
            // A fully taken item leaves the list, so an emptied node has an empty remainder.
            if (left > 0) remaining.add(new StackCount(generated.fingerprint(), left));
        }
        long first = firstLootedActiveTick;
        long deadline = respawnDeadlineActiveTick;
        if (extracted) {
            // Clamped to 0 so a negative clock cannot become -1 in the constructor and be read
            // back as unset.
            long at = Math.max(0L, now);
            // The first-looted tick is written once and kept through later extractions.
            if (first < 0L) first = at;
            // DtcTimeBridge clamps at Long.MAX_VALUE, so a deadline never wraps to an earlier time.
            deadline = DtcTimeBridge.deadline(at, Math.max(1L, respawnTicks));
        }
        // The observed list is always replaced by the current contents, player deposits included.
        LootRespawnState next = new LootRespawnState(true, generation, first, deadline,
                generationFingerprint, remaining, snapshot.counts());
        // Record equality compares every component, lists element by element, so an observation
        // that changes nothing gives back this same instance.
        return new Observation(next.equals(this) ? this : next);
    }

    /** Sums counts by fingerprint; a fingerprint listed twice is added up. */
    static Map<String, Integer> counts(List<StackCount> source) {
        Map<String, Integer> result = new HashMap<>();
        // Math::addExact makes a total past Integer.MAX_VALUE throw ArithmeticException instead of
        // wrapping to a negative count.
        for (StackCount count : source) result.merge(count.fingerprint(), count.count(), Math::addExact);
        return result;
    }

    /** The state after one observation. */
    record Observation(LootRespawnState state) {
    }

    /**
     * One distinct item with its components, by digest, and how many of it there are.
     */
    record StackCount(String fingerprint, int count) {
        /**
         * Unlike the outer codec, both fields are required here.
         */
        static final Codec<StackCount> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("fingerprint").forGetter(StackCount::fingerprint),
                Codec.INT.fieldOf("count").forGetter(StackCount::count)
        ).apply(instance, StackCount::new));

        StackCount {
            // The count is not checked, so the fingerprint is the only field that can make
            // construction fail.
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }
}
