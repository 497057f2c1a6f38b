/*
 * Registers, once per run and through reflection, a geometry provider for the external furniture
 * screen with an optional loot-action API. If that API class is missing, only a debug line is
 * logged.
 */
package com.ixnovik.immersiveloot.client.external;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Function;

import org.slf4j.Logger;

final class ExternalLootGeometryBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.api.LootActionGeometryApi";
    /**
     * Set before the attempt, so a failed registration is never retried.
     */
    private static boolean attempted;

    private ExternalLootGeometryBridge() { }

    static synchronized void install() {
        if (attempted) return;
        attempted = true;
        try {
            Method register = Class.forName(API, true, ExternalLootGeometryBridge.class.getClassLoader())
                    .getMethod("register", String.class, Function.class);
            // Accepts only instances whose class is exactly ExternalFurnitureScreen and returns an
            // empty array for them; null or any other class throws.
            Function<Object, int[][]> provider = screen -> {
                if (screen != null && screen.getClass() == ExternalFurnitureScreen.class)
                    return new int[0][];
                throw new IllegalArgumentException("Unexpected exact external furniture screen");
            };
            register.invoke(null, ExternalFurnitureScreen.class.getName(), provider);
        } catch (ClassNotFoundException optionalDependencyAbsent) {
            LOGGER.debug("Optional Survival loot-action geometry API is absent for external furniture");
        } catch (RuntimeException | LinkageError | ReflectiveOperationException exception) {
            LOGGER.error("Cannot register external furniture loot geometry", exception);
        }
    }
}
