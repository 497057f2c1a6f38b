// Stand-in for the host's PositionMoveRotation, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** A position, motion and rotation, as a teleport sets them. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
