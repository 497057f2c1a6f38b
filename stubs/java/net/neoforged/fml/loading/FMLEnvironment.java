// Stand-in for the host's FMLEnvironment, written from the project's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The physical side the game was started as; the loader sets it before any mod is constructed. */
public final class FMLEnvironment {
    private static volatile Dist dist;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        Dist side = dist;
        if (side == null) throw new IllegalStateException("the side is not known yet: the loader sets it at start");
        return side;
    }

    /** Called once by the loader at start. */
    public static void setDist(Dist side) {
        dist = side;
    }
}
