// Stand-in for the host's WorldBorder, written from the project's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The edge of a world; the stand-in's border lies at the game's furthest reach. */
public class WorldBorder {
    private static final int EDGE = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) {
        // Fixed, unlike the game's movable, resizable border.
        return Math.abs(pos.getX()) < EDGE && Math.abs(pos.getZ()) < EDGE;
    }
}
