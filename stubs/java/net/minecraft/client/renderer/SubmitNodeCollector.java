// Stand-in for the host's SubmitNodeCollector, written from the project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Takes what a renderer wants drawn this frame. */
public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer geometry);

    /**
     * Submits block model parts: each quad (unculled and of every face) as custom geometry of a block render
     * type, written with the light and overlay given and tinted by {@code tintColors[tintIndex]} where the quad
     * has a tint index inside the array.
     */
    default void submitMultiLayerBlockModel(PoseStack pose, List<BlockStateModelPart> parts, boolean translucent,
            int[] tintColors, int light, int overlay, int outlineColor) {
        for (BlockStateModelPart part : parts) {
            List<BakedQuad> quads = new ArrayList<>(part.getQuads(null));
            for (Direction direction : Direction.values()) quads.addAll(part.getQuads(direction));
            for (BakedQuad quad : quads) {
                QuadInstance instance = new QuadInstance();
                int tint = quad.materialInfo().tintIndex();
                if (tint >= 0 && tint < tintColors.length) instance.setColor(tintColors[tint]);
                instance.setLightCoords(light);
                instance.setOverlayCoords(overlay);
                RenderType type = new RenderType(translucent ? "translucent" : "cutout",
                        quad.materialInfo().material().sprite());
                submitCustomGeometry(pose, type, (entry, consumer) -> consumer.putBakedQuad(entry, quad, instance));
            }
        }
    }

    /** Writes vertices when the frame is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
