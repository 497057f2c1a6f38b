/*
 * Loads authored model recipes from resource manifests, checks them against a furniture profile,
 * compiles each one into cuboid geometry on demand and supplies standalone models that bake that
 * geometry. reloadRecipes fills the recipe and digest maps. available must then compile a recipe,
 * because the baked model only reads the geometry cache and falls back to an empty quad set when
 * nothing is there. Compiled geometry is cached under the recipe's digest, and a failure is
 * recorded both per model id and per digest so that later calls stop early. Ids outside the
 * b7_loot namespace bypass recipes and refer to installed models directly.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.ModelRecipeCompiler;
import com.ixnovik.immersiveloot.ProfileDigests;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.cuboid.CuboidModel;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

import org.slf4j.Logger;

public final class RuntimeModels {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Replaced whole with immutable snapshots on reload; volatile so readers on other threads see
     * the new map.
     */
    private static volatile Map<String, JsonObject> recipes = Map.of();
    /**
     * Maps each recipe id to the key of its compiled geometry in geometries.
     */
    private static volatile Map<String, String> recipeDigests = Map.of();
    /**
     * Installed models by id, with their parent chains already merged; filled lazily by
     * original().
     */
    private static final Map<String, JsonObject> originals = new ConcurrentHashMap<>();
    private static final ContentCache<CompiledGeometry> geometries = new ContentCache<>();
    /**
     * Model ids disabled by a failed read, compile or bake; only reloadRecipes clears it.
     */
    private static final Set<String> failures = ConcurrentHashMap.newKeySet();

    private RuntimeModels() {
    }

    /**
     * Rebuilds every cache from the current resource manager. The three fixed manifests are read
     * first and may not repeat an id; files under model_recipes are read afterwards and may
     * replace earlier entries.
     */
    public static void reloadRecipes() {
        originals.clear();
        geometries.clear();
        failures.clear();
        // Emptied first, so lookups made during the reload find no geometry key until the final
        // assignment below.
        recipeDigests = Map.of();
        Map<String, JsonObject> next = new HashMap<>();
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Map<Identifier, Resource> overrides = resources.listResources("model_recipes",
                id -> id.getNamespace().equals("b7_loot") && id.getPath().endsWith(".json"));
        for (String manifest : List.of("model_recipes.json", "model_recipes_zcraft.json",
                "model_recipes_refurbished.json")) {
            Optional<Resource> resource = resources.getResource(Identifier.fromNamespaceAndPath(
                    "b7_loot", manifest));
            // A missing manifest is skipped quietly; only one that exists but cannot be read or
            // parsed is logged.
            if (resource.isEmpty()) continue;
            try (BufferedReader reader = resource.get().openAsReader()) {
                readRecipes(reader, next, false);
            } catch (Exception exception) {
                LOGGER.warn("Disabled unreadable runtime recipe manifest {}", manifest, exception);
            }
        }
        // Sorting by identifier gives overrides a fixed order, so when two override files define
        // the same id, the file with the later identifier wins.
        new TreeMap<>(overrides).forEach((id, resource) -> {
            try (BufferedReader reader = resource.openAsReader()) {
                readRecipes(reader, next, true);
            } catch (Exception exception) {
                LOGGER.warn("Disabled unreadable runtime recipe manifest {}", id, exception);
            }
        });
        recipes = Map.copyOf(next);
        Map<String, String> digests = new HashMap<>();
        // Computed from the final recipes, after overrides have been applied.
        next.forEach((id, recipe) -> digests.put(id, recipeGeometryKey(recipe)));
        recipeDigests = Map.copyOf(digests);
    }

    /**
     * A whole document throws if schema_version is missing or not 1. Past that check, each entry
     * is checked on its own, and a bad entry is dropped and logged without stopping the rest.
     */
    private static void readRecipes(Reader reader, Map<String, JsonObject> target, boolean override) {
        JsonObject document = JsonParser.parseReader(reader).getAsJsonObject();
        if (document.get("schema_version").getAsInt() != 1) {
            throw new IllegalArgumentException("Unsupported runtime geometry schema");
        }
        document.getAsJsonObject("models").entrySet().forEach(entry -> {
            try {
                if (!Identifier.parse(entry.getKey()).getNamespace().equals("b7_loot")) {
                    throw new IllegalArgumentException("Foreign recipe identity");
                }
                JsonObject recipe = entry.getValue().getAsJsonObject();
                // These two lines are only for validation: a missing or malformed source_model, or
                // an elements value that is not an array, throws into the catch below.
                Identifier.parse(recipe.get("source_model").getAsString());
                recipe.getAsJsonArray("elements").size();
                // Across the base manifests a repeat is an error, and the catch then removes the
                // earlier copy too, so neither survives. Override files skip this check and simply
                // replace.
                if (!override && target.containsKey(entry.getKey())) {
                    throw new IllegalArgumentException("Duplicate recipe identity");
                }
                target.put(entry.getKey(), recipe);
            } catch (Exception exception) {
                target.remove(entry.getKey());
                // The id stays here even if a later override file supplies a valid recipe, so
                // available keeps returning false for it until the next reload.
                failures.add(entry.getKey());
                LOGGER.warn("Disabled invalid recipe {}", entry.getKey(), exception);
            }
        });
    }

    /**
     * Accepts a profile only if each recipe it names exists with the digest the reload computed,
     * and the file of that recipe's source model is among the profile's fingerprinted resources. A
     * profile with no recipe hashes always matches.
     */
    public static boolean recipesMatch(FurnitureProfile profile) {
        for (Map.Entry<String, String> entry : profile.recipeHashes().entrySet()) {
            JsonObject recipe = recipes.get(entry.getKey());
            if (recipe == null || !entry.getValue().equals(recipeDigests.get(entry.getKey()))) {
                LOGGER.warn("Disabled {}: paired recipe digest differs for {}", profile.id(),
                        entry.getKey());
                return false;
            }
            Identifier source = Identifier.parse(recipe.get("source_model").getAsString());
            // Turns the model id into its resource path, e.g. minecraft:block/chest becomes
            // minecraft:models/block/chest.json, the form in which the profile's keys are
            // compared.
            String resource = Identifier.fromNamespaceAndPath(source.getNamespace(),
                    "models/" + source.getPath() + ".json").toString();
            if (!profile.originalResources().containsKey(resource)) {
                LOGGER.warn("Disabled {}: runtime source is not fingerprinted: {}",
                        profile.id(), resource);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for a blank id, for an id outside b7_loot whose model JSON exists, or for a
     * b7_loot recipe that compiles or has already compiled. Any exception marks the id, and its
     * geometry key if known, as failed and returns false. Calling this for a b7_loot id is what
     * fills the cache that bake reads.
     */
    public static boolean available(String modelId) {
        if (modelId.isBlank()) return true;
        if (failures.contains(modelId)) return false;
        try {
            Identifier id = Identifier.parse(modelId);
            if (!id.getNamespace().equals("b7_loot")) {
                if (Minecraft.getInstance().getResourceManager().getResource(
                        Identifier.fromNamespaceAndPath(id.getNamespace(),
                                "models/" + id.getPath() + ".json")).isEmpty()) {
                    throw new IllegalArgumentException("Missing installed original GUI model " + modelId);
                }
                return true;
            }
            String geometryKey = recipeDigests.get(modelId);
            if (geometryKey == null) {
                throw new IllegalArgumentException("Missing authored recipe " + modelId);
            }
            if (geometries.failed(geometryKey)) return false;
            // computeIfAbsent in the cache runs this only for the first id with this key; later
            // ids with an equal digest reuse the result.
            geometries.compute(geometryKey, () -> {
                JsonObject recipe = recipes.get(modelId);
                // The recipe is compiled against its source model with parents merged, and the
                // result is parsed into a CuboidModel and kept together with the evaluated JSON
                // for baking.
                JsonObject evaluated = compile(recipe, original(
                        Identifier.parse(recipe.get("source_model").getAsString()), new HashSet<>()));
                return new CompiledGeometry(CuboidModel.GSON.fromJson(evaluated, CuboidModel.class), evaluated);
            });
            return true;
        } catch (Exception exception) {
            String geometryKey = recipeDigests.get(modelId);
            if (geometryKey != null) geometries.fail(geometryKey);
            // Set.add returns false for an id already recorded, so each failure is logged once per
            // reload.
            if (failures.add(modelId)) LOGGER.warn("Disabled runtime geometry {}", modelId, exception);
            return false;
        }
    }

    /**
     * True if the id itself failed or if any id sharing its geometry key made that key fail.
     */
    public static boolean failed(String modelId) {
        String geometryKey = recipeDigests.get(modelId);
        return failures.contains(modelId) || geometryKey != null && geometries.failed(geometryKey);
    }

    /**
     * Prefixes keep the two kinds apart: minecraft:block/chest gives model:minecraft:block/chest,
     * while a b7_loot id gives recipe: plus its digest. Throws for a b7_loot id with no loaded
     * recipe.
     */
    static String geometryKey(String modelId) {
        Identifier identifier = Identifier.parse(modelId);
        if (!identifier.getNamespace().equals("b7_loot")) return "model:" + identifier;
        String key = recipeDigests.get(modelId);
        if (key == null) {
            throw new IllegalArgumentException("Missing authored model recipe " + modelId);
        }
        return "recipe:" + key;
    }

    /**
     * Ids outside b7_loot are wrapped as ordinary model references. For b7_loot ids, the returned
     * model declares the recipe's source model as its dependency so the baker resolves it. Texture
     * slots, extra properties and the particle material come from that source, while the quads
     * come from the compiled geometry.
     */
    public static UnbakedStandaloneModel<BlockStateModelPart> unbaked(String modelId,
            ModelState modelState) {
        if (!Identifier.parse(modelId).getNamespace().equals("b7_loot")) {
            return (UnbakedStandaloneModel) SimpleUnbakedStandaloneModel.simpleModelWrapper(
                    Identifier.parse(modelId), modelState);
        }
        JsonObject recipe = recipes.get(modelId);
        if (recipe == null) {
            // Thrown at once, unlike bake failures below, which are caught.
            throw new IllegalArgumentException("Missing authored model recipe " + modelId);
        }
        Identifier source = Identifier.parse(recipe.get("source_model").getAsString());
        return new UnbakedStandaloneModel<>() {
            @Override
            public void resolveDependencies(ResolvableModel.Resolver resolver) {
                resolver.markDependency(source);
            }

            @Override
            public BlockStateModelPart bake(ModelBaker baker, ModelDebugName name) {
                ResolvedModel resolved = baker.getModel(source);
                TextureSlots textures = resolved.getTopTextureSlots();
                try {
                    String geometryKey = recipeDigests.get(modelId);
                    // Only reads the cache: if available was not called for this id since the last
                    // reload, geometry is null and the throw below lands in the catch.
                    CompiledGeometry geometry = geometries.get(geometryKey);
                    if (geometry == null) {
                        throw new IllegalStateException("Uncompiled authored model recipe " + modelId);
                    }
                    QuadCollection quads = FaceFragmentBaker.bake(geometry.model, geometry.evaluated,
                            textures, baker, modelState, name,
                            resolved.getTopAdditionalProperties());
                    return new SimpleModelWrapper(quads, false,
                            resolved.resolveParticleMaterial(textures, baker));
                } catch (Exception exception) {
                    String geometryKey = recipeDigests.get(modelId);
                    if (geometryKey != null) geometries.fail(geometryKey);
                    if (failures.add(modelId)) {
                        LOGGER.warn("Disabled failed baked geometry {}", modelId, exception);
                    }
                    return new SimpleModelWrapper(new QuadCollection.Builder().build(), false,
                            resolved.resolveParticleMaterial(textures, baker));
                }
            }
        };
    }

    /**
     * Loads an installed model and merges its parent chain into one JSON object: parent first,
     * then the child's keys on top. textures is merged key by key, so parent {a: x, b: y} and
     * child {b: z} give {a: x, b: z}; any other key in the child replaces the parent's. Results
     * are cached per id, and deep copies keep a cached parent unchanged by a child's merge.
     */
    private static JsonObject original(Identifier model, Set<String> visiting) {
        JsonObject cached = originals.get(model.toString());
        if (cached != null) return cached;
        // visiting holds the ids on the current parent chain. Meeting one again means a cycle, and
        // a chain that reaches 33 distinct models is rejected as too deep.
        if (!visiting.add(model.toString()) || visiting.size() > 32) {
            throw new IllegalArgumentException("Cyclic/deep provider model " + model);
        }
        Identifier file = Identifier.fromNamespaceAndPath(model.getNamespace(),
                "models/" + model.getPath() + ".json");
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(file).openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject merged = new JsonObject();
            if (json.has("parent")) {
                merged = original(Identifier.parse(json.get("parent").getAsString()), visiting).deepCopy();
            }
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getKey().equals("textures") && merged.has("textures")) {
                    JsonObject textures = merged.getAsJsonObject("textures").deepCopy();
                    entry.getValue().getAsJsonObject().entrySet()
                            .forEach(texture -> textures.add(texture.getKey(), texture.getValue().deepCopy()));
                    merged.add("textures", textures);
                } else {
                    merged.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            originals.put(model.toString(), merged);
            visiting.remove(model.toString());
            return merged;
        } catch (IOException exception) {
            // getResourceOrThrow reports an absent file as an IOException, so a missing model also
            // ends here and shows up as a failed geometry in available.
            throw new IllegalStateException("Missing installed model " + file, exception);
        }
    }

    public static JsonObject compile(JsonObject recipe, JsonObject original) {
        return ModelRecipeCompiler.compile(recipe, original);
    }

    /**
     * Recipes whose JSON gives the same string from ProfileDigests.json get the same key and so
     * share one compiled geometry.
     */
    static String recipeGeometryKey(JsonObject recipe) {
        return ProfileDigests.json(recipe);
    }

    /**
     * The parsed cuboid model and the evaluated JSON it came from; FaceFragmentBaker receives
     * both.
     */
    private record CompiledGeometry(CuboidModel model, JsonObject evaluated) {
    }

    /**
     * Keeps values and failures per key. Once a key has failed, compute refuses it until clear,
     * even if the factory would now succeed.
     */
    static final class ContentCache<V> {
        private final Map<String, V> values = new ConcurrentHashMap<>();
        private final Set<String> failed = ConcurrentHashMap.newKeySet();

        V compute(String key, Supplier<? extends V> factory) {
            if (failed.contains(key)) throw new IllegalStateException("Previously failed geometry " + key);
            try {
                // If the factory throws or returns null, ConcurrentHashMap stores nothing for the
                // key and the key is recorded as failed before the exception is rethrown.
                return values.computeIfAbsent(key, ignored -> Objects.requireNonNull(factory.get()));
            } catch (RuntimeException exception) {
                failed.add(key);
                throw exception;
            }
        }

        V get(String key) {
            return values.get(key);
        }

        boolean failed(String key) {
            return failed.contains(key);
        }

        /**
         * Also drops any stored value, so get returns null and a later bake for this key fails.
         */
        void fail(String key) {
            failed.add(key);
            values.remove(key);
        }

        int size() {
            return values.size();
        }

        void clear() {
            values.clear();
            failed.clear();
        }
    }
}
