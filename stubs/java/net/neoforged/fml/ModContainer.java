// Stand-in for the host's ModContainer, written from the project's calls.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * One loaded mod: its id, the properties its descriptor declares, its own event bus and the configs it
 * registered.
 */
public final class ModContainer {
    private final String modId;
    private final Map<String, Object> modProperties;
    private final IEventBus eventBus = new EventBus();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    /** A mod whose descriptor declares no properties. */
    public ModContainer(String modId) {
        this(modId, Map.of());
    }

    /** {@code modProperties}: the mod's "modproperties" table of the descriptor. */
    public ModContainer(String modId, Map<String, Object> modProperties) {
        this.modId = modId;
        this.modProperties = Collections.unmodifiableMap(new LinkedHashMap<>(modProperties));
    }

    public String getModId() {
        return modId;
    }

    /**
     * Only the descriptor's mod properties come back here, whereas the host's IModInfo also gives
     * the mod's id, version and display name.
     */
    public IModInfo getModInfo() {
        return () -> modProperties;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Keeps the config; the loader loads it from its file when that type's configs load. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
