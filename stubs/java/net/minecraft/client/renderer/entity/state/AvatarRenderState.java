// Stand-in for the host's AvatarRenderState, written from the project's calls.
package net.minecraft.client.renderer.entity.state;

/** The frame's view of a player figure. */
public class AvatarRenderState extends HumanoidRenderState {
}
