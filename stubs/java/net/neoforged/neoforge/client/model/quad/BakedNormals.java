// Stand-in for the host's BakedNormals, written from the project's calls.
package net.neoforged.neoforge.client.model.quad;

import java.util.Arrays;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The normals of a quad's four corners, each packed into an int (x, y, z as signed bytes scaled by 127 in the
 * low three bytes). A packed 0 is unspecified: the corner takes the quad's face direction.
 */
public final class BakedNormals {
    private final int[] normals;

    private BakedNormals(int[] normals) {
        this.normals = normals;
    }

    public static BakedNormals of(int normal0, int normal1, int normal2, int normal3) {
        return new BakedNormals(new int[] {normal0, normal1, normal2, normal3});
    }

    public int normal(int vertex) {
        return normals[vertex];
    }

    public static boolean isUnspecified(int packed) {
        return (packed & 0xFFFFFF) == 0;
    }

    /** Packs a direction; it is normalised first. */
    public static int pack(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
        }
        return component(x) | component(y) << 8 | component(z) << 16;
    }

    public static int pack(Vector3fc normal) {
        return pack(normal.x(), normal.y(), normal.z());
    }

    /** The packed direction, into {@code destination} or, when it is null, a new vector. */
    public static Vector3f unpack(int packed, @Nullable Vector3f destination) {
        Vector3f result = destination == null ? new Vector3f() : destination;
        return result.set((byte) packed / 127F, (byte) (packed >> 8) / 127F, (byte) (packed >> 16) / 127F);
    }

    private static int component(float value) {
        return Math.max(-127, Math.min(127, Math.round(value * 127F))) & 0xFF;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BakedNormals normals && Arrays.equals(this.normals, normals.normals);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(normals);
    }

    @Override
    public String toString() {
        return "BakedNormals" + Arrays.toString(normals);
    }
}
