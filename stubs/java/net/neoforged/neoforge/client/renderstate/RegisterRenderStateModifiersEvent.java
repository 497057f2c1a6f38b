// Stand-in for the host's RegisterRenderStateModifiersEvent, written from the project's calls.
package net.neoforged.neoforge.client.renderstate;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.neoforged.bus.api.Event;

/** Posted on the mod buses on the client to register render-state modifiers. */
public class RegisterRenderStateModifiersEvent extends Event {
    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        EntityRenderDispatcher.registerAvatarModifier(modifier);
    }
}
