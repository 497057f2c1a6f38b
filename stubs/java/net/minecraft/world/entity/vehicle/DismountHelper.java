// Stand-in for the host's DismountHelper, written from the project's calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Checks candidate spots for leaving a vehicle. */
public final class DismountHelper {
    private DismountHelper() {
    }

    /** A floor height from Level.getBlockFloorHeight that one can stand on. */
    public static boolean isBlockFloorValid(double floorHeight) {
        return !Double.isInfinite(floorHeight) && floorHeight < 1.0;
    }

    /** Whether the entity's box fits at the spot. */
    public static boolean canDismountTo(Level level, Vec3 spot, LivingEntity entity, Pose pose) {
        // Ignores the pose and uses the current size; the host sizes the box for that pose.
        double half = entity.getBbWidth() / 2.0;
        AABB box = new AABB(spot.x - half, spot.y, spot.z - half, spot.x + half, spot.y + entity.getBbHeight(), spot.z + half);
        return level.noCollision(entity, box);
    }
}
