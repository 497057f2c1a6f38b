/*
 * Takes a consistent reading of a player's skill evidence for loot rolls. It calls the supplied
 * reader twice, and between and after the reads it checks that the caller is still current. A
 * thread-local marker lets any nested capture on the same thread spoil the outer one. Every
 * failure, disagreement or stale state falls back to the fixed BASE evidence, so callers never
 * receive null or a half-read snapshot.
 */
package com.ixnovik.immersiveloot;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Reads the skill evidence twice and returns it only when both reads agree and the caller stays
 * current; anything else gives {@link #BASE}.
 */
final class WeaponLootRead {
    /**
     * Revision -1 sets BASE apart from real snapshots, whose revision must be non-negative. Its
     * empty rank map gives every role its default, so no bonus applies.
     */
    static final Evidence BASE = new Evidence(-1L, Map.of());
    /**
     * Holds the read in progress on this thread only. Captures on other threads never see or spoil
     * one another.
     */
    private static final ThreadLocal<Read> ACTIVE = new ThreadLocal<>();

    private WeaponLootRead() {}

    /**
     * Returns the agreed evidence, or BASE for any failure, mismatch, nesting or stale state. Never
     * null.
     */
    static Evidence capture(Supplier<Evidence> reader, BooleanSupplier current) {
        // A nested read invalidates the outer one.
        if (ACTIVE.get() != null) {
            // The outer read sees invalid at its next check and returns BASE, so neither the inner
            // nor the outer capture yields evidence.
            ACTIVE.get().invalid = true;
            return BASE;
        }
        Read read = new Read();
        ACTIVE.set(read);
        try {
            // Currency is rechecked before each read and after the last one.
            if (!current.getAsBoolean() || read.invalid) return BASE;
            Evidence first = reader.get();
            // A null read (a snapshot that failed its checks) is treated as no evidence.
            if (first == null) return BASE;
            if (!current.getAsBoolean() || read.invalid) return BASE;
            Evidence second = reader.get();
            // Both reads must match, revision and every rank.
            if (!first.equals(second) || read.invalid) return BASE;
            if (!current.getAsBoolean() || read.invalid) return BASE;
            return second;
        } catch (LinkageError | RuntimeException ignored) {
            return BASE;
        } finally {
            // Cleared in finally so that the next call on this thread is not treated as nested.
            ACTIVE.remove();
        }
    }

    /** One skill snapshot: its owner revision and the rank of each role id. */
    record Evidence(long revision, Map<String, Integer> ranks) {
        /**
         * The map is copied, so the evidence cannot change later through the caller's map; a null
         * map, key or rank throws here.
         */
        Evidence {
            // Map.copyOf returns an unmodifiable map, so ranks cannot be changed through the
            // record either.
            ranks = Map.copyOf(ranks);
        }
    }

    /**
     * Set only by a nested capture on the same thread, and checked after each step of the outer
     * capture.
     */
    private static final class Read { boolean invalid; }
}
