// Stand-in for the host's LevelChunkSection, written from the project's calls.
package net.minecraft.world.level.chunk;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** One 16-block cube of a chunk; it knows which block states it may hold. */
public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;
    private Set<BlockState> states;

    LevelChunkSection(LevelChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    private Set<BlockState> states() {
        // Gathered once, so later block changes are not seen; the game's section updates with each
        // set.
        if (states == null) states = chunk.statesIn(sectionY);
        return states;
    }

    public boolean hasOnlyAir() {
        return states().stream().allMatch(BlockState::isAir);
    }

    /** Whether any state the section may hold matches. */
    public boolean maybeHas(Predicate<BlockState> test) {
        return states().stream().anyMatch(test);
    }

    /** The block at x, y, z within the section (each 0 to 15). */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.blockAt(x, (sectionY << 4) + y, z);
    }
}
