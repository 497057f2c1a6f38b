package com.ixnovik.prologue.client;

/** Prevents reentrant loading frames. */
public final class VrLoadingFrameGuard {
    private boolean running;

    public boolean running() { return running; }

    /**
     * Returns false while a frame is running. Call exit() only after this returned true.
     */
    public boolean tryEnter() {
        if (running) return false;
        running = true;
        return true;
    }

    public void exit() { running = false; }

    /**
     * Allows a frame only when every condition holds and no frame is already running.
     */
    public static boolean allows(boolean sessionPlanned, boolean handoffActive, boolean switching,
                                 boolean monitoring, boolean recovering, boolean pending,
                                 boolean suspended, boolean refreshRequested, boolean frameRunning) {
        return sessionPlanned && handoffActive && switching && monitoring && recovering && pending
                && suspended && refreshRequested && !frameRunning;
    }
}
