/*
 * Reads and writes the raw int array of a BakedQuad as four vertices of STRIDE ints each: position
 * floats at offsets 0 to 2, then color, u, v, light and normal. The accessors return one field of
 * one vertex. The pack helpers convert UV pairs and normals to and from compact longs and ints.
 * quad assembles a new array from per-corner values, taking light and the quad-level flags from an
 * existing quad. withAmbientOcclusion returns a quad that differs only in its ambient-occlusion
 * flag.
 */
package com.ixnovik.immersiveloot.client;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class Quads1211 {
    static final int STRIDE = 8;
    private static final int COLOR = 3;
    private static final int U = 4;
    private static final int V = 5;
    private static final int LIGHT = 6;
    private static final int NORMAL = 7;

    private Quads1211() {
    }

    static Vector3f position(BakedQuad quad, int vertex) {
        int[] data = quad.getVertices();
        // Vertex n starts at n * STRIDE, so vertex 2 begins at int 16; quads built here hold
        // vertices 0 to 3.
        int o = vertex * STRIDE;
        return new Vector3f(Float.intBitsToFloat(data[o]),
                Float.intBitsToFloat(data[o + 1]), Float.intBitsToFloat(data[o + 2]));
    }

    static float u(BakedQuad quad, int vertex) {
        return Float.intBitsToFloat(quad.getVertices()[vertex * STRIDE + U]);
    }

    static float v(BakedQuad quad, int vertex) {
        return Float.intBitsToFloat(quad.getVertices()[vertex * STRIDE + V]);
    }

    /** (u, v) packed into one long as raw float bits. */
    static long packUV(float u, float v) {
        // u fills the upper 32 bits and v the lower. The mask stops a v with its sign bit set,
        // such as -1.0f, from being sign-extended over u's bits. unpackV's int cast keeps just
        // those low bits.
        return (long) Float.floatToRawIntBits(u) << 32 | (Float.floatToRawIntBits(v) & 0xFFFFFFFFL);
    }

    static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }

    static long packedUV(BakedQuad quad, int vertex) {
        return packUV(u(quad, vertex), v(quad, vertex));
    }

    static int color(BakedQuad quad, int vertex) {
        return quad.getVertices()[vertex * STRIDE + COLOR];
    }

    static int light(BakedQuad quad, int vertex) {
        return quad.getVertices()[vertex * STRIDE + LIGHT];
    }

    static int normal(BakedQuad quad, int vertex) {
        return quad.getVertices()[vertex * STRIDE + NORMAL];
    }

    static int[] normals(BakedQuad quad) {
        return new int[] {normal(quad, 0), normal(quad, 1), normal(quad, 2), normal(quad, 3)};
    }

    static int[] colors(BakedQuad quad) {
        return new int[] {color(quad, 0), color(quad, 1), color(quad, 2), color(quad, 3)};
    }

    static boolean isUnspecified(int packedColor) {
        // Only the low 24 bits are tested and the top byte is ignored, so 0xFF000000 counts as
        // unspecified while 0x00000001 does not.
        return (packedColor & 0x00FFFFFF) == 0;
    }

    /** Packed normal (x | y<<8 | z<<16, bytes * 127) back to a vector. */
    static Vector3f unpackNormal(int packed) {
        // Each byte is sign-extended by its cast, so 0x81 reads back as -127 / 127 = -1.0 and 0x7F
        // as 1.0.
        return new Vector3f(
                (byte) packed / 127.0f,
                (byte) (packed >> 8) / 127.0f,
                (byte) (packed >> 16) / 127.0f);
    }

    static int packNormal(float x, float y, float z) {
        // Components are truncated toward zero after scaling. For example 0.5 gives 63 (0x3F), and
        // -1.0 gives -127, stored as 0x81. The top byte stays zero.
        return ((byte) (int) (x * 127.0f) & 0xFF)
                | (((byte) (int) (y * 127.0f) & 0xFF) << 8)
                | (((byte) (int) (z * 127.0f) & 0xFF) << 16);
    }

    static int packNormal(Vector3fc normal) {
        // Normalizing first keeps each component within -1 to 1, so the scaled value fits in a
        // byte; a zero vector normalizes to NaN components, which the int cast turns into 0.
        Vector3f n = new Vector3f(normal).normalize();
        return packNormal(n.x, n.y, n.z);
    }

    /**
     * Builds a quad from per-corner positions, UVs, normals and colors; tint, sprite, shade,
     * ambient occlusion and light are copied from {@code fromFace}.
     */
    static BakedQuad quad(Vector3fc[] positions, long[] packedUv, Direction face,
            BakedQuad fromFace, int[] normals, int[] colors) {
        // Each of the four input arrays must hold at least four entries. Positions and UVs are
        // written as raw float bits in the same layout the accessors read.
        int[] vertices = new int[STRIDE * 4];
        for (int i = 0; i < 4; i++) {
            int o = i * STRIDE;
            vertices[o] = Float.floatToRawIntBits(positions[i].x());
            vertices[o + 1] = Float.floatToRawIntBits(positions[i].y());
            vertices[o + 2] = Float.floatToRawIntBits(positions[i].z());
            vertices[o + COLOR] = colors[i];
            vertices[o + U] = Float.floatToRawIntBits(unpackU(packedUv[i]));
            vertices[o + V] = Float.floatToRawIntBits(unpackV(packedUv[i]));
            // Light is copied corner by corner, so corner i of the new quad gets the light of
            // fromFace's vertex i, whatever the new positions are.
            vertices[o + LIGHT] = light(fromFace, Math.min(i, 3));
            vertices[o + NORMAL] = normals[i];
        }
        return new BakedQuad(vertices, fromFace.getTintIndex(), face, fromFace.getSprite(),
                fromFace.isShade(), fromFace.hasAmbientOcclusion());
    }

    /** The quad itself if its ambient-occlusion flag already matches, else a copy with the flag set. */
    static BakedQuad withAmbientOcclusion(BakedQuad quad, boolean ambientOcclusion) {
        // When the flag already matches, the same instance is returned and nothing is allocated;
        // otherwise the vertex array is cloned so the two quads don't share it.
        return quad.hasAmbientOcclusion() == ambientOcclusion ? quad : new BakedQuad(
                quad.getVertices().clone(),
                quad.getTintIndex(),
                quad.getDirection(),
                quad.getSprite(),
                quad.isShade(),
                ambientOcclusion);
    }

}
