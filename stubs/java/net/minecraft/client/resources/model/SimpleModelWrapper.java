// Stand-in for the host's SimpleModelWrapper, written from the project's calls.
package net.minecraft.client.resources.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/** A model part made of baked quads. */
public record SimpleModelWrapper(QuadCollection quads, boolean useAmbientOcclusion, Material.Baked particleMaterial)
        implements BlockStateModelPart {
    /** The material flag of translucent quads. */
    private static final int TRANSLUCENT = 1;

    /** Bakes a model file (with its parents) placed by the state. */
    public static SimpleModelWrapper bake(ModelBaker baker, Identifier model, ModelState state) {
        ResolvedModel resolved = baker.getModel(model);
        TextureSlots textures = resolved.getTopTextureSlots();
        return new SimpleModelWrapper(resolved.bakeTopGeometry(textures, baker, state),
                resolved.getTopAmbientOcclusion(), resolved.resolveParticleMaterial(textures, baker));
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable Direction side) {
        return quads.getQuads(side);
    }

    @Override
    public int materialFlags() {
        int flags = 0;
        for (BakedQuad quad : quads.getAll()) {
            if (quad.materialInfo().material().forceTranslucent()) flags |= TRANSLUCENT;
        }
        return flags;
    }
}
