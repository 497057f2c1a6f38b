// Stand-in for the host's ModLoader, written from the project's calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;

/** The loaded mods, in load order; posts mod-bus events to each of them. */
public final class ModLoader {
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {
    }

    public static void add(ModContainer container) {
        MODS.add(container);
    }

    public static List<ModContainer> mods() {
        return Collections.unmodifiableList(MODS);
    }

    public static <T extends Event> T postEvent(T event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
        return event;
    }
}
