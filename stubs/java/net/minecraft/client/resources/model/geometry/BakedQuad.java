// Stand-in for the host's BakedQuad, written from the project's calls.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

/**
 * One baked face: four corners in block units (counter-clockwise seen from the side it faces), the packed UV of
 * each ({@code UVPair}, 0..1 over the sprite), the direction it faces, its material, and per-corner normals and
 * ARGB colours. Quads with equal content are equal.
 */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction,
        MaterialInfo materialInfo, BakedNormals bakedNormals, BakedColors bakedColors) {

    public BakedQuad {
        position0 = copy(position0);
        position1 = copy(position1);
        position2 = copy(position2);
        position3 = copy(position3);
    }

    /** An unshared copy; a negative zero becomes zero, so equal corners compare equal. */
    private static Vector3f copy(Vector3fc position) {
        return new Vector3f(position.x() + 0.0F, position.y() + 0.0F, position.z() + 0.0F);
    }

    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /**
     * How the face is drawn: its material, tint index (-1: untinted), the direction whose shading it takes
     * instead of its own (null: its own) and the light it emits (0..15).
     */
    public record MaterialInfo(Material.Baked material, int tintIndex, @Nullable Direction shadeDirectionOverride,
            int lightEmission) {
        /** The render type the face is drawn with as part of an item or GUI model. */
        public RenderType itemRenderType() {
            return new RenderType(material.forceTranslucent() ? "item_translucent" : "item_cutout", material.sprite());
        }
    }
}
