// Stand-in for the host's GuiGraphicsExtractor, written from the project's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;

/**
 * Takes one frame's GUI drawing at the GUI size, with the pose stack it is drawn under. Nothing is drawn: the
 * fills keep nothing; the texts and picture-in-picture scenes are kept as what the frame would show.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** The texts drawn this frame, in order: nothing reaches a screen, but what would be read is kept. */
    private final List<String> texts = new ArrayList<>();
    /** The picture-in-picture scenes submitted this frame, in order, kept as the texts are. */
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer: what follows is drawn over everything before. */
    public void nextStratum() {
    }

    /**
     * Keeps nothing here, where the game's graphics submit the filled rectangle to the frame's
     * render state.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public List<String> texts() {
        return texts;
    }

    /** The area drawing is clipped to, or null: nothing in the stand-in sets a clip area. */
    public ScreenRectangle peekScissorStack() {
        // Always null here, where the game returns the innermost clip area in force, or null when
        // there is none.
        return null;
    }

    /** Submits a small scene (a model) to be drawn into its own texture and shown in the GUI. */
    public void submitPictureInPictureRenderState(PictureInPictureRenderState state) {
        pictures.add(state);
    }
}
