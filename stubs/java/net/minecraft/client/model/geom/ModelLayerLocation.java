// Stand-in for the host's ModelLayerLocation, written from the project's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names a model layer: the model and which of its layers. */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
