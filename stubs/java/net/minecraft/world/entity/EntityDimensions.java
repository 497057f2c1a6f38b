// Stand-in for the host's EntityDimensions, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The size of an entity's box and the height of its eyes. */
public record EntityDimensions(float width, float height, float eyeHeight) {
    /** The box of this size standing at the point. */
    public AABB makeBoundingBox(Vec3 at) {
        return new AABB(at.x - width / 2, at.y, at.z - width / 2, at.x + width / 2, at.y + height, at.z + width / 2);
    }
}
