/*
 * Applies a flat 20% cut to fuel use and collision damage based on a skill rank read from an
 * optional external API through reflection. rank resolves three pieces once: a static snapshot
 * query, a rank getter on the snapshot and the role constant. It then fetches the player's
 * snapshot and that role's rank. A missing snapshot, a rank outside 1 to 5, the wrong thread or a
 * failed call gives 0, which reduced treats as no bonus. Any failure clears all three pieces, so
 * later queries return 0 without retrying.
 */
package com.ixnovik.vehicles.vehicle;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Reflective optional bridge to DTC Core skills.
 *
 * All target classes and the role constant are resolved once; a lookup or
 * call failure disables the bonus.
 */
public final class PracticalInsight {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The same multiplier applies to every valid rank from 1 to 5.
     */
    static final float FACTOR = 0.80F;

    private static final String API =
            "de.morau.dtccore.api.CharacterProgressionApi";
    private static final String ROLE =
            "de.morau.dtccore.api.skill.CharacterSkillRanks$Role";
    private static final String SNAPSHOT =
            "de.morau.dtccore.api.skill.CharacterSkillRanks$Snapshot";

    private static volatile boolean looked;
    private static MethodHandle snapshot;
    private static MethodHandle rank;
    private static Object role;

    private PracticalInsight() {
    }

    public static float fuel(float fresh, int rank) {
        return reduced(fresh, rank);
    }

    public static float damage(float fresh, int rank) {
        return reduced(fresh, rank);
    }

    static float reduced(float fresh, int rank) {
        // Fresh 10.0 at rank 3 gives 8.0; rank 0, rank 6, NaN or a non-positive value return fresh
        // unchanged.
        return rank < 1 || rank > 5 || !Float.isFinite(fresh) || fresh <= 0.0F
                ? fresh
                : fresh * FACTOR;
    }

    public static int rank(@Nullable Player rider) {
        if (!(rider instanceof ServerPlayer player) || player.isRemoved()) {
            return 0;
        }
        var server = player.level().getServer();
        // Only the server thread queries the skill API; anywhere else the rider counts as rank 0.
        if (server == null || !server.isSameThread()) {
            return 0;
        }
        lookup();
        // The handles are copied into locals so the null check and the call use the same values
        // even if disable runs in between.
        MethodHandle query = snapshot;
        MethodHandle level = rank;
        Object practicalInsight = role;
        if (query == null || level == null || practicalInsight == null) {
            return 0;
        }
        try {
            // invoke, unlike invokeExact, adapts argument and return types, so the Object result
            // can be checked below.
            Object value =
                    query.invoke(server, player.getUUID());
            // A non-Optional or empty result means the player has no snapshot.
            if (!(value instanceof Optional<?> optional)
                    || optional.isEmpty()) {
                return 0;
            }
            int result = (int) level.invoke(
                    optional.get(), practicalInsight);
            // An out-of-range rank becomes 0 rather than being clamped to the nearest bound.
            return result < 0 || result > 5 ? 0 : result;
        } catch (Throwable e) {
            disable(e);
            return 0;
        }
    }

    static boolean available() {
        lookup();
        return snapshot != null && rank != null && role != null;
    }

    private static void lookup() {
        if (looked) {
            return;
        }
        synchronized (PracticalInsight.class) {
            if (looked) {
                return;
            }
            try {
                Class<?> api = Class.forName(API);
                Class<?> skillRole = Class.forName(ROLE);
                Class<?> skillSnapshot = Class.forName(SNAPSHOT);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                snapshot = lookup.findStatic(
                        api,
                        "skillRanksSnapshot",
                        MethodType.methodType(
                                Optional.class,
                                MinecraftServer.class,
                                UUID.class));
                rank = lookup.findVirtual(
                        skillSnapshot,
                        "rank",
                        MethodType.methodType(int.class, skillRole));
                // Reads the static field, so the receiver is null.
                role = skillRole.getField("PRACTICAL_INSIGHT").get(null);
                LOGGER.info("DTC vehicles: Erfindergeist (DTC Core) lowers fuel use "
                        + "and collision damage");
            } catch (LinkageError | RuntimeException
                     | ReflectiveOperationException e) {
                snapshot = null;
                rank = null;
                role = null;
                LOGGER.info("DTC vehicles: DTC Core skill ranks not present, "
                        + "no Erfindergeist bonus");
            }
            // Set only after all three pieces are stored or cleared, so a reader that sees true
            // also sees their final values.
            looked = true;
        }
    }

    private static void disable(Throwable e) {
        synchronized (PracticalInsight.class) {
            snapshot = null;
            rank = null;
            role = null;
            looked = true;
        }
        LOGGER.warn("DTC vehicles: reading the Erfindergeist rank failed, the bonus "
                + "is off until restart", e);
    }
}
