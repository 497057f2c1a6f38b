// Stand-in for the host's GameRenderer, written from the project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

/** Renders the game's frames. Nothing reaches a screen; it holds the lighting that drawing code sets up. */
public class GameRenderer {
    private final Lighting lighting = new Lighting();

    public Lighting lighting() {
        return lighting;
    }
}
