// Stand-in for the host's BlockStateModelPart, written from the project's calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import org.jspecify.annotations.Nullable;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

/** One baked piece of a block's model: its quads, unculled (side null) and by the face that culls them. */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction side);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    /** Flags of the part's materials; bit 1: some quad is translucent. */
    int materialFlags();
}
