/*
 * Registers a predicate, at most once, with an optional bulk-readiness API that is looked up by
 * reflection. Through that predicate the API can ask whether an object is an
 * ExternalFurnitureScreen whose bulk action is ready.
 */
package com.ixnovik.immersiveloot.client.external;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import org.slf4j.Logger;

final class ExternalBulkControlsBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.api.InventoryBulkReadinessApi";
    private static boolean attempted;

    private ExternalBulkControlsBridge() {}

    static synchronized void install() {
        ExternalLootGeometryBridge.install();
        // The geometry bridge install above runs on every call, and only the reflective
        // registration is guarded. The flag is set before the attempt, so a failed attempt is
        // never retried.
        if (attempted) return;
        attempted = true;
        try {
            Method method = Class.forName(API, true, ExternalBulkControlsBridge.class.getClassLoader())
                    .getMethod("register", String.class, Predicate.class);
            Predicate<Object> bridgeReady = candidate -> candidate instanceof ExternalFurnitureScreen screen
                    && screen.isBulkActionReady();
            // The first argument is the screen's class name, and null is the receiver because the
            // looked-up method is called as static.
            method.invoke(null, ExternalFurnitureScreen.class.getName(), bridgeReady);
        } catch (ClassNotFoundException ignored) {
            LOGGER.debug("Optional Survival bulk-readiness API is absent for external furniture");
        } catch (RuntimeException | LinkageError | ReflectiveOperationException failure) {
            LOGGER.error("Cannot register external furniture bulk readiness", failure);
        }
    }
}
