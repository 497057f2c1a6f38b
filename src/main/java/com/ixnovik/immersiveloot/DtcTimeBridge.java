package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Optional, fail-open adapter from DTC Core's active time to furniture-loot active-time gates.
 * Falls back to Overworld game time when DTC Core is absent or its API fails.
 */
final class DtcTimeBridge {
    /** Active ticks in one in-game day. */
    static final long ACTIVE_TICKS_PER_DAY = 72_000L;
    /** Loot respawns after three active in-game days. */
    static final int RESPAWN_DAYS = 3;
    /**
     * 3 × 72,000 = 216,000 active ticks.
     */
    static final long RESPAWN_ACTIVE_TICKS = RESPAWN_DAYS * ACTIVE_TICKS_PER_DAY;

    private static final String API = "de.morau.dtccore.api.DtcTimeApi";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volatile so the unlocked first check in resolve() sees the fully resolved fields.
     */
    private static volatile boolean resolved;
    /** Null means the game-time fallback; non-null is the exact reflected Core API method. */
    private static volatile Method activeTicks;

    private DtcTimeBridge() {
    }

    /**
     * Returns the active-time reading for this world, or the Overworld game time when the Core API
     * is unavailable.
     */
    static long now(ServerLevel level) {
        resolve();
        Method method = activeTicks;
        if (method != null) {
            try {
                // A negative reading is clamped to 0 so it cannot make deadline() throw.
                return Math.max(0L, ((Number) method.invoke(null, level)).longValue());
            } catch (RuntimeException | ReflectiveOperationException e) {
                synchronized (DtcTimeBridge.class) {
                    // After one failure the Core API is dropped for the rest of the process, and
                    // game time is used from then on.
                    activeTicks = null;
                }
                LOGGER.error(
                        "DTC active-time API failed; retaining identical Overworld game-time semantics", e);
            }
        }
        // Overworld time is used whatever dimension level is, so every dimension shares one clock.
        return Math.max(0L, level.getServer().overworld().getGameTime());
    }

    /**
     * Adds a tick duration to an active-time reading while clamping at {@link Long#MAX_VALUE}, so the
     * deadline can never wrap to an earlier time.
     */
    static long deadline(long nowActiveTicks, long durationActiveTicks) {
        // The duration must be at least one tick.
        if (nowActiveTicks < 0 || durationActiveTicks < 1) {
            throw new IllegalArgumentException("Invalid active time");
        }
        // The overflow is tested by subtraction, e.g. now = Long.MAX_VALUE - 10 with 216,000 ticks
        // gives Long.MAX_VALUE.
        return Long.MAX_VALUE - nowActiveTicks < durationActiveTicks
                ? Long.MAX_VALUE
                : nowActiveTicks + durationActiveTicks;
    }

    private static void resolve() {
        if (resolved) return;
        synchronized (DtcTimeBridge.class) {
            if (resolved) return;
            try {
                if (ModList.get().isLoaded("b7_core")) {
                    activeTicks = Class.forName(API, false, DtcTimeBridge.class.getClassLoader())
                            .getMethod("activeTicks", ServerLevel.class);
                    LOGGER.info(
                            "Connected furniture loot respawn to DTC Core active time ({} ticks)",
                            RESPAWN_ACTIVE_TICKS);
                }
            } catch (LinkageError | RuntimeException | ReflectiveOperationException e) {
                LOGGER.error(
                        "Incompatible DTC Core time API; using persistent Overworld game time", e);
            } finally {
                // Set in finally so a failed lookup is not retried and callers fall back to game
                // time.
                resolved = true;
            }
        }
    }
}
