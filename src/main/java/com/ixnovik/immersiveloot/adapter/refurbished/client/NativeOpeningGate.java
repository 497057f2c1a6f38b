/*
 * Decides when an opening has been shown long enough to present content. Own-mechanism furniture
 * passes its visibility flag straight through, and blocks without a native transition pass at
 * once. Other furniture needs 300 ms of continuously confirmed frames, after which the gate stays
 * open until an unconfirmed frame resets it.
 */
package com.ixnovik.immersiveloot.adapter.refurbished.client;

final class NativeOpeningGate {
    static final long VISIBLE_NANOS = 300_000_000L;
    private static final long MAX_FRAME_GAP_NANOS = 250_000_000L;

    private long firstConfirmedFrame;
    private long lastConfirmedFrame;
    private boolean started;
    private boolean complete;

    boolean frame(boolean ownMechanism, boolean ownVisible, boolean originalPublished,
                  long nowNanos, int nativeOpenState) {
        return ownMechanism ? ownVisible : frame(originalPublished, nowNanos, nativeOpenState);
    }

    boolean frame(boolean confirmed, long nowNanos, int nativeOpenState) {
        return nativeOpenState < 0 || frame(confirmed, nowNanos);
    }

    boolean frame(boolean confirmed, long nowNanos) {
        if (!confirmed) {
            started = false;
            complete = false;
            return false;
        }
        if (complete) return true;
        // A gap of more than 250 ms between confirmed frames restarts the clock; for example,
        // confirmations at 0, 100 and 400 ms restart timing at 400.
        if (!started || nowNanos - lastConfirmedFrame > MAX_FRAME_GAP_NANOS) {
            firstConfirmedFrame = nowNanos;
            started = true;
        }
        lastConfirmedFrame = nowNanos;
        if (nowNanos - firstConfirmedFrame < VISIBLE_NANOS) return false;
        complete = true;
        return true;
    }
}
