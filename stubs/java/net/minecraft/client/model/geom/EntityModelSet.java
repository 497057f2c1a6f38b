// Stand-in for the host's EntityModelSet, written from the project's calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The model layers the renderers bake from, built from the registered definitions when the resources load. */
public final class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> DEFINITIONS = new LinkedHashMap<>();

    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    private EntityModelSet() {
    }

    /**
     * The game's EntityModelSet has no such method; under NeoForge, layers are registered through
     * the RegisterLayerDefinitions event.
     */
    public static void register(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
        if (DEFINITIONS.putIfAbsent(layer, definition) != null) {
            throw new IllegalArgumentException("Duplicate registration for " + layer);
        }
    }

    /** Builds every registered layer definition. */
    public static EntityModelSet load() {
        EntityModelSet set = new EntityModelSet();
        DEFINITIONS.forEach((layer, definition) -> set.roots.put(layer, definition.get()));
        return set;
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}
