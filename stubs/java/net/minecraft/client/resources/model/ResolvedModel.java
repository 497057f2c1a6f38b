// Stand-in for the host's ResolvedModel, written from the project's calls.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.cuboid.CuboidModel;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.util.context.ContextMap;

/**
 * A model file together with its parents (the model first): its texture slots merged over theirs, and the first
 * geometry and ambient-occlusion setting found along the chain.
 */
public final class ResolvedModel {
    /** The stand-in reads no extra model properties (render types, transforms) from model files. */
    private static final ContextMap NO_PROPERTIES = new ContextMap.Builder().create(new ContextKeySet.Builder().build());

    private final Identifier id;
    private final List<CuboidModel> chain;
    private final TextureSlots textureSlots;

    public ResolvedModel(Identifier id, List<CuboidModel> chain) {
        this.id = id;
        this.chain = List.copyOf(chain);
        List<TextureSlots.Data> slots = new ArrayList<>();
        for (CuboidModel model : this.chain) slots.add(model.textureSlots());
        this.textureSlots = TextureSlots.resolve(slots);
    }

    public TextureSlots getTopTextureSlots() {
        return textureSlots;
    }

    public ContextMap getTopAdditionalProperties() {
        return NO_PROPERTIES;
    }

    /** The material of the {@code particle} slot; the missing texture when the model has none. */
    public Material.Baked resolveParticleMaterial(TextureSlots textures, ModelBaker baker) {
        // The baker is ignored here; the game resolves the particle sprite through the baker's
        // sprite getter.
        return textures.bake("particle", debugName());
    }

    public @Nullable UnbakedGeometry getTopGeometry() {
        for (CuboidModel model : chain) if (model.geometry() != null) return model.geometry();
        return null;
    }

    /** Whether the model is drawn with ambient occlusion; true unless the chain says otherwise. */
    public boolean getTopAmbientOcclusion() {
        for (CuboidModel model : chain) if (model.ambientOcclusion() != null) return model.ambientOcclusion();
        return true;
    }

    /** The model's geometry baked with the textures and placed by the state; no quads when it has none. */
    public QuadCollection bakeTopGeometry(TextureSlots textures, ModelBaker baker, ModelState state) {
        UnbakedGeometry geometry = getTopGeometry();
        if (geometry == null) return new QuadCollection.Builder().build();
        return geometry.bake(textures, baker, state, debugName(), getTopAdditionalProperties());
    }

    public ModelDebugName debugName() {
        return id::toString;
    }
}
