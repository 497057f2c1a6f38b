package com.ixnovik.immersiveloot.client;

/**
 * Hidden while the surface is closed; once a reveal has been observed, stays revealed whenever the
 * surface is open.
 */
final class MenuVisibilityLatch {
    private boolean revealed;

    /**
     * Closing the surface never resets the latch, so once revealed it stays revealed for this
     * instance.
     */
    boolean visible(boolean openSurface, boolean synchronizedFocus) {
        if (!openSurface) return false;
        if (synchronizedFocus) revealed = true;
        return revealed;
    }
}
