/*
 * Reads a player's skill ranks from an optional external API by reflection alone, and returns them
 * as Evidence only when two consecutive reads in the same tick agree. capture guards against
 * reentry with a thread-local Read, checks a validity supplier before and after each read, and
 * compares the two results. once resolves the reflective Access, fetches the snapshot, and
 * validates its class, catalog id, version and revision and every role's rank before building an
 * immutable rank map. resolve runs its lookup at most once and keeps the result, null included, in
 * static fields.
 */
package com.ixnovik.immersiveloot;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads the salvage ranks from Block 7 Core's skill snapshot through
 * reflection.  The snapshot's type, catalog, version and complete role map are
 * validated before any rank is used; the callers pick the role they need
 * ({@code b7_skills:field_foresight} for salvage).  A missing API or an empty
 * snapshot yields the base ranks; any inconsistent, changing or reentrant read
 * yields {@code null}.
 */
final class CarefulStrippingSkillBridge {
    private static final String PREFIX = "de.morau.dtccore.api.skill.CharacterSkillRanks";
    private static final String CATALOG = "b7_skills:field_paths_v1";
    /**
     * Holds the Read of the capture running on the current thread, so that a capture reached from
     * inside a reflective call is detected.
     */
    private static final ThreadLocal<Read> ACTIVE = new ThreadLocal<>();
    private static boolean resolved;
    /**
     * The cached reflective handles, or null when the API is absent or failed validation; read
     * only after resolved is true.
     */
    private static Access access;

    private CarefulStrippingSkillBridge() {}

    /**
     * Returns null when the validity supplier fails, when either read is null or the two differ,
     * or when a nested capture ran; returns BASE when the API is absent or the snapshot is empty.
     * Evidence is a record, so the equality check compares the revision and the rank map by value.
     */
    static Evidence capture(ServerPlayer player, BooleanSupplier validity) {
        Read reentered = ACTIVE.get();
        // A nested capture on this thread poisons the outer read, so both return null.
        if (reentered != null) {
            reentered.poisoned = true;
            return null;
        }
        Read read = new Read();
        ACTIVE.set(read);
        ServerLevel level = player.level();
        long tick = level.getGameTime();
        // Stays true only while the player remains in the same level in the same game tick, so
        // both reads come from one tick.
        BooleanSupplier persistent = () -> player.level() == level
                && level.getGameTime() == tick && validity.getAsBoolean();
        try {
            if (!persistent.getAsBoolean()) return null;
            // Read twice; unless both reads give equal evidence (revision and rank map), the
            // result is null.
            Evidence first = once(player);
            if (read.poisoned || !persistent.getAsBoolean()) return null;
            Evidence again = once(player);
            if (read.poisoned || !persistent.getAsBoolean()) return null;
            return first != null && first.equals(again) ? first : null;
        } finally {
            // Cleared in finally so that an exception or early return never leaves a stale Read
            // behind; a stale Read would make the next capture on this thread look reentrant and
            // return null.
            ACTIVE.remove();
        }
    }

    private static Evidence once(ServerPlayer player) {
        Access resolved = resolve();
        // Without the API, every read yields BASE, in which every rank is 0.
        if (resolved == null) return Evidence.BASE;
        try {
            // A static invocation that passes the server and the player's UUID; any return that is
            // not an Optional rejects the read.
            Object value = resolved.snapshot.invoke(null, player.level().getServer(), player.getUUID());
            if (!(value instanceof Optional<?> optional)) return null;
            if (optional.isEmpty()) return Evidence.BASE;
            Object snapshot = optional.orElseThrow();
            // The exact snapshot class is required; a subclass is rejected.
            if (snapshot.getClass() != resolved.snapshotType
                    || !CATALOG.equals(resolved.catalog.invoke(snapshot))
                    || !Integer.valueOf(1).equals(resolved.version.invoke(snapshot))) return null;
            Object revision = resolved.revision.invoke(snapshot);
            Object rankValues = resolved.ranks.invoke(snapshot);
            // The raw map must have exactly as many entries as there are role constants; together
            // with the distinct-id check below, this rules out extra or missing keys.
            if (!(revision instanceof Long ownerRevision) || ownerRevision < 0L
                    || !(rankValues instanceof Map<?, ?> raw) || raw.size() != 62) return null;
            HashMap<String, Integer> ranks = new HashMap<>();
            for (Object roleObject : resolved.roles) {
                if (!(raw.get(roleObject) instanceof Integer rank)) return null;
                // A null or non-Integer return from baseline or maximum, or a non-String id,
                // throws, and the catch below turns that into null.
                int baseline = (Integer) resolved.baseline.invoke(roleObject);
                int max = (Integer) resolved.maximum.invoke(roleObject);
                String id = (String) resolved.id.invoke(roleObject);
                // Each role needs an Integer rank within its baseline..max and a unique id; a
                // repeated id rejects the snapshot.
                if (rank < baseline || rank > max || ranks.put(id, rank) != null) return null;
            }
            // All 62 roles must land under distinct ids.
            return ranks.size() == 62 ? new Evidence(ownerRevision, Map.copyOf(ranks)) : null;
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Access resolve() {
        // Resolved once; a failure is kept as null, so later reads yield BASE.
        if (resolved) return access;
        resolved = true;
        try {
            ClassLoader loader = CarefulStrippingSkillBridge.class.getClassLoader();
            // Classes are loaded with initialize false, so resolution does not run the API's
            // static initialisers; the role enum must have exactly 62 constants and the snapshot
            // type must be a record.
            Class<?> service = Class.forName(
                    "de.morau.dtccore.api.CharacterProgressionApi", false, loader);
            Class<?> type = Class.forName(PREFIX + "$Snapshot", false, loader);
            Class<?> roleType = Class.forName(PREFIX + "$Role", false, loader);
            Object[] roles = roleType.getEnumConstants();
            if (roles == null || roles.length != 62 || !type.isRecord()) return null;
            access = new Access(
                    service.getMethod("skillRanksSnapshot", MinecraftServer.class, UUID.class), type,
                    type.getMethod("catalogId"), type.getMethod("catalogVersion"),
                    type.getMethod("ownerRevision"), type.getMethod("ranks"), roles,
                    roleType.getMethod("id"), roleType.getMethod("baselineRank"),
                    roleType.getMethod("maxRank"));
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            access = null;
        }
        return access;
    }

    private record Access(Method snapshot, Class<?> snapshotType, Method catalog,
            Method version, Method revision, Method ranks, Object[] roles,
            Method id, Method baseline, Method maximum) {}

    record Evidence(long revision, Map<String, Integer> ranks) {
        /**
         * Revision -1 sets BASE apart from real snapshots, whose revision must be non-negative.
         */
        static final Evidence BASE = new Evidence(-1L, Map.of());
    }

    private static final class Read {
        boolean poisoned;
    }
}
