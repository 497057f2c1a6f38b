// Stand-in for the host's FaceBakery, written from the project's calls.
package net.minecraft.client.resources.model.cuboid;

import org.joml.Matrix3f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

/**
 * Bakes one face of a box into a quad. Corners run top-left, bottom-left, bottom-right, top-right as the face is
 * seen from outside (counter-clockwise), texture up being +y on the sides, north on the top face and south on
 * the bottom face. Corner i takes the UV corner (i + rotation / 90) mod 4 of (u0,v0), (u0,v1), (u1,v1), (u1,v0).
 * A face without UVs takes the rectangle its box covers on the texture. Positions are turned by the element's
 * rotation, then by the model state; UVs are packed in sprite units (texels / 16). Normals are left unspecified
 * and colours white.
 */
final class FaceBakery {
    private FaceBakery() {
    }

    static BakedQuad bakeQuad(CuboidModelElement element, Direction side, CuboidModelElement.Face face,
            Material.Baked material, ModelState state) {
        Vector3fc from = element.from();
        Vector3fc to = element.to();
        Vector3f[] corners = corners(side, from.x() / 16F, from.y() / 16F, from.z() / 16F, to.x() / 16F,
                to.y() / 16F, to.z() / 16F);
        CuboidModelElement.UVs uvs = face.uvs() != null ? face.uvs() : defaultUVs(side, from, to);
        int steps = face.rotation() / 90;
        // The quad's direction is the side turned by the model state only, unlike the game, which
        // derives it from the baked corner positions, so an element rotation never changes it
        // here.
        Direction turned = turn(side, state);
        boolean uvLock = state.uvLock() && !isIdentity(state.transformation());
        long[] packed = new long[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3f position = corners[vertex];
            rotateByElement(position, element.rotation());
            state.transformation().transformPosition(position);
            float u;
            float v;
            if (uvLock) {
                // The texture keeps to the world: UVs come from where the corner ends up.
                float[] world = worldUV(turned, position);
                u = world[0];
                v = world[1];
            } else {
                int corner = (vertex + steps) % 4;
                u = corner < 2 ? uvs.minU() : uvs.maxU();
                v = corner == 0 || corner == 3 ? uvs.minV() : uvs.maxV();
            }
            packed[vertex] = UVPair.pack(u / 16F, v / 16F);
        }
        return new BakedQuad(corners[0], corners[1], corners[2], corners[3], packed[0], packed[1], packed[2],
                packed[3], turned,
                new BakedQuad.MaterialInfo(material, face.tintIndex(), element.shadeDirectionOverride(),
                        element.lightEmission()),
                BakedNormals.of(0, 0, 0, 0), BakedColors.of(-1, -1, -1, -1));
    }

    /** The direction a side faces once the model state has turned the model. */
    static Direction turn(Direction side, ModelState state) {
        Vector3f step = state.transformation().transformDirection(
                new Vector3f(side.getStepX(), side.getStepY(), side.getStepZ()));
        return Direction.getApproximateNearest(step.x, step.y, step.z);
    }

    private static Vector3f[] corners(Direction side, float x0, float y0, float z0, float x1, float y1, float z1) {
        return switch (side) {
            case DOWN -> new Vector3f[] {new Vector3f(x0, y0, z1), new Vector3f(x0, y0, z0), new Vector3f(x1, y0, z0),
                    new Vector3f(x1, y0, z1)};
            case UP -> new Vector3f[] {new Vector3f(x0, y1, z0), new Vector3f(x0, y1, z1), new Vector3f(x1, y1, z1),
                    new Vector3f(x1, y1, z0)};
            case NORTH -> new Vector3f[] {new Vector3f(x1, y1, z0), new Vector3f(x1, y0, z0), new Vector3f(x0, y0, z0),
                    new Vector3f(x0, y1, z0)};
            case SOUTH -> new Vector3f[] {new Vector3f(x0, y1, z1), new Vector3f(x0, y0, z1), new Vector3f(x1, y0, z1),
                    new Vector3f(x1, y1, z1)};
            case WEST -> new Vector3f[] {new Vector3f(x0, y1, z0), new Vector3f(x0, y0, z0), new Vector3f(x0, y0, z1),
                    new Vector3f(x0, y1, z1)};
            case EAST -> new Vector3f[] {new Vector3f(x1, y1, z1), new Vector3f(x1, y0, z1), new Vector3f(x1, y0, z0),
                    new Vector3f(x1, y1, z0)};
        };
    }

    /** The rectangle of a 16×16 texture that the box's extent covers on the side, in texels. */
    private static CuboidModelElement.UVs defaultUVs(Direction side, Vector3fc from, Vector3fc to) {
        return switch (side) {
            case DOWN -> new CuboidModelElement.UVs(from.x(), 16 - to.z(), to.x(), 16 - from.z());
            case UP -> new CuboidModelElement.UVs(from.x(), from.z(), to.x(), to.z());
            case NORTH -> new CuboidModelElement.UVs(16 - to.x(), 16 - to.y(), 16 - from.x(), 16 - from.y());
            case SOUTH -> new CuboidModelElement.UVs(from.x(), 16 - to.y(), to.x(), 16 - from.y());
            case WEST -> new CuboidModelElement.UVs(from.z(), 16 - to.y(), to.z(), 16 - from.y());
            case EAST -> new CuboidModelElement.UVs(16 - to.z(), 16 - to.y(), 16 - from.z(), 16 - from.y());
        };
    }

    /** The texel a position (in blocks) shows on a side when textures keep to the world. */
    private static float[] worldUV(Direction side, Vector3fc position) {
        float x = position.x() * 16;
        float y = position.y() * 16;
        float z = position.z() * 16;
        return switch (side) {
            case DOWN -> new float[] {x, 16 - z};
            case UP -> new float[] {x, z};
            case NORTH -> new float[] {16 - x, 16 - y};
            case SOUTH -> new float[] {x, 16 - y};
            case WEST -> new float[] {z, 16 - y};
            case EAST -> new float[] {16 - z, 16 - y};
        };
    }

    /** Turns a position (in blocks) by the element's rotation, scaling across the axis when it rescales. */
    private static void rotateByElement(Vector3f position, CuboidModelElement.Rotation rotation) {
        if (rotation == null || rotation.angle() == 0) return;
        Vector3f origin = new Vector3f(rotation.origin()).div(16F);
        Vector3fc axis = rotation.axis();
        Matrix3f turn = new Matrix3f().rotation((float) Math.toRadians(rotation.angle()), axis);
        position.sub(origin).mul(turn);
        if (rotation.rescale()) {
            float scale = 1F / (float) Math.cos(Math.toRadians(Math.abs(rotation.angle())));
            position.mul(Math.abs(axis.x()) > 0.5F ? 1F : scale, Math.abs(axis.y()) > 0.5F ? 1F : scale,
                    Math.abs(axis.z()) > 0.5F ? 1F : scale);
        }
        position.add(origin);
    }

    private static boolean isIdentity(Matrix4fc matrix) {
        return matrix.m00() == 1 && matrix.m11() == 1 && matrix.m22() == 1 && matrix.m01() == 0 && matrix.m02() == 0
                && matrix.m10() == 0 && matrix.m12() == 0 && matrix.m20() == 0 && matrix.m21() == 0;
    }
}
