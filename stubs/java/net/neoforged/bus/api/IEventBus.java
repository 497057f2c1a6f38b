// Stand-in for the host's IEventBus, written from the project's calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

/**
 * Delivers posted events to the listeners of their type (or of a supertype): by priority, then in the
 * order the listeners were added. A cancelled event goes to no later listener.
 */
public interface IEventBus {
    /** The event type is the listener's declared parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Adds the {@link SubscribeEvent} methods of a class (its static ones) or of an object (its
     * instance ones) as listeners.
     */
    void register(Object target);

    <T extends Event> T post(T event);
}
