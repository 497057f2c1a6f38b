// Stand-in for the host's RegisterGuiLayersEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Posted on the mod buses on the client to add layers to the in-game GUI. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");

    /** Adds a layer drawn over every layer added before it. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        Gui.registerLayer(id, layer);
        // Each registration is logged here; NeoForge's event does not log it.
        LOGGER.info("Gui layer {}", id);
    }
}
