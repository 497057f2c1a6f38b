// Stand-in for the host's UnbakedGeometry, written from the project's calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.util.context.ContextMap;

/** A model's shape before baking. */
public interface UnbakedGeometry {
    QuadCollection bake(TextureSlots textures, ModelBaker baker, ModelState state, ModelDebugName name,
            ContextMap additionalProperties);
}
