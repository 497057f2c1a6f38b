// Stand-in for the host's Overlay, written from the project's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something drawn over the screen and the game, such as the resource loading screen; it takes the input while shown. */
public abstract class Overlay {
    public void tick() {
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
