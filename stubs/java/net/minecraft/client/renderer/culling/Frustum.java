// Stand-in for the host's Frustum, written from the project's calls.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import net.minecraft.world.phys.AABB;

/**
 * The space a camera sees: its view and projection matrices, placed at the camera's position. A box is visible
 * when any of it lies inside.
 */
public class Frustum {
    private final FrustumIntersection intersection;
    private double cameraX;
    private double cameraY;
    private double cameraZ;

    /** The frustum of a camera at the origin; {@code modelView} turns world directions into view space. */
    public Frustum(Matrix4fc modelView, Matrix4fc projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    /** Places the camera at the world position. */
    public void prepare(double x, double y, double z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - cameraX), (float) (box.minY - cameraY),
                (float) (box.minZ - cameraZ), (float) (box.maxX - cameraX), (float) (box.maxY - cameraY),
                (float) (box.maxZ - cameraZ));
    }
}
