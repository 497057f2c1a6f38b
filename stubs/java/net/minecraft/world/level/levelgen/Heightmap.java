// Stand-in for the host's Heightmap, written from the project's calls.
package net.minecraft.world.level.levelgen;

/** The kinds of column heights a level answers. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks count: the stand-in knows those that stop movement or hold a fluid. */
    public enum Types {
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
