// Stand-in for the host's LivingEntityRenderState, written from the project's calls.
package net.minecraft.client.renderer.entity.state;

/** The frame's view of a living entity. */
public class LivingEntityRenderState extends EntityRenderState {
    public boolean isPassenger;
}
