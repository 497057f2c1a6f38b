// Stand-in for the host's UnbakedCuboidGeometry, written from the project's calls.
package net.minecraft.client.resources.model.cuboid;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.util.context.ContextMap;

/** The boxes of a block model. */
public record UnbakedCuboidGeometry(List<CuboidModelElement> elements) implements UnbakedGeometry {
    public UnbakedCuboidGeometry {
        elements = List.copyOf(elements);
    }

    /**
     * One quad per face, element by element and within an element in the order down, up, north, south, west,
     * east; a face with a cull side goes under that side as the model state turns it, the others unculled.
     */
    @Override
    public QuadCollection bake(TextureSlots textures, ModelBaker baker, ModelState state, ModelDebugName name,
            ContextMap additionalProperties) {
        QuadCollection.Builder builder = new QuadCollection.Builder();
        for (CuboidModelElement element : elements) {
            for (Direction side : Direction.values()) {
                CuboidModelElement.Face face = element.faces().get(side);
                if (face == null) continue;
                Material.Baked material = textures.bake(face.texture(), name);
                BakedQuad quad = FaceBakery.bakeQuad(element, side, face, material, state);
                if (face.cullForDirection() == null) builder.addUnculledFace(quad);
                else builder.addCulledFace(FaceBakery.turn(face.cullForDirection(), state), quad);
            }
        }
        return builder.build();
    }
}
