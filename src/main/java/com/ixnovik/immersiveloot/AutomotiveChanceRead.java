package com.ixnovik.immersiveloot;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Reads the vehicle-service rank twice and returns it only when both reads agree and
 * the caller stays current.
 */
final class AutomotiveChanceRead {
    private static final ThreadLocal<Read> ACTIVE = new ThreadLocal<>();

    private AutomotiveChanceRead() {}

    /**
     * Returns a rank in 1..5, or 0 for any failure, mismatch, nesting or stale state.
     */
    static int rank(Supplier<WeaponLootRead.Evidence> reader, BooleanSupplier current) {
        // A nested read invalidates the outer one.
        if (ACTIVE.get() != null) {
            ACTIVE.get().invalid = true;
            return 0;
        }
        Read read = new Read();
        ACTIVE.set(read);
        try {
            // Currency is rechecked before each read and after the last one.
            if (!current.getAsBoolean() || read.invalid) return 0;
            WeaponLootRead.Evidence first = reader.get();
            // A negative revision is treated as no evidence.
            if (first == null || first.revision() < 0L) return 0;
            if (!current.getAsBoolean() || read.invalid) return 0;
            WeaponLootRead.Evidence second = reader.get();
            // Both reads must match.
            if (!first.equals(second) || read.invalid) return 0;
            if (!current.getAsBoolean() || read.invalid) return 0;
            int level = second.ranks().getOrDefault("b7_skills:vehicle_service", 0);
            // Ranks outside 1..5 count as no bonus.
            return level >= 1 && level <= 5 ? level : 0;
        } catch (LinkageError | RuntimeException ignored) {
            return 0;
        } finally {
            // Cleared in finally so that the next call on this thread is not treated as nested.
            ACTIVE.remove();
        }
    }

    private static final class Read { boolean invalid; }
}
