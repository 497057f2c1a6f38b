// Stand-in for the host's ModelBakery, written from the project's calls.
package net.minecraft.client.resources.model;

import com.google.gson.JsonParser;
import com.mojang.math.Quadrant;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.renderer.block.dispatch.BlockModelDefinition;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.resources.model.cuboid.CuboidModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.standalone.BakedStandaloneModels;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

/**
 * Loads and bakes the client's models from the resources: model files ({@code <ns>:models/<path>.json}, each
 * read once, with their parents) and the blockstates files of every registered block
 * ({@code <ns>:blockstates/<path>.json}). What cannot be read is the missing model (a full cube with the missing
 * texture), with a warning.
 */
public final class ModelBakery {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModelBakery");
    static final Identifier MISSING_MODEL = Identifier.withDefaultNamespace("builtin/missing");
    private static final String MISSING_JSON = "{\"textures\":{\"missingno\":\"minecraft:missingno\","
            + "\"particle\":\"minecraft:missingno\"},\"elements\":[{\"from\":[0,0,0],\"to\":[16,16,16],\"faces\":{"
            + "\"down\":{\"texture\":\"#missingno\",\"cullface\":\"down\"},"
            + "\"up\":{\"texture\":\"#missingno\",\"cullface\":\"up\"},"
            + "\"north\":{\"texture\":\"#missingno\",\"cullface\":\"north\"},"
            + "\"south\":{\"texture\":\"#missingno\",\"cullface\":\"south\"},"
            + "\"west\":{\"texture\":\"#missingno\",\"cullface\":\"west\"},"
            + "\"east\":{\"texture\":\"#missingno\",\"cullface\":\"east\"}}}]}";
    private static final CuboidModel MISSING = CuboidModel.GSON.fromJson(JsonParser.parseString(MISSING_JSON),
            CuboidModel.class);

    private final ResourceManager resources;
    private final Map<Identifier, CuboidModel> models = new HashMap<>();
    private final Map<Identifier, ResolvedModel> resolved = new HashMap<>();
    private final Map<Variant, BlockStateModelPart> bakedVariants = new HashMap<>();
    /**
     * Loads any model on demand, unlike the game's baker, where a model not discovered before
     * baking is the missing model, with a warning.
     */
    private final ModelBaker baker = this::resolve;
    private BlockStateModel missingModel;

    public ModelBakery(ResourceManager resources) {
        this.resources = resources;
    }

    /** Loads the models a model depends on, so that missing ones are reported before baking. */
    public void resolveDependencies(ResolvableModel model) {
        model.resolveDependencies(this::resolve);
    }

    /** The model with its parents; a cycle in the parents makes it the missing model. */
    private ResolvedModel resolve(Identifier id) {
        ResolvedModel known = resolved.get(id);
        if (known != null) return known;
        List<CuboidModel> chain = new ArrayList<>();
        Set<Identifier> seen = new HashSet<>();
        for (Identifier current = id; current != null; ) {
            if (!seen.add(current)) {
                LOGGER.warn("Model {} has a cycle in its parents ({}); it is the missing model", id, current);
                chain = List.of(MISSING);
                break;
            }
            CuboidModel model = read(current);
            chain.add(model);
            current = model.parent();
        }
        ResolvedModel result = new ResolvedModel(id, chain);
        resolved.put(id, result);
        return result;
    }

    private CuboidModel read(Identifier id) {
        CuboidModel known = models.get(id);
        if (known != null) return known;
        CuboidModel model = MISSING;
        if (!id.equals(MISSING_MODEL)) {
            Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "models/" + id.getPath() + ".json");
            Optional<Resource> resource = resources.getResource(file);
            if (resource.isEmpty()) {
                LOGGER.warn("Missing model file {}; model {} is the missing model", file, id);
            } else {
                try (BufferedReader reader = resource.get().openAsReader()) {
                    model = CuboidModel.GSON.fromJson(JsonParser.parseReader(reader), CuboidModel.class);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Unreadable model file {}; model {} is the missing model", file, id, e);
                }
            }
        }
        models.put(id, model);
        return model;
    }

    /** The model of every state of every registered block; the missing model where no blockstates file covers it. */
    public Map<BlockState, BlockStateModel> bakeBlockStateModels() {
        // Bakes everything on the calling thread, unlike the game, which bakes models in parallel
        // on an executor.
        Map<BlockState, BlockStateModel> result = new HashMap<>();
        int undefined = 0;
        for (Block block : BuiltInRegistries.BLOCK.values()) {
            BlockModelDefinition definition = readDefinition(BuiltInRegistries.BLOCK.getKey(block));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                BlockStateModel model = null;
                if (definition != null) {
                    try {
                        model = definition.instantiate(state, this::bakeVariant);
                    } catch (RuntimeException e) {
                        LOGGER.warn("Unable to bake the model of {}", state, e);
                    }
                }
                if (model == null) {
                    undefined++;
                    model = missingModel();
                }
                result.put(state, model);
            }
        }
        if (undefined > 0) LOGGER.info("{} block states have no model and show the missing model", undefined);
        return result;
    }

    private BlockModelDefinition readDefinition(Identifier block) {
        Identifier file = Identifier.fromNamespaceAndPath(block.getNamespace(), "blockstates/" + block.getPath() + ".json");
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) return null;
        try (BufferedReader reader = resource.get().openAsReader()) {
            return BlockModelDefinition.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Unreadable block model definition {}", file, e);
            return null;
        }
    }

    /** A variant's model baked in its placement; the same variant is baked once. */
    private BlockStateModelPart bakeVariant(Variant variant) {
        BlockStateModelPart known = bakedVariants.get(variant);
        if (known != null) return known;
        BlockStateModelPart part = SimpleModelWrapper.bake(baker, variant.modelLocation(),
                variant.modelState().asModelState());
        bakedVariants.put(variant, part);
        return part;
    }

    /** The missing model as a block-state model. */
    public BlockStateModel missingModel() {
        if (missingModel == null) {
            missingModel = BlockModelDefinition.single(bakeVariant(new Variant(MISSING_MODEL,
                    new Variant.SimpleModelState(Quadrant.R0, Quadrant.R0, Quadrant.R0, false))));
        }
        return missingModel;
    }

    /** Bakes each registered standalone model under its key; one that fails is left out, with a warning. */
    public Map<StandaloneModelKey<?>, Object> bakeStandalone(Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> unbaked) {
        Map<StandaloneModelKey<?>, Object> baked = new LinkedHashMap<>();
        unbaked.forEach((key, model) -> {
            try {
                Object result = model.bake(baker, key);
                if (result != null) baked.put(key, result);
                else LOGGER.warn("Standalone model {} baked to nothing", key.debugName());
            } catch (RuntimeException e) {
                LOGGER.warn("Unable to bake standalone model {}", key.debugName(), e);
            }
        });
        return baked;
    }

    /** What baking gave: the model of every block state (which may be replaced) and the standalone models. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels, BakedStandaloneModels standaloneModels) {
    }
}
