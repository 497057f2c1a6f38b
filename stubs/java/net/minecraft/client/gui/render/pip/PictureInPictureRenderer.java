// Stand-in for the host's PictureInPictureRenderer, written from the project's calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Draws one kind of picture-in-picture state (a small scene inside the GUI, such as a 3D model) into a texture
 * the GUI then shows. The GUI draws nothing, so no texture is ever rendered; a renderer is registered for its
 * state class ({@link #getRenderStateClass()}) so that the GUI knows how the states it is given would be drawn.
 */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    /** The state class this renderer draws. */
    public abstract Class<T> getRenderStateClass();

    /** The name of the texture it draws into. */
    protected abstract String getTextureLabel();

    /** How far down the texture, in pixels, the drawing's origin is put. */
    protected abstract float getTranslateY(int height, int guiScale);

    /** Draws the state into the texture under the given pose. */
    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);
}
