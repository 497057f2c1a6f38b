// Stand-in for the host's PathNavigation, written from the project's calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Where a mob is walking to. The stand-in has no path finding: the mob walks straight at the goal, stepping
 * up single blocks, until it is there or stopped.
 */
public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.goal = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        // Always true here; the host returns false when no path can be found.
        return true;
    }

    public void stop() {
        goal = null;
    }

    public boolean isDone() {
        return goal == null;
    }

    /** One step toward the goal at the mob's speed; the goal is reached within 0.5 blocks. */
    public void tick() {
        if (goal == null) return;
        Vec3 toward = new Vec3(goal.x - mob.getX(), 0, goal.z - mob.getZ());
        if (toward.length() < 0.5) {
            goal = null;
            return;
        }
        mob.walkToward(goal, mob.getSpeed() * speedModifier);
    }
}
