// Stand-in for the host's Event, written from the project's calls.
package net.neoforged.bus.api;

/** Base of everything posted on an event bus. */
public abstract class Event {
    /** Set through {@link ICancellableEvent}; only events that implement it can be cancelled. */
    boolean canceled;
}
