// Stand-in for the host's ServerChunkCache, written from the project's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The chunks of a server level. A ticket loads the chunks around its position at once; the stand-in never
 * unloads a chunk, so removing a ticket changes nothing.
 */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * The ticket type is ignored here, while in the game it sets how long the ticket lasts.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) level.getChunk(x, z);
        }
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunkIfLoaded(chunkX, chunkZ);
    }
}
