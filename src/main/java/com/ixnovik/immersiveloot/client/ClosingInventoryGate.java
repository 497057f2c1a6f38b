/*
 * Tracks closing animations by anchor, profile and compartment and decides when they have finished
 * showing. begin records a start time and a duration, and started fills in a start of 0 with the
 * first real time. Once the duration has passed, frame feeds reference frames into a
 * VisiblePoseGate built with 200 ms; ready and blocks then ask that gate.
 */
package com.ixnovik.immersiveloot.client;

import java.util.HashMap;
import java.util.Map;

final class ClosingInventoryGate {
    private static final class Closing {
        final VisiblePoseGate visible = new VisiblePoseGate(200_000_000L);
        /**
         * 0 means the start is not known yet; started fills it in and frame ignores the entry
         * until then.
         */
        long began;
        final long duration;
        Closing(long began, long duration) { this.began = began; this.duration = duration; }
    }
    private record Part(long anchor, String profile, int compartment) {}

    private final Map<Part, Closing> closing = new HashMap<>();

    void begin(long anchor, String profile, int compartment, long began, long duration) {
        closing.put(new Part(anchor, profile, compartment), new Closing(began, duration));
    }

    void started(long anchor, String profile, int compartment, long now) {
        Closing close = closing.get(new Part(anchor, profile, compartment));
        if (close != null && close.began == 0) close.began = now;
    }

    void frame(long anchor, String profile, int compartment, long now, boolean reference) {
        Closing close = closing.get(new Part(anchor, profile, compartment));
        // With began at 1.0 s and a duration of 0.5 s, only reference frames from 1.5 s on reach
        // the gate.
        if (close != null && reference && close.began != 0 && now - close.began >= close.duration) {
            close.visible.frame(now);
        }
    }

    boolean ready(long anchor, String profile, int compartment, long now) {
        Closing close = closing.get(new Part(anchor, profile, compartment));
        return close != null && close.visible.ready(now);
    }

    boolean blocks(long anchor, String profile, int compartment, long now) {
        // Ignores the compartment, so any unfinished closing at the same anchor and profile blocks
        // every compartment there.
        return closing.entrySet().stream().anyMatch(entry -> entry.getKey().anchor == anchor
                && entry.getKey().profile.equals(profile) && !entry.getValue().visible.ready(now));
    }

    void cancel(long anchor, String profile, int compartment) {
        closing.remove(new Part(anchor, profile, compartment));
    }

    void clear() { closing.clear(); }
}
