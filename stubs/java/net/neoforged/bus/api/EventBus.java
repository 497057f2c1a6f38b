// Stand-in for the host's event bus implementation, written from the project's calls.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A listener receives every posted event that is an instance of the type it was added for. */
public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<? super Event> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, (Consumer<? super Event>) (Consumer<?>) listener));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) listener.consumer().accept(event);
        }
        return event;
    }
}
