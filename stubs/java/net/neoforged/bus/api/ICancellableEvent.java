// Stand-in for the host's ICancellableEvent, written from the project's calls.
package net.neoforged.bus.api;

/**
 * An event that a listener may cancel. Once cancelled, the bus hands it to no later listener, and the
 * poster reads {@link #isCanceled()} to skip the action the event announced.
 */
public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
