// Stand-in for the host's Avatar, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A humanoid figure drawn with a player model. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
