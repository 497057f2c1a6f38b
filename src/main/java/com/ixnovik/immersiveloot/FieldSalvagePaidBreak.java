/*
 * Asks an optional class, found by name through reflection, whether a block break event counts as
 * a paid normal mining break. The lookup runs once, and its result is cached in the two static
 * fields. When the class or method is absent, or the call throws or returns anything but
 * Boolean.TRUE, the answer is false.
 */
package com.ixnovik.immersiveloot;

import java.lang.reflect.Method;

import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

final class FieldSalvagePaidBreak {
    private static boolean resolved;
    private static Method method;

    private FieldSalvagePaidBreak() {}

    static boolean paid(BreakBlockEvent event) {
        if (!resolved) {
            resolved = true;
            try {
                // Passing false to Class.forName loads the class without running its static
                // initialiser during the lookup.
                Class<?> api = Class.forName("de.morau.dtccore.api.BlockHpApi", false,
                        FieldSalvagePaidBreak.class.getClassLoader());
                method = api.getMethod("isPaidNormalMiningBreak", BreakBlockEvent.class);
            } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
                method = null;
            }
        }
        if (method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(null, event));
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            return false;
        }
    }
}
