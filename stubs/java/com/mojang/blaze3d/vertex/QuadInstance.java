// Stand-in for the host's QuadInstance, written from the project's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * The values a baked quad is written with besides its own: a colour multiplier (ARGB), light coordinates and
 * overlay coordinates. A new instance writes untinted, fully lit, without overlay.
 */
public final class QuadInstance {
    /** Block and sky light both at 15. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private int color = -1;
    private int light = FULL_BRIGHT;
    private int overlay = OverlayTexture.NO_OVERLAY;

    public void setColor(int argb) {
        this.color = argb;
    }

    public void setLightCoords(int light) {
        this.light = light;
    }

    public void setOverlayCoords(int overlay) {
        this.overlay = overlay;
    }

    public int color() {
        return color;
    }

    public int light() {
        return light;
    }

    public int overlay() {
        return overlay;
    }
}
