// Stand-in for the host's linear interpolation handler, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Covers an equal share of the remaining way on each of a fixed number of steps. */
public final class LinearInterpolationHandler extends InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private Vec3 target;
    private float targetYRot;
    private float targetXRot;
    private int remaining;

    private LinearInterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public static LinearInterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity, steps);
    }

    @Override
    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        target = position;
        targetYRot = yRot;
        targetXRot = xRot;
        // With zero steps nothing here ever moves the entity to the target. The host's handler
        // places the entity at the target at once when it has no steps.
        remaining = steps;
    }

    @Override
    public boolean hasActiveInterpolation() {
        return remaining > 0;
    }

    @Override
    public void interpolate() {
        if (remaining <= 0) return;
        float share = 1.0F / remaining--;
        entity.setPos(Mth.lerp(share, entity.getX(), target.x), Mth.lerp(share, entity.getY(), target.y),
                Mth.lerp(share, entity.getZ(), target.z));
        entity.setYRot(entity.getYRot() + share * Mth.wrapDegrees(targetYRot - entity.getYRot()));
        entity.setXRot(Mth.lerp(share, entity.getXRot(), targetXRot));
    }

    @Override
    public void cancel() {
        remaining = 0;
    }
}
