/*
 * Tracks whether a loading frame is already being drawn so that it is not entered again, and folds
 * the loading-screen conditions into a single yes-or-no decision.
 */
package com.ixnovik.prologue.client;

/** Prevents reentrant loading frames. */
public final class VrLoadingFrameGuard {
    private boolean running;

    public boolean running() { return running; }

    /**
     * A caller that gets true must call exit afterwards, or every later tryEnter returns false.
     */
    public boolean tryEnter() {
        if (running) return false;
        running = true;
        return true;
    }

    public void exit() { running = false; }

    /**
     * Allows a frame only when every flag is true except frameRunning, which must be false.
     */
    public static boolean allows(boolean worldCreation, boolean pumpingInput, boolean onLoadingScreen,
                                 boolean noOverlay, boolean noPlayer, boolean noLevel,
                                 boolean noConnection, boolean refreshRequested, boolean frameRunning) {
        return worldCreation && pumpingInput && onLoadingScreen && noOverlay && noPlayer && noLevel
                && noConnection && refreshRequested && !frameRunning;
    }
}
