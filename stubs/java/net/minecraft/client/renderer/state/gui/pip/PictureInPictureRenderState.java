// Stand-in for the host's PictureInPictureRenderState, written from the project's calls.
package net.minecraft.client.renderer.state.gui.pip;

import org.jspecify.annotations.Nullable;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Something drawn into its own texture and shown in the GUI: the box it fills (x0, y0 to x1, y1 in GUI units),
 * its scale, the scissor area it is clipped by and the part of the screen it covers.
 */
public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    @Nullable ScreenRectangle bounds();

    /** The box clipped by the scissor area: null when they do not overlap; the box itself without a scissor. */
    static @Nullable ScreenRectangle getBounds(int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissorArea) {
        ScreenRectangle box = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissorArea == null ? box : scissorArea.intersection(box);
    }
}
