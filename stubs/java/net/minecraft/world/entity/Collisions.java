// Stand-in helper for the host's entity movement, written from the project's calls.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Clips a box's movement against obstacle boxes, one axis at a time: vertical first, then the longer horizontal one. */
final class Collisions {
    private static final double EPSILON = 1.0E-7;

    private Collisions() {
    }

    static Vec3 collide(AABB box, Vec3 offset, List<AABB> obstacles) {
        double dy = clip(1, box, offset.y, obstacles);
        box = box.move(0, dy, 0);
        double dx;
        double dz;
        if (Math.abs(offset.x) >= Math.abs(offset.z)) {
            dx = clip(0, box, offset.x, obstacles);
            dz = clip(2, box.move(dx, 0, 0), offset.z, obstacles);
        } else {
            dz = clip(2, box, offset.z, obstacles);
            dx = clip(0, box.move(0, 0, dz), offset.x, obstacles);
        }
        return new Vec3(dx, dy, dz);
    }

    /** Lifts the box by up to the step height, moves it sideways, then lets it down again. */
    static Vec3 step(AABB box, Vec3 offset, double stepHeight, List<AABB> obstacles) {
        // Only one lift, by the full step height as far as obstacles above allow, is tried here.
        // The host's entity movement instead weighs several candidate step heights and keeps the
        // one that carries the entity furthest sideways.
        double up = clip(1, box, stepHeight, obstacles);
        AABB lifted = box.move(0, up, 0);
        Vec3 sideways = collide(lifted, new Vec3(offset.x, 0, offset.z), obstacles);
        AABB moved = lifted.move(sideways.x, 0, sideways.z);
        double down = clip(1, moved, Math.min(offset.y, 0) - up, obstacles);
        return new Vec3(sideways.x, up + down, sideways.z);
    }

    private static double clip(int axis, AABB box, double delta, List<AABB> obstacles) {
        if (delta == 0) return 0;
        for (AABB obstacle : obstacles) {
            if (!overlapsOtherAxes(axis, box, obstacle)) continue;
            if (delta > 0 && min(axis, obstacle) >= max(axis, box) - EPSILON) {
                delta = Math.min(delta, min(axis, obstacle) - max(axis, box));
            } else if (delta < 0 && max(axis, obstacle) <= min(axis, box) + EPSILON) {
                delta = Math.max(delta, max(axis, obstacle) - min(axis, box));
            }
        }
        return Math.abs(delta) < EPSILON ? 0 : delta;
    }

    private static boolean overlapsOtherAxes(int axis, AABB a, AABB b) {
        for (int other = 0; other < 3; other++) {
            if (other != axis && (min(other, a) >= max(other, b) - EPSILON || max(other, a) <= min(other, b) + EPSILON)) {
                return false;
            }
        }
        return true;
    }

    private static double min(int axis, AABB box) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(int axis, AABB box) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }
}
