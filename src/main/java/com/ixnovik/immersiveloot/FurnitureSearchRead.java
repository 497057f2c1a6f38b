/*
 * Returns a supplied value only when two back-to-back reads are non-null and equal and a validity
 * check passes before, between and after them; otherwise, or on any runtime exception, it returns
 * null.
 */
package com.ixnovik.immersiveloot;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Composes the observable skill read with the same invocation's authoritative state. */
final class FurnitureSearchRead {
    private FurnitureSearchRead() {
    }

    static <T> T capture(Supplier<T> source, BooleanSupplier validAfter) {
        // A nested capture on the same thread poisons the outer one, so both return null.
        final Read entered = ACTIVE.get();
        if (entered != null) {
            entered.invalid = true;
            return null;
        }
        final Read read = new Read();
        ACTIVE.set(read);
        try {
            if (!validAfter.getAsBoolean() || read.invalid) return null;
            final T left = source.get();
            if (left == null || !validAfter.getAsBoolean() || read.invalid) return null;
            final T right = source.get();
            if (right == null || !left.equals(right) || read.invalid) return null;
            return validAfter.getAsBoolean() && !read.invalid ? right : null;
        } catch (RuntimeException ex) {
            return null;
        } finally {
            // Removal in finally lets later captures on this thread start fresh.
            ACTIVE.remove();
        }
    }

    private static final ThreadLocal<Read> ACTIVE = new ThreadLocal<>();

    private static final class Read {
        boolean invalid;
    }
}
