// Stand-in for the host's InterpolationHandler, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Moves a client-side entity towards the pose the server sent, over a few ticks. */
public abstract class InterpolationHandler {
    public abstract void interpolateTo(Vec3 position, float yRot, float xRot);

    public abstract boolean hasActiveInterpolation();

    /** Takes the next step; called once per client tick. */
    public abstract void interpolate();

    public abstract void cancel();
}
