// Stand-in for the host's ModelPart, written from the project's calls.
package net.minecraft.client.model.geom;

/** One posable part of a model: its rotations in radians and its scale. */
public final class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;
    public float yScale = 1.0F;

    public void resetPose() {
        xRot = 0;
        yRot = 0;
        zRot = 0;
        yScale = 1.0F;
    }
}
