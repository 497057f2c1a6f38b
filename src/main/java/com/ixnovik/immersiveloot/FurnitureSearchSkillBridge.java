/*
 * Reads the player's search-method rank from an optional skill API through reflection, falling
 * back to rank 0 when the API is absent or has no data for the player. capture wraps the read in
 * FurnitureSearchRead and adds checks that the player stayed in the same level and the game time
 * stayed on the same tick. The API lookup is resolved once and cached in static fields, with a
 * failed lookup cached as null.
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

/** Reflective, thread-free read of the target B7 rank contract when the skill mod exists. */
final class FurnitureSearchSkillBridge {
    private FurnitureSearchSkillBridge() {
    }

    static Evidence capture(ServerPlayer player, BooleanSupplier validAfter) {
        final ServerLevel level = player.level();
        final long observedTick = level.getGameTime();
        // once runs twice, and the reads only match if both return equal Evidence records.
        return FurnitureSearchRead.capture(() -> once(player),
                () -> validAfter.getAsBoolean() && player.level() == level && level.getGameTime() == observedTick);
    }

    private static Evidence once(ServerPlayer player) {
        final Access access = resolve();
        // Without the API the base evidence has rank 0, which durationTicks turns into a full
        // 20-tick search.
        if (access == null) return Evidence.BASE;
        try {
            final Object maybe = access.snapshot.invoke(null, player.level().getServer(), player.getUUID());
            // A non-Optional result fails the read, while an empty Optional falls back to base
            // evidence.
            if (!(maybe instanceof Optional<?> optional)) return null;
            if (optional.isEmpty()) return Evidence.BASE;
            final Object snapshot = optional.orElseThrow();
            // Exact class equality rejects subclasses of the snapshot type.
            if (snapshot.getClass() != access.snapshotType) return null;
            // Only catalog b7_skills:field_paths_v1 at version 1 is accepted.
            if (!"b7_skills:field_paths_v1".equals(access.catalog.invoke(snapshot))
                    || !Integer.valueOf(1).equals(access.version.invoke(snapshot))) return null;
            final Object revisionValue = access.revision.invoke(snapshot);
            final Object ranksValue = access.ranks.invoke(snapshot);
            // A non-negative revision and exactly 62 rank entries are required.
            if (!(revisionValue instanceof Long revision) || revision < 0L || !(ranksValue instanceof Map<?, ?> map)
                    || map.size() != 62) return null;
            final Map<String, Integer> ranks = new HashMap<>();
            // Each role needs an Integer rank within its own baseline and maximum, and a duplicate
            // role id returns null.
            for (Object role : access.roles) {
                final Object rankValue = map.get(role);
                if (!(rankValue instanceof Integer rank)) return null;
                final int baseline = (Integer) access.baseline.invoke(role);
                final int maxRank = (Integer) access.maximum.invoke(role);
                final String id = (String) access.id.invoke(role);
                if (rank < baseline || rank > maxRank) return null;
                if (ranks.put(id, rank) != null) return null;
            }
            // Example: 62 distinct ids including b7_skills:search_method with rank 3 yield
            // Evidence(revision, 3, copy of the ranks).
            if (ranks.size() != 62 || !ranks.containsKey(FurnitureSearchSkillBridge.METHOD)) return null;
            final int rank = ranks.get(FurnitureSearchSkillBridge.METHOD);
            // Ranks outside 0..5 would make durationTicks throw, so they are rejected here.
            if (rank < 0 || rank > 5) return null;
            return new Evidence(revision, rank, Map.copyOf(ranks));
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ex) {
            return null;
        }
    }

    private static Access resolve() {
        if (resolved) return access;
        // resolved is set before the lookups, so a failed lookup is never retried.
        resolved = true;
        try {
            final ClassLoader loader = FurnitureSearchSkillBridge.class.getClassLoader();
            // Classes are loaded without being initialized.
            final Class<?> root = Class.forName("de.morau.dtccore.api.CharacterProgressionApi", false, loader);
            final Class<?> snapshotType = Class.forName("de.morau.dtccore.api.skill.CharacterSkillRanks$Snapshot", false, loader);
            final Class<?> roleType = Class.forName("de.morau.dtccore.api.skill.CharacterSkillRanks$Role", false, loader);
            final Object[] roles = roleType.getEnumConstants();
            // The role enum must have exactly 62 constants and the snapshot type must be a record.
            if (roles == null || roles.length != 62 || !snapshotType.isRecord()) return null;
            access = new Access(
                    root.getMethod("skillRanksSnapshot", MinecraftServer.class, UUID.class),
                    snapshotType,
                    snapshotType.getMethod("catalogId"),
                    snapshotType.getMethod("catalogVersion"),
                    snapshotType.getMethod("ownerRevision"),
                    snapshotType.getMethod("ranks"),
                    roles,
                    roleType.getMethod("id"),
                    roleType.getMethod("baselineRank"),
                    roleType.getMethod("maxRank"));
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ex) {
            access = null;
        }
        return access;
    }

    record Evidence(long revision, int rank, Map<String, Integer> ranks) {
        /**
         * Revision -1 keeps base evidence apart from any accepted snapshot, whose revision is at
         * least 0.
         */
        static final Evidence BASE = new Evidence(-1L, 0, Map.of());
    }

    private record Access(Method snapshot, Class<?> snapshotType, Method catalog, Method version,
                          Method revision, Method ranks, Object[] roles, Method id,
                          Method baseline, Method maximum) {
    }

    private static final String PREFIX = "de.morau.dtccore.api.skill.CharacterSkillRanks";
    private static final String CATALOG = "b7_skills:field_paths_v1";
    private static final String METHOD = "b7_skills:search_method";
    private static boolean resolved;
    private static Access access;
}
