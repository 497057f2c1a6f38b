package com.ixnovik.immersiveloot.adapter.refurbished.client;

final class NativeClosingGate {
    static final long VISIBLE_NANOS = 300_000_000L;
    private static final long MAX_FRAME_GAP = 250_000_000L;

    private boolean confirmed;
    private long first = -1L, last = -1L;

    void confirm() { confirmed = true; }

    boolean confirmed() { return confirmed; }

    // True once the closed state has been displayed continuously for VISIBLE_NANOS; a gap restarts the window.
    boolean frame(boolean displayed, long nanos) {
        if (!confirmed) return false;
        if (!displayed) {
            first = last = -1L;
            return false;
        }
        // A frame more than 250 ms after the previous one restarts the window, so the closed state
        // must show continuously for 300 ms.
        if (first < 0L || nanos - last > MAX_FRAME_GAP) first = nanos;
        last = nanos;
        return nanos - first >= VISIBLE_NANOS;
    }
}
