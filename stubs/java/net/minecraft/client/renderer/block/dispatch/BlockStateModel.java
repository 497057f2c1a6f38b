// Stand-in for the host's BlockStateModel, written from the project's calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of a block state: the parts it is drawn with, picked with a random source. */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> result);

    /** The parts for a block in a level, as a section mesh is built; by default the same as without the level. */
    default void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
            List<BlockStateModelPart> result) {
        collectParts(random, result);
    }

    Material.Baked particleMaterial();

    /** The flags of the materials of every part it may give; see {@link BlockStateModelPart#materialFlags()}. */
    int materialFlags();
}
