/*
 * Runs one candidate build as a fixed sequence: validity check, first evidence read, rank gate,
 * roll, result build, then a second evidence read. The result is returned only if both evidence
 * reads are equal and stillValid holds after every step. A Frame stored in a ThreadLocal lets any
 * re-entrant call on the same thread flag the outer run, and each check of frame.invalid then
 * rejects it. Any LinkageError or RuntimeException yields null.
 */
package com.ixnovik.immersiveloot;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** Runs one guarded read per thread; a nested call invalidates the outer one. */
final class PracticalPublicationRead {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private PracticalPublicationRead() {}

    static <T> T prepare(
            Supplier<WeaponLootRead.Evidence> evidenceSupplier,
            BooleanSupplier stillValid,
            IntSupplier rollSupplier,
            Supplier<T> resultSupplier
    ) {
        var active = ACTIVE.get();
        if (active != null) {
            active.invalid = true;
            return null;
        }

        var frame = new Frame();
        ACTIVE.set(frame);
        try {
            // The flag is checked again after each supplier call, because a supplier may itself
            // re-enter prepare on this thread.
            if (!stillValid.getAsBoolean() || frame.invalid) return null;

            WeaponLootRead.Evidence first = evidenceSupplier.get();
            // The evidence must have a non-negative revision and exactly 62 ranks, and validity is
            // re-checked after the read.
            if (frame.invalid || first == null || first.revision() < 0
                    || first.ranks().size() != 62 || !stillValid.getAsBoolean()
                    || frame.invalid) return null;

            // A missing role defaults to rank 0, which fails the 2..5 range.
            int rank = first.ranks().getOrDefault(PracticalPublicationRules.ROLE, 0);
            if (rank < 2 || rank > 5) return null;

            // A rank of 3 with a roll of 24 wins, while a roll of 25 loses, so 25 of the 100
            // possible rolls win.
            int roll = rollSupplier.getAsInt();
            if (frame.invalid || !PracticalPublicationRules.wins(rank, roll) || !stillValid.getAsBoolean()
                    || frame.invalid) return null;

            T result = resultSupplier.get();
            if (result == null || frame.invalid || !stillValid.getAsBoolean() || frame.invalid) return null;

            // If the evidence changed while the result was being built, the two reads differ and
            // the result is discarded.
            WeaponLootRead.Evidence second = evidenceSupplier.get();
            return first.equals(second) && !frame.invalid && stillValid.getAsBoolean() && !frame.invalid
                    ? result
                    : null;
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        } finally {
            // Runs on every exit path, including early returns and exceptions, so the next
            // top-level call starts without a frame.
            ACTIVE.remove();
        }
    }

    private static final class Frame {
        boolean invalid;
    }
}
