// Stand-in for the host's SectionCompiler, written from the project's calls.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the mesh of a section: for every block that is not air, the parts its state's model gives for that
 * block in the level (seeded by the state's position seed). Faces are not culled against neighbours.
 */
public final class SectionCompiler {
    private final ModelManager modelManager;

    public SectionCompiler(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public SectionMesh compile(SectionPos section, BlockAndTintGetter level) {
        Map<Long, List<BlockStateModelPart>> parts = new HashMap<>();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos(section.minBlockX() + x, section.minBlockY() + y,
                            section.minBlockZ() + z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    List<BlockStateModelPart> collected = new ArrayList<>();
                    modelManager.getBlockModel(state).collectParts(level, pos, state,
                            RandomSource.create(state.getSeed(pos)), collected);
                    if (!collected.isEmpty()) parts.put(pos.asLong(), List.copyOf(collected));
                }
            }
        }
        return new SectionMesh(parts);
    }
}
