// Stand-in for the host's ClientLevel, written from the project's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** The client's copy of the level (the dimension) it plays in, filled by what the server sends. */
public class ClientLevel extends Level implements BlockAndTintGetter {
    /**
     * The stand-in lights nothing itself: no block gives light, and the sky's full light reaches down to the
     * highest block of a column.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Block light is always 0 here; the game's ClientLevel reads both light layers from its
        // light engine.
        return layer == LightLayer.SKY && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())
                ? 15 : 0;
    }

    private final ClientChunkCache chunkSource = new ClientChunkCache();

    /**
     * The client's copy of a level: its chunks come out as the server's do, from the same generator, which
     * stands in for the chunk data the server would send; every other block comes from the server.
     */
    public ClientLevel(ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(true, dimension, generator);
    }

    /** A changed block marks its section for meshing again. */
    @Override
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState, int flags,
            int recursionLeft) {
        super.markAndNotifyBlock(pos, chunk, oldState, newState, flags, recursionLeft);
        Minecraft.getInstance().levelExtractor.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(),
                pos.getZ());
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
    }

    public void removeEntity(int id) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.discard();
    }

    public void tick() {
        tickEntities();
    }
}
