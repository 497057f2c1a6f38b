package com.ixnovik.prologue.client;

import java.util.ArrayDeque;

import org.jspecify.annotations.Nullable;

/**
 * The screen's text machine, kept free of every client type: one line shown
 * at a time, each holding for its own duration plus a shared quiet gap,
 * played back to back over wall-clock time. Nothing here draws.
 */
final class HudQueue<T> {
    /** Quiet after a line before the next one is shown. */
    static final long GAP_MS = 600L;

    /**
     * kind is carried through untouched. ms is how long the line holds and is always positive.
     */
    record Line<T>(T text, int kind, long ms) {
    }

    private final ArrayDeque<Line<T>> pending = new ArrayDeque<>();
    @Nullable
    private Line<T> current;
    private long shown;
    private long gap;

    void add(T text, int kind, long ms) {
        // Lines with no positive duration are dropped.
        if (ms <= 0) {
            return;
        }
        pending.addLast(new Line<>(text, kind, ms));
        // Shown at once only when nothing is on screen and no gap is pending. Otherwise advance
        // promotes it.
        if (current == null && gap <= 0) {
            promote();
        }
    }

    /**
     * Move {@code deltaMs} of wall-clock time through the queue. A frame catching
     * up after a stall plays back more than one line: every spent millisecond is
     * either watched or spent on a gap, so nothing sits backed up behind it.
     */
    void advance(long deltaMs, boolean paused) {
        if (paused || deltaMs <= 0) {
            return;
        }
        long remaining = deltaMs;
        while (remaining > 0) {
            if (current != null) {
                // For example, with ms 1000, shown 900 and delta 700: 100 finishes the line, 600
                // covers the gap, and the next line starts with shown 0.
                long left = current.ms() - shown;
                // Strictly less, so a delta exactly equal to the time left ends the line.
                if (remaining < left) {
                    shown += remaining;
                    return;
                }
                remaining -= left;
                current = null;
                gap = GAP_MS;
            }
            if (pending.isEmpty()) {
                // The gap survives an emptied queue, so the next add still waits it out.
                gap = Math.max(0, gap - remaining);
                return;
            }
            long spent = Math.min(remaining, gap);
            gap -= spent;
            remaining -= spent;
            // Part of the gap is still unspent, so the next line waits for a later frame.
            if (gap > 0) {
                return;
            }
            promote();
        }
    }

    private void promote() {
        current = pending.pollFirst();
        shown = 0;
        // pending is non-empty at every call, so current is never null here.
        gap = 0;
    }

    @Nullable
    Line<T> current() {
        return current;
    }

    boolean idle() {
        return current == null && pending.isEmpty();
    }

    void clear() {
        pending.clear();
        current = null;
        shown = 0;
        gap = 0;
    }
}
