// Stand-in for the host's ModContainer, written from the project's calls.
package net.neoforged.fml;

import net.neoforged.bus.api.EventBus;
import net.neoforged.bus.api.IEventBus;

/** One loaded mod: its id and its own event bus. */
public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus = new EventBus();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
