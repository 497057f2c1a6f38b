/*
 * Guards every call into the b7_core block-HP API behind a one-time check and reflection, so this
 * mod runs whether that mod is missing or exposes a different API. install sets the shared state
 * once: ABSENT when the mod is not loaded, ACTIVE after the API shape is verified and
 * DtcCoreBlockHpLinked has registered its adapters, and FAILED on any throw. damageMilliHp and
 * resetToFullHp forward through the cached reflected methods only while ACTIVE. Any later failure
 * moves the state to FAILED for good, after which they return empty or false.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Optional DTC Core integration boundary. DTC Core classes are only linked through
 * {@code DtcCoreBlockHpLinked}, loaded reflectively once the API has been verified. An absent,
 * incompatible, or failing DTC Core interaction disables the integration and fails open.
 */
final class DtcCoreBlockHpBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * ABSENT and FAILED both make active() false; they differ only in how that state was reached
     * and what was logged.
     */
    private enum State {
        UNINITIALIZED,
        ABSENT,
        ACTIVE,
        FAILED
    }

    /**
     * Shared by all threads and guarded by the class monitor; every read and write happens inside
     * a synchronized method or block.
     */
    private static State state = State.UNINITIALIZED;
    /**
     * Reflected handles to DtcCoreBlockHpLinked's static methods; they are set together just
     * before ACTIVE and cleared together by fail.
     */
    private static Method snapshotMethod;
    private static Method resetMethod;

    private DtcCoreBlockHpBridge() {
    }

    static synchronized void install() {
        // The check runs at most once: any outcome, including FAILED, makes later calls a no-op,
        // so there is no retry.
        if (state != State.UNINITIALIZED) return;
        if (!ModList.get().isLoaded("b7_core")) {
            state = State.ABSENT;
            LOGGER.info("DTC Core is absent; damage-locked furniture uses the documented fail-open fallback");
            return;
        }
        try {
            // Resolve the complete API contract before any adapter is registered so incomplete
            // binaries are rejected up front.
            ClassLoader loader = DtcCoreBlockHpBridge.class.getClassLoader();
            // initialize=false loads each class for inspection without running its static
            // initialisers.
            Class<?> api = Class.forName("de.morau.dtccore.api.BlockHpApi", false, loader);
            Class<?> damageFlags = Class.forName("de.morau.dtccore.api.BlockHpApi$DamageFlagsAdapter", false, loader);
            Class<?> outcome = Class.forName("de.morau.dtccore.api.BlockHpApi$DestructionOutcomeAdapter", false, loader);
            Class<?> repairState = Class.forName("de.morau.dtccore.api.BlockHpApi$RepairStateAdapter", false, loader);
            api.getField("FLAG_SUPPRESS_CRACK_OVERLAY");
            // The value is read, not only looked up, because DtcCoreBlockHpLinked hard-codes 1 <<
            // 29 for this flag and must agree with the API.
            int transientHud = api.getField("FLAG_TRANSIENT_CURRENT_HP_HUD").getInt(null);
            if (transientHud != (1 << 29)) throw new NoSuchFieldException("Unexpected FLAG_TRANSIENT_CURRENT_HP_HUD value");
            api.getMethod("registerDamageFlagsAdapter", Identifier.class, damageFlags);
            api.getMethod("registerDestructionOutcomeAdapter", Identifier.class, outcome);
            api.getMethod("registerRepairStateAdapter", Identifier.class, repairState);
            api.getMethod("resetToFullHp", ServerLevel.class, BlockPos.class);

            // initialize=true is used only here, after every lookup above has succeeded, so
            // classes that reference the API are linked only once it is known to match.
            Class<?> linked = Class.forName("com.ixnovik.immersiveloot.DtcCoreBlockHpLinked", true, loader);
            Method install = linked.getDeclaredMethod("install");
            install.setAccessible(true);
            // Registers the adapters; if this throws, the catch marks the bridge FAILED and both
            // method handles stay null.
            install.invoke(null);
            snapshotMethod = linked.getDeclaredMethod("damageMilliHp", ServerLevel.class, BlockPos.class);
            snapshotMethod.setAccessible(true);
            resetMethod = linked.getDeclaredMethod("resetToFullHp", ServerLevel.class, BlockPos.class);
            resetMethod.setAccessible(true);
            state = State.ACTIVE;
            LOGGER.info("Connected damage-locked furniture to the DTC Core BlockHpApi");
        } catch (Throwable e) {
            // Catching Throwable also covers the LinkageError raised when a class links against a
            // missing or changed API member.
            fail("DTC Core BlockHpApi is incompatible; damage-locked furniture will fail open", e);
        }
    }

    static synchronized boolean active() {
        return state == State.ACTIVE;
    }

    /**
     * Returns the Core-owned absolute damage, or empty when the integration is inactive. A throw
     * disables the integration for the rest of the process.
     */
    static OptionalInt damageMilliHp(ServerLevel level, BlockPos pos) {
        // The handle is copied under the lock and invoked outside it, so a slow call into b7_core
        // does not block other threads; a concurrent fail clears only the field, not this local
        // copy.
        Method method;
        synchronized (DtcCoreBlockHpBridge.class) {
            if (state != State.ACTIVE) return OptionalInt.empty();
            method = snapshotMethod;
        }
        try {
            return (OptionalInt) method.invoke(null, level, pos);
        } catch (Throwable e) {
            // fail ignores repeat calls, so concurrent failures log a single error.
            synchronized (DtcCoreBlockHpBridge.class) {
                fail("DTC Core BlockHpApi failed while reading a damage-locked furniture snapshot; locks will fail open", e);
            }
            return OptionalInt.empty();
        }
    }

    /**
     * Resets the block to full HP through DTC Core; false when the integration is inactive or fails.
     */
    static boolean resetToFullHp(ServerLevel level, BlockPos pos) {
        Method method;
        synchronized (DtcCoreBlockHpBridge.class) {
            if (state != State.ACTIVE) return false;
            method = resetMethod;
        }
        try {
            // The reflective result is cast and unboxed; a null return would throw here and take
            // the same failure path.
            return (boolean) method.invoke(null, level, pos);
        } catch (Throwable e) {
            synchronized (DtcCoreBlockHpBridge.class) {
                fail("DTC Core BlockHpApi failed while resetting unlocked furniture; locks will fail open", e);
            }
            return false;
        }
    }

    private static void fail(String message, Throwable e) {
        if (state == State.FAILED) return;
        state = State.FAILED;
        snapshotMethod = null;
        resetMethod = null;
        // Reflective calls wrap the real error in InvocationTargetException, so logging its cause
        // shows the exception thrown inside b7_core rather than the wrapper.
        Throwable cause = e instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : e;
        LOGGER.error(message, cause);
    }
}
