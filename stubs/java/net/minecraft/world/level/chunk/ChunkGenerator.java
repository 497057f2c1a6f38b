// Stand-in for the host's ChunkGenerator, written from the project's calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;

/** Makes the blocks of a level's chunks, each once, when the chunk is first needed. */
public abstract class ChunkGenerator {
    protected abstract MapCodec<? extends ChunkGenerator> codec();

    /**
     * Synchronous here; the game's returns a future.
     */
    public abstract void fillFromNoise(ChunkAccess chunk);
}
