// Stand-in for the host's CameraRenderState, written from the project's calls.
package net.minecraft.client.renderer.state.level;

/** The camera of the frame being drawn. */
public class CameraRenderState {
}
