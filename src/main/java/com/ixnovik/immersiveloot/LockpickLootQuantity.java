/*
 * Decides the lockpick count while guarding against the rank or identity suppliers re-entering
 * count on the same thread. A nested call marks the outer attempt invalid and returns its input
 * unchanged, so the outer call also falls back to the generated count.
 */
package com.ixnovik.immersiveloot;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** Reentrancy-isolated quantity rule for lockpick loot generation. */
final class LockpickLootQuantity {
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private LockpickLootQuantity() {}

    static int count(int generated, java.util.function.IntSupplier rank,
                     java.util.function.BooleanSupplier identity) {
        Attempt outer = ACTIVE.get();
        if (outer != null) {
            outer.invalid = true;
            return generated;
        }
        Attempt attempt = new Attempt();
        ACTIVE.set(attempt);
        try {
            // Only a single generated item qualifies. Ranks other than 2 or 3 leave it at 1, and
            // any runtime exception keeps the generated count.
            if (generated != 1 || !identity.getAsBoolean()) return generated;
            int value = rank.getAsInt();
            if (attempt.invalid || !identity.getAsBoolean()) return generated;
            return value == 2 ? 2 : value == 3 ? 3 : generated;
        } catch (RuntimeException ignored) {
            return generated;
        } finally {
            // Removed in finally so that the next call on this thread starts without an active
            // attempt.
            ACTIVE.remove();
        }
    }

    private static final class Attempt {
        boolean invalid;
    }
}
