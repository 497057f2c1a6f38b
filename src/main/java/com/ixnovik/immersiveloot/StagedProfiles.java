/*
 * Passes one prepared reload result from the thread that applies reloads to the server thread that
 * publishes it. A reload calls stage, which overwrites any earlier result. The commit calls
 * takeOnSuccess, which hands the result over once. clear discards the result without publishing
 * it.
 */
package com.ixnovik.immersiveloot;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the result of the last successful reload until the server decides to publish it. A
 * reload that fails never reaches {@link #stage}, so the value held is always a complete one.
 *
 * @param <T> the prepared result of one reload
 */
final class StagedProfiles<T> {
    /**
     * Reloads apply on a worker or the server thread, and the commit runs on the server thread, so
     * the hand-over is one atomic reference.
     */
    private final AtomicReference<T> staged = new AtomicReference<>();

    /** Replaces whatever an earlier reload staged; only the newest result is ever published. */
    void stage(T prepared) {
        // Null is rejected here, so a null from takeOnSuccess or clear always means the stage is
        // empty, never that a reload produced nothing.
        staged.set(Objects.requireNonNull(prepared, "prepared"));
    }

    /**
     * Takes the staged result and empties the stage, so each result is published at most once.
     * Null when nothing was staged since the last take.
     */
    T takeOnSuccess() {
        // getAndSet reads and empties in one atomic step. A stage racing with this take is either
        // returned now or kept for the next take, never lost or published twice.
        return staged.getAndSet(null);
    }

    /** Drops a staged result unpublished, e.g. when the server stops. */
    void clear() {
        staged.set(null);
    }
}
