// Stand-in for the host's Screen, written from the project's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A menu over the game: laid out at the GUI size, ticked, drawn each frame, clicked. */
public abstract class Screen {
    protected final Minecraft minecraft = Minecraft.getInstance();
    public int width;
    public int height;

    /** Lays the screen out at a GUI size. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void tick() {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** A click at a GUI position; true when a part of the screen took it. The screen itself has no parts. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
