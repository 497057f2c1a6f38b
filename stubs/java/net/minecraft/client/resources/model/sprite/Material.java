// Stand-in for the host's Material, written from the project's calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/**
 * A texture a model names: its sprite id and whether it is drawn translucent whatever its pixels. The stand-in
 * has no texture atlas; a sprite's UVs run 0..1 over the sprite itself.
 */
public record Material(Identifier sprite, boolean forceTranslucent) {
    public Baked bake() {
        return new Baked(sprite, forceTranslucent);
    }

    /** A material as baked quads carry it. */
    public record Baked(Identifier sprite, boolean forceTranslucent) {
    }
}
