package com.ixnovik.immersiveloot;

/** Pure server-tick cadence for the logical safe-search interaction. */
final class FurnitureSearchPhase {
    enum State { WAIT, READY, CLOSED }

    private final long started;
    private final int duration;
    private long observed;
    private State state = State.WAIT;

    FurnitureSearchPhase(long startedAt, int skillDuration) {
        // The start tick must be non-negative and the duration 1..20 ticks.
        // FurnitureSearchRules.durationTicks yields 5..20, so it always fits.
        if (startedAt < 0 || skillDuration < 1 || skillDuration > 20) {
            throw new IllegalArgumentException("search time");
        }
        started = observed = startedAt;
        duration = skillDuration;
    }

    /** Observes one server tick. Non-monotonic time is treated as a scheduler violation. */
    State advance(long serverTime) {
        if (state == State.CLOSED) return state;
        // If time ever runs backwards, the phase closes for good and every later call returns
        // CLOSED.
        if (serverTime < observed) {
            close();
            return state;
        }
        observed = serverTime;
        if (serverTime - started >= duration) state = State.READY;
        return state;
    }

    int percent() {
        // Elapsed time is capped at the duration, so the result never exceeds 100. Example:
        // duration 8 and elapsed 3 gives 300 / 8 = 37.
        return (int) Math.min(100, Math.min(duration, observed - started) * 100 / duration);
    }

    /** Commits the completion once; only a ready phase can be claimed. */
    boolean claim() {
        // Only a READY phase can be claimed. Claiming closes it, so a second claim returns false.
        if (state != State.READY) return false;
        close();
        return true;
    }

    void close() {
        state = State.CLOSED;
    }
}
