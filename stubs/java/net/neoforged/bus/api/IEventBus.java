// Stand-in for the host's IEventBus, written from the project's calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** Delivers posted events to the listeners of their type, in the order the listeners were added. */
public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> T post(T event);
}
