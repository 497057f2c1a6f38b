// Stand-in for the host's SubmitNodeCollector, written from the project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Takes what a renderer wants drawn this frame. */
public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer geometry);

    /** Writes vertices when the frame is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
