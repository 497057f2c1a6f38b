/*
 * Hooks this mod's two furniture screen types into an optional bulk-readiness API, which is found
 * by class name at run time, so that API can ask whether a screen is ready for bulk actions.
 * install first runs the geometry bridge's install, then makes at most one lookup of the API.
 * connect finds the API's static register method, and registerGuards feeds it one readiness
 * predicate per screen class.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureScreen;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.slf4j.Logger;

final class SurvivalBulkControlsBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.api.InventoryBulkReadinessApi";
    /**
     * Guarded by the class lock. It is set before the attempt, so a failed connection is never
     * retried.
     */
    private static boolean attempted;

    private SurvivalBulkControlsBridge() {
    }

    /**
     * Called on every install, but the geometry bridge keeps its own once-only flag.
     */
    static synchronized void install() {
        SurvivalLootGeometryBridge.install();
        if (attempted) return;
        attempted = true;
        try {
            connect(Class.forName(API, true, SurvivalBulkControlsBridge.class.getClassLoader()));
            LOGGER.info("Connected loot-screen readiness to optional Survival bulk controls");
        } catch (ClassNotFoundException absent) {
            LOGGER.debug("Optional Survival bulk-readiness API is absent; native loot controls remain available");
        } catch (RuntimeException | LinkageError | ReflectiveOperationException failed) {
            LOGGER.error("Cannot connect optional Survival bulk controls; unregistered loot screens remain blocked", failed);
        }
    }

    static void connect(Class<?> api) throws ReflectiveOperationException {
        // getMethod only finds a public method, and invoking it with a null receiver requires
        // register to be static.
        Method register = api.getMethod("register", String.class, Predicate.class);
        registerGuards((screen, predicate) -> {
            try {
                register.invoke(null, screen, predicate);
            } catch (ReflectiveOperationException failure) {
                // Wrapped unchecked because BiConsumer cannot throw checked exceptions; install's
                // RuntimeException catch receives it.
                throw new IllegalStateException("Cannot register loot bulk readiness for " + screen, failure);
            }
        });
    }

    /**
     * Uses instanceof, so subclasses of these screens match too; any other object, including null,
     * is reported as not ready.
     */
    static void registerGuards(BiConsumer<String, Predicate<Object>> consumer) {
        consumer.accept(FurnitureScreen.class.getName(),
                object -> object instanceof FurnitureScreen screen && screen.isBulkActionReady());
        consumer.accept(NativeFurnitureScreen.class.getName(),
                object -> object instanceof NativeFurnitureScreen screen && screen.isBulkActionReady());
    }
}
