package com.ixnovik.immersiveloot.client;

/** Proves that a semantic pose remained on screen without requiring every sampled frame to be unique. */
final class VisiblePoseGate {
    private final long hold;
    private long first = -1L;
    private long last = -1L;

    VisiblePoseGate(long holdNanos) {
        hold = holdNanos;
    }

    void frame(long nowNanos) {
        if (first < 0L || nowNanos - last > 250_000_000L) first = nowNanos;
        last = nowNanos;
    }

    /**
     * Not latched: also needs a frame within 250 ms of now, so it turns false once frames stop.
     */
    boolean ready(long nowNanos) {
        return first >= 0L && nowNanos - first >= hold && nowNanos - last <= 250_000_000L;
    }
}
