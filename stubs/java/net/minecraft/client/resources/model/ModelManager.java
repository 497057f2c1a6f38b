// Stand-in for the host's ModelManager, written from the project's calls.
package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.BakedStandaloneModels;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

/**
 * The client's baked models, made anew on every resource reload: the model of every block state and the
 * standalone models mods register.
 */
public class ModelManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModelManager");

    private Map<BlockState, BlockStateModel> blockStateModels = Map.of();
    private BakedStandaloneModels standaloneModels = new BakedStandaloneModels(Map.of());
    private BlockStateModel missingModel;

    /**
     * Reloads: posts {@link ModelEvent.RegisterStandalone} on the mod buses, loads what the registered models
     * depend on, bakes the blockstates of every registered block and the standalone models, posts
     * {@link ModelEvent.ModifyBakingResult} (whose listeners may replace block-state models) and keeps the result.
     */
    public void onResourceManagerReload(ResourceManager resources) {
        // Runs in one call on the calling thread, unlike the game's model manager, which reloads
        // as a staged listener on background executors.
        ModelBakery bakery = new ModelBakery(resources);
        Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> standalone = new LinkedHashMap<>();
        ModLoader.postEvent(new ModelEvent.RegisterStandalone(standalone));
        standalone.values().forEach(bakery::resolveDependencies);
        Map<BlockState, BlockStateModel> blockStates = bakery.bakeBlockStateModels();
        ModelBakery.BakingResult result = new ModelBakery.BakingResult(blockStates,
                new BakedStandaloneModels(bakery.bakeStandalone(standalone)));
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(result));
        blockStateModels = Map.copyOf(result.blockStateModels());
        standaloneModels = result.standaloneModels();
        missingModel = bakery.missingModel();
        LOGGER.info("Baked {} block state models and {} of {} standalone models", blockStateModels.size(),
                standaloneModels.size(), standalone.size());
    }

    /** The model of the state; the missing model for a state the last reload did not cover. */
    public BlockStateModel getBlockModel(BlockState state) {
        BlockStateModel model = blockStateModels.get(state);
        if (model != null) return model;
        if (missingModel == null) missingModel = new ModelBakery(null).missingModel();
        return missingModel;
    }

    public <T> @Nullable T getStandaloneModel(StandaloneModelKey<T> key) {
        return standaloneModels.get(key);
    }
}
