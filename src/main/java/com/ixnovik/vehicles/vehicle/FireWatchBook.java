/*
 * Lets an optional external API lower the driver's own collision damage, reaching it through
 * reflection so the mod still runs when it is absent. selfDamage passes the damage through
 * unchanged for non-server or removed players, invalid damage and calls off the server thread.
 * Otherwise it resolves the method handle once and keeps the returned value only when it lies
 * between zero and the original damage. An error during lookup or a call nulls the handle, so the
 * damage passes through unchanged from then on.
 */
package com.ixnovik.vehicles.vehicle;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Reflective optional dependency on the DTC Survival special-book API.
 * It is resolved once; a lookup or call failure disables the bridge and
 * leaves the damage unchanged.
 */
public final class FireWatchBook {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API =
            "com.ixnovik.survival.api.SpecialBookEffectApi";

    /**
     * Flag for the double-checked lookup; it is set only after the handle has been assigned inside
     * the lock.
     */
    private static volatile boolean looked;
    private static MethodHandle selfDamage;

    private FireWatchBook() {
    }

    public static float selfDamage(@Nullable Player player, float damage) {
        if (!(player instanceof ServerPlayer server) || server.isRemoved()
                || !Float.isFinite(damage) || damage <= 0.0F) {
            return damage;
        }
        var loaded = server.level().getServer();
        // When no server is reachable, or the call is off the server thread, the bridge is
        // skipped.
        if (loaded == null || !loaded.isSameThread()) {
            return damage;
        }
        lookup();
        MethodHandle handle = selfDamage;
        if (handle == null) {
            return damage;
        }
        try {
            // invokeExact requires the argument and return types to match the looked-up signature
            // exactly, which is why both values are cast to double.
            return accepted(damage, (double) handle.invokeExact(server, (double) damage));
        } catch (Throwable e) {
            disable(e);
            return damage;
        }
    }

    /** Zero is a valid perfect self-rundown; only invalid or increasing values are rejected. */
    static float accepted(float authoritative, double modified) {
        // With an authoritative 4.0, a result of 2.5 or 0 is kept, while 5.0, -1 or NaN all fall
        // back to 4.0.
        return Double.isFinite(modified) && modified >= 0.0D && modified <= authoritative
                ? (float) modified
                : authoritative;
    }

    static boolean available() {
        lookup();
        return selfDamage != null;
    }

    private static void lookup() {
        if (looked) {
            return;
        }
        synchronized (FireWatchBook.class) {
            if (looked) {
                return;
            }
            try {
                Class<?> api = Class.forName(API);
                selfDamage = MethodHandles.publicLookup().findStatic(
                        api,
                        "vehicleSelfDamage",
                        MethodType.methodType(
                                double.class, ServerPlayer.class, double.class));
                LOGGER.info("DTC vehicles: Brandwache 7 (DTC Survival) lowers the "
                        + "driver's own collision damage");
            } catch (LinkageError | RuntimeException
                     | ReflectiveOperationException e) {
                selfDamage = null;
                LOGGER.info("DTC vehicles: DTC Survival book bridge not present, "
                        + "no Brandwache 7 bonus");
            }
            looked = true;
        }
    }

    private static void disable(Throwable e) {
        synchronized (FireWatchBook.class) {
            selfDamage = null;
            // looked stays true so lookup never retries, and the handle stays null until restart.
            looked = true;
        }
        LOGGER.warn("DTC vehicles: the Brandwache 7 bridge failed, the bonus is off "
                + "until restart", e);
    }
}
