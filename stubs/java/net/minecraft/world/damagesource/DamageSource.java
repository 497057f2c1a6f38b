// Stand-in for the host's DamageSource, written from the project's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** The cause of a hit: its kind and the entity behind it, if any. */
public record DamageSource(String type, Entity entity) {
    public Entity getEntity() {
        return entity;
    }
}
