// Stand-in for the host's PathfinderMob, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that finds its way over the ground. */
public abstract class PathfinderMob extends Mob {
    /**
     * Adds nothing here; the host's class adds walk-target scoring for its path goals.
     */
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
