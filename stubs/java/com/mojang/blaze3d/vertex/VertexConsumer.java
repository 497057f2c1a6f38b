// Stand-in for the host's VertexConsumer, written from the project's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

/** Receives the vertices of drawn geometry. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    /**
     * Writes the four vertices of a baked quad: its positions, UVs and colours (times the instance's colour), the
     * instance's light and overlay, and each vertex's normal (the face's direction where the quad leaves it
     * unspecified).
     */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Direction face = quad.direction();
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            long uv = quad.packedUV(vertex);
            int packedNormal = quad.bakedNormals().normal(vertex);
            Vector3f normal = BakedNormals.isUnspecified(packedNormal)
                    ? new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ())
                    : BakedNormals.unpack(packedNormal, new Vector3f());
            addVertex(pose, position.x(), position.y(), position.z())
                    .setColor(multiply(instance.color(), quad.bakedColors().color(vertex)))
                    .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                    .setOverlay(instance.overlay())
                    .setLight(instance.light())
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /** Two ARGB colours multiplied channel by channel. */
    private static int multiply(int first, int second) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int channel = ((first >>> shift) & 0xFF) * ((second >>> shift) & 0xFF) / 255;
            result |= channel << shift;
        }
        return result;
    }
}
