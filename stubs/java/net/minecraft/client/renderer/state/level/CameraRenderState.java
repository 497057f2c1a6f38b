// Stand-in for the host's CameraRenderState, written from the project's calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera of the frame being drawn: its position in the world. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
