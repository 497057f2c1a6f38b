/*
 * Hands a right-click-block callback to an optional Core method found by reflection, and reports
 * whether that method actually ran the callback. The lookup happens on the first dispatch only. If
 * it fails, every later dispatch returns false at once.
 */
package com.ixnovik.immersiveloot;

import java.lang.reflect.Method;

import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Optional B7 Core keyboard-intent adapter, resolved through reflection. */
final class LockpickIntentBridge {
    private static boolean resolved;
    private static java.lang.reflect.Method run;

    private LockpickIntentBridge() {}

    static boolean dispatch(PlayerInteractEvent.RightClickBlock event, Runnable callback) {
        if (!resolved) {
            resolved = true;
            try {
                Class<?> context = Class.forName("de.morau.dtccore.api.InteractionIntentContext",
                        false, LockpickIntentBridge.class.getClassLoader());
                run = context.getMethod("runKeyboardBlockOnly", PlayerInteractEvent.RightClickBlock.class, Runnable.class);
            } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
                run = null;
            }
        }
        if (run == null) return false;
        // The one-element array lets the lambda record that the callback fired. The Core method
        // may decline to call it, and then dispatch returns false.
        boolean[] ran = new boolean[1];
        try {
            run.invoke(null, event, (Runnable) () -> {
                ran[0] = true;
                callback.run();
            });
            return ran[0];
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            return false;
        }
    }
}
