// Stand-in for the host's EntityModel, written from the project's calls.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A model posed from a render state each frame. */
public abstract class EntityModel<S extends EntityRenderState> {
    public abstract void setupAnim(S state);
}
