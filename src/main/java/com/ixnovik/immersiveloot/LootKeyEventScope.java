/*
 * Tags the current thread with the synthetic right-click being posted so listeners can recognise
 * it by identity; run restores the previous token afterwards, so nested runs unwind correctly even
 * when the body throws.
 */
package com.ixnovik.immersiveloot;

import java.util.Objects;

/**
 * Thread-scoped identity for the LootKey synthetic right click.
 */
final class LootKeyEventScope {
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    private LootKeyEventScope() {
    }

    static boolean isCurrent(Object token) {
        return token != null && CURRENT.get() == token;
    }

    static void run(Object token, Runnable body) {
        Objects.requireNonNull(token);
        Object previous = CURRENT.get();
        CURRENT.set(token);
        try {
            body.run();
        } finally {
            if (previous == null)
                CURRENT.remove();
            else
                CURRENT.set(previous);
        }
    }
}
