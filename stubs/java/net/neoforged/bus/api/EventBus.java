// Stand-in for the host's event bus implementation, written from the project's calls.
package net.neoforged.bus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/**
 * A listener receives every posted event that is an instance of the type it was added for. Listeners
 * run by priority, in adding order within a priority; a cancelled event stops there.
 */
public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<? super Event> consumer) {
    }

    private final Map<EventPriority, List<Listener>> listeners = new EnumMap<>(EventPriority.class);

    public EventBus() {
        for (EventPriority priority : EventPriority.values()) listeners.put(priority, new CopyOnWriteArrayList<>());
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        add(priority, eventTypeOf(listener), listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(EventPriority.NORMAL, eventType, listener);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
                if (Modifier.isStatic(method.getModifiers()) != statics) {
                    throw new IllegalArgumentException(method + " is " + (statics ? "not static, but a class was registered"
                            : "static, but an object was registered: register its class"));
                }
                found.add(method);
            }
        }
        if (found.isEmpty()) throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods");
        for (Method method : found) {
            // Methods are all added at NORMAL priority here, whereas NeoForge's bus uses the
            // priority named in @SubscribeEvent.
            add(EventPriority.NORMAL, listenedType(method), invoker(method, statics ? null : target));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener listener : listeners.get(priority)) {
                // Once the event is cancelled, no later listener runs at any priority, whereas
                // NeoForge still calls listeners that ask to receive cancelled events.
                if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) return event;
                if (listener.type().isInstance(event)) listener.consumer().accept(event);
            }
        }
        return event;
    }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, Class<?> type, Consumer<?> consumer) {
        if (!Event.class.isAssignableFrom(type)) throw new IllegalArgumentException(type + " is not an event type");
        listeners.get(priority).add(new Listener(type, (Consumer<? super Event>) consumer));
    }

    /** The listener's declared parameter type, read from the lambda or method reference by typetools. */
    private static Class<?> eventTypeOf(Consumer<?> listener) {
        Class<?> type;
        try {
            type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot find the event type of listener " + listener
                    + "; give it as a Class", e);
        }
        if (type == null || type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("cannot find the event type of listener " + listener
                    + "; give it as a Class");
        }
        return type;
    }

    /** The one parameter of a @SubscribeEvent method, which must be an event type. */
    static Class<?> listenedType(Method method) {
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
            throw new IllegalArgumentException(method + " must take exactly one event parameter");
        }
        return parameters[0];
    }

    /** Calls the method with the event; what the method throws is thrown on, unwrapped. */
    static Consumer<Event> invoker(Method method, Object instance) {
        method.setAccessible(true);
        return event -> {
            try {
                method.invoke(instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
