// Stand-in for the host's BakedColors, written from the project's calls.
package net.neoforged.neoforge.client.model.quad;

import java.util.Arrays;

/** The ARGB colours of a quad's four corners; -1 is white, leaving the texture as it is. */
public final class BakedColors {
    private final int[] colors;

    private BakedColors(int[] colors) {
        this.colors = colors;
    }

    public static BakedColors of(int color0, int color1, int color2, int color3) {
        return new BakedColors(new int[] {color0, color1, color2, color3});
    }

    public int color(int vertex) {
        return colors[vertex];
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BakedColors colors && Arrays.equals(this.colors, colors.colors);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(colors);
    }

    @Override
    public String toString() {
        return "BakedColors" + Arrays.toString(colors);
    }
}
