// Stand-in for the host's LevelChunk, written from the project's calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level: what its generator made there, seen together with the level's later changes. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinY(), level.getHeight());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The 16-block-high sections from the bottom up. */
    public LevelChunkSection[] getSections() {
        // A fresh array of fresh sections per call; the game returns the chunk's stored sections.
        LevelChunkSection[] sections = new LevelChunkSection[getHeight() / 16];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, getSectionYFromSectionIndex(i));
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (getMinY() >> 4) + index;
    }

    /** The block as its level has it now. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return pos.getX() >> 4 == getPos().x() && pos.getZ() >> 4 == getPos().z() ? level.getBlockEntity(pos) : null;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return level.blockEntitiesIn(getPos());
    }

    /** The states a section may hold: its level's ground there, what was generated, and what was set since. */
    Set<BlockState> statesIn(int sectionY) {
        Set<BlockState> states = new LinkedHashSet<>(level.groundStates(sectionY << 4, (sectionY << 4) + 16));
        for (BlockState state : generatedStates(sectionY)) states.add(state);
        states.addAll(level.placedStatesIn(getPos(), sectionY));
        return states;
    }

    BlockState blockAt(int x, int y, int z) {
        return level.getBlockState(new BlockPos(getPos().getMinBlockX() + x, y, getPos().getMinBlockZ() + z));
    }

    private List<BlockState> generatedStates(int sectionY) {
        return generatedIn(sectionY << 4, (sectionY << 4) + 16);
    }

    static BlockState air() {
        return Blocks.AIR.defaultBlockState();
    }
}
