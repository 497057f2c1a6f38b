/*
 * Merges a base block model with extra part models into one model for GUI rendering. combine
 * gathers each general and per-face quad: those of the base stay in place, and those of each part
 * are moved by its translation and yaw through FurnitureAssembly.modelPoint. It then ORs the
 * material flags together and wraps the result in Combined. transform rewrites a quad's four
 * positions, its per-vertex normals and its facing for the rotation, and keeps the UVs, material
 * and colours.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.FurnitureAssembly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class AssemblyGuiModel {
    private AssemblyGuiModel() {}

    static BlockStateModelPart combine(BlockStateModelPart model, List<Part> parts) {
        // With no parts the base is returned as is, so its face lists and ambient occlusion
        // setting stay intact.
        if (parts.isEmpty()) return model;
        ArrayList<BakedQuad> quads = new ArrayList<>();
        append(quads, model, new double[] { 0, 0, 0 }, 0);
        int flags = model.materialFlags();
        for (Part part : parts) {
            append(quads, part.model, part.translation, part.yaw);
            flags |= part.model.materialFlags();
        }
        return new Combined(List.copyOf(quads), model.particleMaterial(), flags);
    }

    private static void append(List<BakedQuad> output, BlockStateModelPart model, double[] translation, int yaw) {
        // getQuads(null) yields the unculled quads; the face loop then adds every per-face list
        // into the same flat output.
        for (BakedQuad quad : model.getQuads(null)) output.add(transform(quad, translation, yaw));
        for (Direction face : Direction.values()) {
            for (BakedQuad quad : model.getQuads(face)) output.add(transform(quad, translation, yaw));
        }
    }

    static BakedQuad transform(BakedQuad source, double[] translation, int yaw) {
        Vector3f[] positions = new Vector3f[4];
        int[] normals = new int[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc point = source.position(vertex);
            Vec3 moved = FurnitureAssembly.modelPoint(new Vec3(point.x(), point.y(), point.z()), translation, yaw);
            positions[vertex] = new Vector3f((float) moved.x, (float) moved.y, (float) moved.z);
            int packed = source.bakedNormals().normal(vertex);
            // Unspecified normals are kept as packed, since there is no vector to rotate.
            if (BakedNormals.isUnspecified(packed)) normals[vertex] = packed;
            else {
                Vector3f normal = BakedNormals.unpack(packed, new Vector3f());
                Vec3 rotated = FurnitureAssembly.rotate(new Vec3(normal.x, normal.y, normal.z), yaw);
                normals[vertex] = BakedNormals.pack((float) rotated.x, (float) rotated.y, (float) rotated.z);
            }
        }
        Direction originalFace = source.direction();
        Vec3 rotatedFace = FurnitureAssembly.rotate(
                new Vec3(originalFace.getStepX(), originalFace.getStepY(), originalFace.getStepZ()), yaw);
        // Matches the rotated face step exactly against each Direction, so (1,0,0) selects EAST. A
        // step with non-integral components matches none, and orElseThrow then throws.
        Direction face = Arrays.stream(Direction.values())
                .filter(direction -> direction.getStepX() == rotatedFace.x
                        && direction.getStepY() == rotatedFace.y
                        && direction.getStepZ() == rotatedFace.z)
                .findFirst().orElseThrow();
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                source.packedUV0(), source.packedUV1(), source.packedUV2(), source.packedUV3(),
                face, source.materialInfo(), BakedNormals.of(normals[0], normals[1], normals[2], normals[3]),
                source.bakedColors());
    }

    private record Combined(List<BakedQuad> quads, Material.Baked particleMaterial, int materialFlags)
            implements BlockStateModelPart {
        /**
         * Every merged quad is reported under the null face and each face list is empty, so
         * neighbour culling drops none of them.
         */
        @Override public List<BakedQuad> getQuads(Direction face) { return face == null ? quads : List.of(); }
        /**
         * Ambient occlusion is off for any merged model, whatever the inputs used.
         */
        public boolean useAmbientOcclusion() { return false; }
    }

    /**
     * translation is an x, y, z array, like the zero array combine uses for the base.
     */
    record Part(BlockStateModelPart model, double[] translation, int yaw) {}
}
