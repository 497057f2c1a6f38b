// Stand-in for the host's ClientChunkCache, written from the project's calls.
package net.minecraft.client.multiplayer;

/**
 * The chunks the client keeps: those within the view distance of its view centre, the chunk of its player.
 * The stand-in's ground is the same on both sides, so a chunk in range has its blocks.
 */
public class ClientChunkCache {
    /** The game's default view distance, in chunks each way. */
    private static final int VIEW_DISTANCE = 12;

    private int centerX;
    private int centerZ;

    public void updateViewCenter(int chunkX, int chunkZ) {
        centerX = chunkX;
        centerZ = chunkZ;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // Range alone decides here; the game's cache reports only the chunks it has actually
        // received.
        return Math.abs(chunkX - centerX) <= VIEW_DISTANCE && Math.abs(chunkZ - centerZ) <= VIEW_DISTANCE;
    }
}
