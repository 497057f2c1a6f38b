// Stand-in for the host's ChunkEvent, written from the project's calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Posted on the game bus about a chunk of a level. */
public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** The chunk has been loaded (read from the save or generated) and joined its level. */
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk, Level level) {
            super(chunk, level);
        }
    }
}
