/*
 * Looks up an optional skill-book API by reflection the first time any entry point is used, and
 * then calls it for loot quantity and lockpicking adjustments. The lookup runs once under a class
 * lock and fills three shared method fields. If the API is absent or does not match, those fields
 * stay null, and every call falls back to no change. Each call catches reflective and runtime
 * failures and logs them, so a faulty API never breaks loot generation or lockpicking.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

import org.slf4j.Logger;

/**
 * Reflective bridge to the optional Survival skill-book API. Read books may raise the quantity of
 * generated loot and shorten or steady lockpicking. Without the API, loot stays as rolled and both
 * lockpick reductions are 0.
 */
final class SurvivalBookBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fully qualified name looked up through this class's own class loader.
     */
    private static final String API = "com.ixnovik.survival.api.SurvivalBookApi";
    /**
     * Double-checked resolution: the methods are written before resolved is set in the finally
     * block, so a thread that sees resolved as true also sees the methods.
     */
    private static volatile boolean resolved;
    /**
     * These three methods stay null when the API is missing or does not match, and each caller
     * treats null as "no adjustment".
     */
    private static volatile Method applyLootQuantity;
    private static volatile Method lockpickTimeReduction;
    private static volatile Method lockpickBreakReduction;

    private SurvivalBookBridge() {
    }

    /**
     * Lets the API adjust the stack counts in a freshly rolled container. The seed is the one the
     * container was filled with, so the same roll gets the same adjustment. A failure is logged and
     * whatever the API already changed stays.
     */
    static void applyLootQuantity(ServerPlayer player, Container container, long seed) {
        // resolve comes first on every call. After the first lookup it costs one volatile read.
        resolve();
        // The volatile field is read once into a local, so the null check and the invoke use the
        // same value.
        Method method = applyLootQuantity;
        // The null checks run after resolve, so a null player still triggers the one-time lookup.
        if (method == null || player == null || container == null) {
            return;
        }
        try {
            // The API method is static, hence the null receiver.
            method.invoke(null, player, container, seed);
        } catch (RuntimeException | LinkageError | ReflectiveOperationException failure) {
            LOGGER.error("Survival book loot quantity failed for {}", player.getUUID(), failure);
        }
    }

    /**
     * Fraction by which read books shorten lockpicking, at least 0. LockpickRules caps it, so an
     * answer of 5.0 still leaves a finite duration.
     */
    static double lockpickTimeReduction(ServerPlayer player) {
        resolve();
        return reduction(lockpickTimeReduction, player);
    }

    /** Fraction by which read books lower the chance that a pick breaks, at least 0. */
    static double lockpickBreakReduction(ServerPlayer player) {
        resolve();
        return reduction(lockpickBreakReduction, player);
    }

    /**
     * A missing method, a failed call, or an answer that is not a finite number gives 0. Negative
     * answers are raised to 0, since the lockpick rules reject a negative reduction.
     */
    private static double reduction(Method method, ServerPlayer player) {
        if (method == null || player == null) {
            return 0.0D;
        }
        try {
            Object answer = method.invoke(null, player);
            // Any Number is accepted, such as Integer or Float. NaN or an infinity gives 0, so a
            // bad answer cannot poison the lockpick rules.
            if (!(answer instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                return 0.0D;
            }
            // Example: -0.2 becomes 0.0, and 0.35 is returned as is.
            return Math.max(0.0D, number.doubleValue());
        } catch (RuntimeException | LinkageError | ReflectiveOperationException failure) {
            LOGGER.error("Survival book lockpick reduction failed for {}", player.getUUID(), failure);
            return 0.0D;
        }
    }

    private static void resolve() {
        // This unsynchronised fast path is valid because resolved is volatile and is written only
        // after the method fields.
        if (resolved) return;
        synchronized (SurvivalBookBridge.class) {
            if (resolved) return;
            try {
                // Loaded without initialisation, so its static initialisers do not run here.
                Class<?> api = Class.forName(API, false, SurvivalBookBridge.class.getClassLoader());
                // getMethod finds only public methods whose parameter types match exactly. Any
                // mismatch throws NoSuchMethodException into the incompatible branch.
                applyLootQuantity = api.getMethod("applyLootQuantity",
                        ServerPlayer.class, Container.class, long.class);
                lockpickTimeReduction = api.getMethod("lockpickTimeReduction", ServerPlayer.class);
                lockpickBreakReduction = api.getMethod("lockpickBreakReduction", ServerPlayer.class);
                LOGGER.info("Connected loot quantity and lockpicking to optional Survival skill books");
            } catch (ClassNotFoundException absent) {
                // Absence is the normal case, so it is logged only at debug level.
                LOGGER.debug("Optional Survival skill-book API is absent; loot and lockpicking stay unchanged");
            } catch (RuntimeException | LinkageError | ReflectiveOperationException incompatible) {
                // All three are dropped together, so a half-matching API changes nothing.
                applyLootQuantity = null;
                lockpickTimeReduction = null;
                lockpickBreakReduction = null;
                LOGGER.error("Incompatible Survival skill-book API; loot and lockpicking stay unchanged",
                        incompatible);
            } finally {
                // Set in finally so a failed lookup is not retried.
                resolved = true;
            }
        }
    }
}
