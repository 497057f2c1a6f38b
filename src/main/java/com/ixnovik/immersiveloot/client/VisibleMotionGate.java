package com.ixnovik.immersiveloot.client;

/** Latches once frames have been seen continuously for the hold time. */
final class VisibleMotionGate {
    /**
     * Gaps over 250 ms restart the hold.
     */
    private static final long MAX_FRAME_GAP = 250_000_000L;
    private final long hold;
    private long first = -1L;
    private long last = -1L;
    private boolean witnessed;

    VisibleMotionGate(long holdNanos) {
        hold = holdNanos;
    }

    void frame(long nowNanos) {
        // Latched: once ready, stays ready for this object's life.
        if (witnessed) return;
        // Restart the hold whenever frames stop arriving for longer than the allowed gap.
        if (first < 0L || nowNanos - last > MAX_FRAME_GAP) first = nowNanos;
        last = nowNanos;
        // Example: with a 1 s hold and frames every 100 ms from 0, ready at 1.0 s.
        if (nowNanos - first >= hold) witnessed = true;
    }

    boolean ready() {
        return witnessed;
    }
}
