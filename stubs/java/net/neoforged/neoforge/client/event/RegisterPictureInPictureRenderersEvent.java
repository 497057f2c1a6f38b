// Stand-in for the host's RegisterPictureInPictureRenderersEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Supplier;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on the mod buses on the client, once, to add the renderers of the mods' picture-in-picture states; the
 * renderer of each state class is made here.
 */
public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Supplier<? extends PictureInPictureRenderer<T>> factory) {
        Gui.registerPictureInPictureRenderer(stateClass, factory.get());
    }
}
