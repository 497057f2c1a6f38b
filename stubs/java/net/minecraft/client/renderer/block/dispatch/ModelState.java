// Stand-in for the host's ModelState, written from the project's calls.
package net.minecraft.client.renderer.block.dispatch;

import org.joml.Matrix4fc;

/** How a model is placed when baked. */
public interface ModelState {
    /** The transform of model positions, in blocks: a rotation about the block's centre. */
    Matrix4fc transformation();

    /** Whether textures stay aligned to the world when the model is rotated. */
    boolean uvLock();
}
