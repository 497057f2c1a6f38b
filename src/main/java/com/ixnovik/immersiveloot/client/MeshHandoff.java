/*
 * Carries per-part visibility flags and sampled block states from chunk-meshing worker threads to
 * the moment a section's mesh is published. A worker calls begin, records with note and
 * sampleNative into thread-local maps, and finish stores immutable snapshots under an owner
 * object; transfer can copy them to another owner. publish moves them into per-section displayed
 * maps and calls the publisher. absent, absentParts and nativeStateDisplayed read only the
 * displayed maps, so they reflect published meshes, not ones still being built. The Sodium methods
 * reach the same calls through reflection.
 */
package com.ixnovik.immersiveloot.client;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Hands the part visibility recorded by a mesh task over to the section upload that publishes it.
 * Results of a task only become displayed once they are published.
 */
public final class MeshHandoff {
    /**
     * A block position packed as a long, plus a compartment index within that block.
     */
    public record Part(long position, int compartment) {}

    /**
     * Null on threads that have not called begin, so note and native sampling are ignored there.
     */
    private static final ThreadLocal<Map<Part, Boolean>> BUILDING = new ThreadLocal<>();
    private static final ThreadLocal<Map<Long, NativeObservation>> NATIVE_BUILDING = new ThreadLocal<>();
    /**
     * Guards NATIVE_WATCHES and NATIVE_DISPLAYED together, so a watch check and the matching
     * displayed entry are seen consistently.
     */
    private static final Object NATIVE_STATE_LOCK = new Object();
    /**
     * A concurrent set because sampleNativeValues iterates it on worker threads without taking the
     * lock.
     */
    private static final Set<Long> NATIVE_WATCHES = ConcurrentHashMap.newKeySet();
    /**
     * Keyed weakly by owner, so results for an owner that becomes unreachable can disappear
     * without ever being published.
     */
    private static final Map<Object, Map<Long, NativeObservation>> NATIVE_RESULTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Section key to watched position to observed state, stored as immutable maps that are
     * replaced, never edited in place.
     */
    private static final Map<Long, Map<Long, NativeObservation>> NATIVE_DISPLAYED = new ConcurrentHashMap<>();
    private static final Map<Object, Map<Part, Boolean>> RESULTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds, per section, only the parts flagged true.
     */
    private static final Map<Long, Map<Part, Boolean>> DISPLAYED = new ConcurrentHashMap<>();
    /**
     * A no-op until onPublish installs a listener; only one listener is kept at a time.
     */
    private static BiConsumer<Long, Map<Part, Boolean>> publisher = (section, parts) -> { };

    private MeshHandoff() {
    }

    /** Sets the listener notified whenever a section is published. */
    public static void onPublish(BiConsumer<Long, Map<Part, Boolean>> published) {
        publisher = published;
    }

    /** Starts collecting this worker's part topology. */
    public static void begin() {
        // Fresh maps discard anything left over from an earlier build on this thread.
        BUILDING.set(new HashMap<>());
        NATIVE_BUILDING.set(new HashMap<>());
    }

    public static void watchNative(BlockPos origin) {
        // Only a newly added watch marks that one block dirty, so its section gets rebuilt and
        // sampled; repeat calls for the same position do nothing.
        boolean changed = watchNative(origin.asLong());
        if (!changed) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) minecraft.levelExtractor.setBlocksDirty(origin.getX(), origin.getY(),
                origin.getZ(), origin.getX(), origin.getY(), origin.getZ());
    }

    static boolean watchNative(long origin) {
        synchronized (NATIVE_STATE_LOCK) {
            return NATIVE_WATCHES.add(origin);
        }
    }

    public static void unwatchNative(BlockPos origin) {
        long displayed = origin.asLong();
        long section = SectionPos.asLong(origin);
        synchronized (NATIVE_STATE_LOCK) {
            NATIVE_WATCHES.remove(displayed);
            // Stored maps are immutable, so the position is removed by building a copy; returning
            // null when it was the last entry removes the section key.
            NATIVE_DISPLAYED.computeIfPresent(section, (sectionKey, stored) -> {
                if (!stored.containsKey(displayed)) return stored;
                if (stored.size() == 1) return null;
                Map<Long, NativeObservation> retained = new HashMap<>(stored);
                retained.remove(displayed);
                return Map.copyOf(retained);
            });
        }
    }

    public static boolean nativeStateDisplayed(BlockPos position, BlockState actual) {
        synchronized (NATIVE_STATE_LOCK) {
            Map<Long, NativeObservation> sectionObservations = NATIVE_DISPLAYED.get(SectionPos.asLong(position));
            NativeObservation displayed = sectionObservations == null ? null
                    : sectionObservations.get(position.asLong());
            // True only when the position is watched and the last published mesh sampled a state
            // equal to actual; a watch added after the section's last publish yields false until
            // the next publish.
            return NATIVE_WATCHES.contains(position.asLong()) && displayed != null && actual.equals(displayed.value());
        }
    }

    /** Records the state of every watched position inside the section being built. */
    public static void sampleNative(SectionPos section, Function<BlockPos, BlockState> state) {
        sampleNativeValues(section, position -> new NativeObservation(state.apply(position)));
    }

    static void sampleNative(SectionPos section, Object state) {
        // Every watched position in the section gets this one observation; a null state fails
        // here.
        NativeObservation observation = new NativeObservation(state);
        sampleNativeValues(section, position -> observation);
    }

    private static void sampleNativeValues(SectionPos section, Function<BlockPos, NativeObservation> state) {
        Map<Long, NativeObservation> observations = NATIVE_BUILDING.get();
        if (observations == null) return;
        // Every watch is checked against the section, so the cost grows with the number of
        // watches, not with the size of the section.
        for (long watched : NATIVE_WATCHES) {
            BlockPos position = BlockPos.of(watched);
            if (SectionPos.asLong(position) == section.asLong()) {
                observations.put(watched, state.apply(position));
            }
        }
    }

    public static void beginSodium(Object task) {
        begin();
        // With nothing watched, the reflective lookup of block data is skipped.
        if (NATIVE_WATCHES.isEmpty()) return;
        try {
            Field contextField = task.getClass().getDeclaredField("renderContext");
            contextField.setAccessible(true);
            Object context = contextField.get(task);
            SectionPos origin = (SectionPos) context.getClass().getMethod("getOrigin").invoke(context);
            for (Object section : (Object[]) context.getClass().getMethod("getSections").invoke(context)) {
                // Only the section whose position equals the render context's origin is sampled,
                // and the first match ends the search.
                if (section == null || !origin.equals(section.getClass().getMethod("getPosition").invoke(section))) continue;
                @SuppressWarnings("unchecked")
                PalettedContainerRO<BlockState> container = (PalettedContainerRO<BlockState>)
                        section.getClass().getMethod("getBlockData").invoke(section);
                // Block data is indexed by local coordinates, the low four bits of each axis,
                // since a section spans 16 blocks per axis.
                sampleNative(origin, position -> container.get(position.getX() & 15,
                        position.getY() & 15, position.getZ() & 15));
                return;
            }
        } catch (ReflectiveOperationException error) {
            // A missing field or method surfaces as an IllegalStateException rather than leaving
            // the watched states unsampled.
            throw new IllegalStateException("Sodium original-state observation contract changed", error);
        }
    }

    public static void note(long position, int compartment, boolean wholePart) {
        Map<Part, Boolean> building = BUILDING.get();
        // A later note for the same position and compartment overwrites the earlier flag.
        if (building != null) building.put(new Part(position, compartment), wholePart);
    }

    /** Stores this worker's collected results under the given owner. */
    public static void finish(Object owner) {
        Map<Part, Boolean> completed = BUILDING.get();
        // The thread-local maps are removed even when owner is null, which discards what was
        // collected.
        BUILDING.remove();
        if (owner != null && completed != null) RESULTS.put(owner, Map.copyOf(completed));
        Map<Long, NativeObservation> nativeCompleted = NATIVE_BUILDING.get();
        NATIVE_BUILDING.remove();
        if (owner != null && nativeCompleted != null) NATIVE_RESULTS.put(owner, Map.copyOf(nativeCompleted));
    }

    /** Copies the results recorded for one owner to another. */
    public static void transfer(Object previousOwner, Object successorOwner) {
        // Both owners then share the same immutable snapshot; nothing is copied when the previous
        // owner has none.
        Map<Part, Boolean> completed = RESULTS.get(previousOwner);
        if (completed != null) RESULTS.put(successorOwner, completed);
        Map<Long, NativeObservation> nativeCompleted = NATIVE_RESULTS.get(previousOwner);
        if (nativeCompleted != null) NATIVE_RESULTS.put(successorOwner, nativeCompleted);
    }

    /** Makes the owner's results the displayed state of the section and notifies the publisher. */
    public static void publish(long section, Object owner) {
        Map<Part, Boolean> completed = RESULTS.get(owner);
        Map<Part, Boolean> visible = new HashMap<>();
        // Parts flagged false are left out, so a section whose parts are all false is removed from
        // DISPLAYED, clearing what an earlier publish showed.
        if (completed != null) completed.forEach((part, wholePart) -> {
            if (wholePart) visible.put(part, true);
        });
        if (visible.isEmpty()) DISPLAYED.remove(section); else DISPLAYED.put(section, Map.copyOf(visible));
        Map<Long, NativeObservation> nativeCompleted = NATIVE_RESULTS.get(owner);
        synchronized (NATIVE_STATE_LOCK) {
            Map<Long, NativeObservation> nativeVisible = new HashMap<>();
            if (nativeCompleted != null) {
                // Positions unwatched between sampling and publishing are dropped here.
                nativeCompleted.forEach((watchPosition, state) -> {
                    if (NATIVE_WATCHES.contains(watchPosition)) nativeVisible.put(watchPosition, state);
                });
            }
            if (nativeVisible.isEmpty()) NATIVE_DISPLAYED.remove(section);
            else NATIVE_DISPLAYED.put(section, Map.copyOf(nativeVisible));
        }
        // The publisher receives the full snapshot, including parts flagged false, or an empty map
        // when the owner had no results.
        publisher.accept(section, completed == null ? Map.of() : completed);
    }

    public static void forget(long section) {
        DISPLAYED.remove(section);
        synchronized (NATIVE_STATE_LOCK) {
            NATIVE_DISPLAYED.remove(section);
        }
    }

    public static boolean absent(long position, int compartment) {
        Map<Part, Boolean> parts = DISPLAYED.get(SectionPos.asLong(BlockPos.of(position)));
        // A missing section, a missing part and a false flag all give false; DISPLAYED stores only
        // true flags anyway.
        return parts != null && Boolean.TRUE.equals(parts.get(new Part(position, compartment)));
    }

    public static Set<Part> absentParts() {
        // A new set is built on each call, so later publishes do not change a returned set.
        Set<Part> absent = new HashSet<>();
        DISPLAYED.values().forEach(parts -> parts.forEach((part, wholePart) -> {
            if (wholePart) absent.add(part);
        }));
        return absent;
    }

    static int nativeDisplayedSections() {
        synchronized (NATIVE_STATE_LOCK) {
            return NATIVE_DISPLAYED.size();
        }
    }

    static int nativeDisplayedPositions() {
        synchronized (NATIVE_STATE_LOCK) {
            return NATIVE_DISPLAYED.values().stream().mapToInt(Map::size).sum();
        }
    }

    public static void clear() {
        DISPLAYED.clear();
        RESULTS.clear();
        // Only the calling thread's in-progress maps are removed; other workers keep theirs until
        // they finish.
        BUILDING.remove();
        synchronized (NATIVE_STATE_LOCK) {
            NATIVE_DISPLAYED.clear();
            NATIVE_WATCHES.clear();
        }
        NATIVE_RESULTS.clear();
        NATIVE_BUILDING.remove();
    }

    /**
     * Finishes with the task's "info" field as owner; if that field cannot be read, the collected
     * state is discarded before failing.
     */
    public static void finishSodium(Object task) {
        // A null task discards this thread's collected state through finish.
        if (task == null) { finish(null); return; }
        try {
            // getField finds only public fields, inherited ones included.
            finish(task.getClass().getField("info").get(task));
        } catch (ReflectiveOperationException error) {
            BUILDING.remove();
            NATIVE_BUILDING.remove();
            throw new IllegalStateException("Sodium meshing contract changed", error);
        }
    }

    public static void publishSodium(Collection<?> outputs) {
        for (Object output : outputs) {
            // Outputs are recognized by the suffix of their class name; any other kind is skipped.
            if (!output.getClass().getName().endsWith(".ChunkBuildOutput")) continue;
            try {
                Object owner = output.getClass().getField("info").get(output);
                Object section = output.getClass().getField("section").get(output);
                // Outputs of disposed sections are not published.
                if (Boolean.TRUE.equals(section.getClass().getMethod("isDisposed").invoke(section))) continue;
                long sectionPos = ((SectionPos) section.getClass().getMethod("getPosition").invoke(section)).asLong();
                publish(sectionPos, owner);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Sodium upload contract changed", error);
            }
        }
    }

    /**
     * Requiring a non-null value makes a null sampled state fail at sampling time instead of at
     * publish or lookup.
     */
    private record NativeObservation(Object value) { NativeObservation { Objects.requireNonNull(value); } }
}
