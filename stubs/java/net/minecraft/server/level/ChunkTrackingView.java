// Stand-in for the host's ChunkTrackingView, written from the project's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player's client has. */
@FunctionalInterface
public interface ChunkTrackingView {
    boolean contains(ChunkPos chunk);
}
