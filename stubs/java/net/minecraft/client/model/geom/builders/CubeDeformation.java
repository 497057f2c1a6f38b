// Stand-in for the host's CubeDeformation, written from the project's calls.
package net.minecraft.client.model.geom.builders;

/** How much a model's cubes are grown past their size; here only none. */
public final class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation();

    private CubeDeformation() {
    }
}
