// Stand-in for the host's ChunkAccess, written from the project's calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/** A 16 by 16 column of blocks as generated; what it does not hold is air. */
public abstract class ChunkAccess extends AttachmentHolder {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxY() {
        return minY + height - 1;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** What generation wrote at the position, or null where it wrote nothing. */
    public BlockState generatedState(BlockPos pos) {
        return blocks.get(pos);
    }

    /** What generation wrote, by position. */
    public Map<BlockPos, BlockState> generatedBlocks() {
        return Map.copyOf(blocks);
    }

    /** The generated states between two heights. */
    protected List<BlockState> generatedIn(int fromY, int toY) {
        return blocks.entrySet().stream().filter(entry -> entry.getKey().getY() >= fromY && entry.getKey().getY() < toY)
                .map(Map.Entry::getValue).distinct().toList();
    }

    public BlockState setBlockState(BlockPos at, BlockState state) {
        return setBlockState(at, state, 3);
    }

    /**
     * Sets a block of this chunk and gives the one it replaced; positions outside it or outside the height range
     * are ignored (null).
     */
    public BlockState setBlockState(BlockPos at, BlockState state, int flags) {
        // The game's chunks take x and z modulo 16, so an outside position lands in the chunk
        // instead of being dropped; the flags are ignored here.
        if (at.getX() >> 4 != pos.x() || at.getZ() >> 4 != pos.z() || at.getY() < minY || at.getY() >= minY + height) return null;
        BlockState previous = getBlockState(at);
        if (state.isAir()) blocks.remove(at);
        else blocks.put(at.immutable(), state);
        return previous;
    }
}
