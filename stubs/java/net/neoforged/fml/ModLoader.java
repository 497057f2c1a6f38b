// Stand-in for the host's ModLoader, written from the project's calls.
package net.neoforged.fml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The loaded mods, in load order; posts mod-bus events to each of them, adds the listeners of
 * {@link EventBusSubscriber} classes and loads the mods' configs.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("Loader");
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {
    }

    /** Adds a loaded mod; its id joins the {@link ModList}. */
    public static void add(ModContainer container) {
        ModList.addLoaded(container.getModId());
        MODS.add(container);
    }

    public static List<ModContainer> mods() {
        return Collections.unmodifiableList(MODS);
    }

    /**
     * This stub takes any event, not only mod-bus events as the host does, and posts it on every
     * mod's bus in load order.
     */
    public static <T extends Event> T postEvent(T event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
        return event;
    }

    /**
     * Adds the static {@code @SubscribeEvent} methods of an {@link EventBusSubscriber} class when the class
     * is for this side: a method for a mod-bus event ({@link IModBusEvent}) on the bus of the annotation's
     * mod, any other on the game bus. The class is loaded without being initialised. Returns whether it
     * was for this side.
     */
    public static boolean registerSubscriber(String className, Dist dist) {
        Class<?> type;
        try {
            type = Class.forName(className, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no subscriber class " + className, e);
        }
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null) throw new IllegalArgumentException(className + " is not an @EventBusSubscriber");
        if (!Arrays.asList(subscriber.value()).contains(dist)) return false;
        // An empty modid matches no mod, so this stub throws, whereas the host then uses the mod
        // of the file the class sits in.
        ModContainer mod = MODS.stream().filter(m -> m.getModId().equals(subscriber.modid())).findFirst()
                .orElseThrow(() -> new IllegalStateException(className + " names mod \"" + subscriber.modid()
                        + "\", which is not loaded"));
        int added = 0;
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(method + ": @EventBusSubscriber methods must be static");
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException(method + " must take exactly one event parameter");
            }
            IEventBus bus = IModBusEvent.class.isAssignableFrom(parameters[0]) ? mod.getEventBus() : NeoForge.EVENT_BUS;
            addMethod(bus, parameters[0].asSubclass(Event.class), method);
            added++;
        }
        LOGGER.info("Subscriber {} of {}: {} listener(s)", className, mod.getModId(), added);
        return true;
    }

    private static <T extends Event> void addMethod(IEventBus bus, Class<T> eventType, Method method) {
        method.setAccessible(true);
        Consumer<T> listener = event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        bus.addListener(eventType, listener);
    }

    /** The registered configs of a type, in mod order. */
    public static List<ModConfig> configs(ModConfig.Type type) {
        List<ModConfig> found = new ArrayList<>();
        for (ModContainer mod : MODS) {
            for (ModConfig config : mod.getConfigs()) if (config.getType() == type) found.add(config);
        }
        return found;
    }

    /**
     * Loads every config of the type from its file in the folder (for SYNCED: the world's
     * "serverconfig" folder); a missing file or entry is written with its default.
     */
    public static void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : configs(type)) {
            Path file = folder.resolve(config.getFileName());
            config.getSpec().load(file);
            LOGGER.info("Loaded config {}", file);
        }
    }
}
