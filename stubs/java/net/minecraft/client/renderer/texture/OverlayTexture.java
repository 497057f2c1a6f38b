// Stand-in for the host's OverlayTexture, written from the project's calls.
package net.minecraft.client.renderer.texture;

/** The damage-flash overlay; NO_OVERLAY draws none. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
