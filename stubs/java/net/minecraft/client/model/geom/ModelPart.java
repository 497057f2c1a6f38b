// Stand-in for the host's ModelPart, written from the project's calls.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

/** One posable part of a model: its rotations in radians, its scale, and its named child parts. */
public final class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;
    public float yScale = 1.0F;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Back to the rest pose, this part and its children. */
    public void resetPose() {
        // Rotations are reset to zero; the game's ModelPart restores the pose stored at bake time,
        // which need not be zero.
        xRot = 0;
        yRot = 0;
        zRot = 0;
        yScale = 1.0F;
        for (ModelPart child : children.values()) child.resetPose();
    }
}
