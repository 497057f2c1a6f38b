// Stand-in for the host's LightCoordsUtil, written from the project's calls.
package net.minecraft.util;

/** Block and sky light (0..15 each) packed into the one int a renderer takes. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
