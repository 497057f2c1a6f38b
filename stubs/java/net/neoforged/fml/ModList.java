// Stand-in for the host's ModList, written from the project's calls.
package net.neoforged.fml;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ids of the loaded mods, with the game's own ("minecraft", "neoforge"). There is none before the
 * loader begins to fill it; the loader adds each mod as it finds it.
 */
public final class ModList {
    private static volatile ModList instance;

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
    }

    /** Null until the loader has added the first mod. */
    public static ModList get() {
        return instance;
    }

    /** Called by the loader for every mod it loads, before any mod is constructed. */
    public static synchronized void addLoaded(String... modIds) {
        if (instance == null) instance = new ModList();
        for (String modId : modIds) instance.loaded.add(modId);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return ModLoader.mods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }
}
