// Stand-in for the host's WorldGenRegion, written from the project's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The chunks around one being generated, as world generation sees them. */
public class WorldGenRegion {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    /** The chunk at the chunk position: the one being generated, or the level's. */
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return center.getPos().x() == chunkX && center.getPos().z() == chunkZ ? center : level.getChunk(chunkX, chunkZ);
    }

    /** World generation's write of a block: it goes straight into the chunk that holds the position. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // This stub always writes the block and returns true; Minecraft's region first checks that
        // the position is within its writable area and returns false otherwise.
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        chunk.setBlockState(pos, state, flags);
        return true;
    }
}
