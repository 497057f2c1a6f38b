// Stand-in for the host's LevelRenderer, written from the project's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Renders the client's level each frame: its entities through their renderers; the block sections need no
 * building, as nothing is drawn. A level's sections count as rendered once a frame of that level was rendered.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private ClientLevel renderedLevel;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderLevel(float partialTick) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        minecraft.getEntityRenderDispatcher().render(level, partialTick);
        renderedLevel = level;
    }

    /** Whether every section of the current level has been rendered: a frame of it was. */
    public boolean hasRenderedAllSections() {
        return minecraft.level != null && renderedLevel == minecraft.level;
    }
}
