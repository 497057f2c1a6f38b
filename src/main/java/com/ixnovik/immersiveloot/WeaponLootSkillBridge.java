/*
 * Reads a player's skill ranks from an optional skill API by reflection, so the mod runs whether
 * or not that API is present. resolve looks up the API's classes and methods once and caches them
 * in an Access record. once then calls the snapshot method and checks the result's shape before
 * copying the ranks into Evidence. A missing API or an empty result yields WeaponLootRead.BASE,
 * while any unexpected shape, value or exception yields null.
 */
package com.ixnovik.immersiveloot;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class WeaponLootSkillBridge {
    private WeaponLootSkillBridge() {}
    /**
     * Binary name of the rank holder; the nested Snapshot and Role types are found by appending
     * "$" and their simple names.
     */
    private static final String PREFIX = "de.morau.dtccore.api.skill.CharacterSkillRanks";
    private static final String CATALOG = "b7_skills:field_paths_v1";
    /**
     * Set before the lookup starts, so a failed lookup is cached and never retried.
     */
    private static boolean resolved;
    private static Access access;
    static WeaponLootRead.Evidence once(ServerPlayer player) {
        // This local shadows the static flag and holds the cached Access.
        var resolved = resolve();
        if (resolved == null) return WeaponLootRead.BASE;
        try {
            var result = resolved.snapshot.invoke(
                    null, player.level().getServer(), player.getUUID());
            if (!(result instanceof Optional<?> optional)) return null;
            if (optional.isEmpty()) return WeaponLootRead.BASE;
            var snapshot = optional.orElseThrow();
            // The snapshot must be exactly the looked-up record class, with catalog id CATALOG and
            // version 1; any other snapshot is rejected.
            if (snapshot.getClass() != resolved.snapshotType ||
                    !CATALOG.equals(resolved.catalog.invoke(snapshot)) ||
                    !Integer.valueOf(1).equals(resolved.version.invoke(snapshot)))
                return null;
            var revision = resolved.revision.invoke(snapshot);
            var rawRanks = resolved.ranks.invoke(snapshot);
            if (!(revision instanceof Long value) || value < 0L ||
                    !(rawRanks instanceof Map<?, ?> map) || map.size() != 62) return null;
            var ranks = new HashMap<String, Integer>();
            for (var role : resolved.roles) {
                if (!(map.get(role) instanceof Integer rank)) return null;
                // The int casts unbox the reflective result; a null or non-Integer value throws
                // and ends up as null in the catch below.
                var baseline = (int) resolved.baseline.invoke(role);
                var maximum = (int) resolved.maximum.invoke(role);
                var id = (String) resolved.id.invoke(role);
                // A non-null put result means two roles share an id, which would drop a rank, so
                // the read fails instead.
                if (rank < baseline || rank > maximum || ranks.put(id, rank) != null) return null;
            }
            // Map.copyOf keeps an unmodifiable copy of the ranks just checked.
            return ranks.size() == 62 ? new WeaponLootRead.Evidence(value, Map.copyOf(ranks)) : null;
        } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
            return null;
        }
    }
    // Looks up the optional skill API once; stays null when it is absent or does not match.
    private static Access resolve() {
        if (resolved) return access;
        resolved = true;
        try {
            var loader = WeaponLootSkillBridge.class.getClassLoader();
            // initialize is false, so these lookups do not run the API's static initializers.
            var progression = Class.forName(
                    "de.morau.dtccore.api.CharacterProgressionApi", false, loader);
            var snapshotType = Class.forName(
                    PREFIX + "$Snapshot", false, loader);
            var roleType = Class.forName(
                    PREFIX + "$Role", false, loader);
            var constants = roleType.getEnumConstants();
            if (constants == null || constants.length != 62 || !snapshotType.isRecord()) return null;
            access = new Access(
                    progression.getMethod("skillRanksSnapshot", MinecraftServer.class, UUID.class),
                    snapshotType, snapshotType.getMethod("catalogId"),
                    snapshotType.getMethod("catalogVersion"), snapshotType.getMethod("ownerRevision"),
                    snapshotType.getMethod("ranks"), constants, roleType.getMethod("id"),
                    roleType.getMethod("baselineRank"), roleType.getMethod("maxRank"));
        } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
            access = null;
        }
        return access;
    }
    /**
     * Reflected handles for the resolved API: the static snapshot method, the snapshot record type
     * and its accessors, and the role constants with their per-role accessors.
     */
    private record Access(Method snapshot, Class<?> snapshotType, Method catalog, Method version,
            Method revision, Method ranks, Object[] roles, Method id, Method baseline,
            Method maximum) {}
}
