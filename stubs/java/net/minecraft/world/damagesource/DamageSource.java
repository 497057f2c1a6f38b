// Stand-in for the host's DamageSource, written from the project's calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** The cause of a hit: its kind and the entity behind it, if any. */
public record DamageSource(String type, Entity entity) {
    public Entity getEntity() {
        return entity;
    }

    /** Whether this is the damage kind the key names, such as {@code minecraft:in_wall}. */
    public boolean is(ResourceKey<DamageType> kind) {
        // Matches by path alone and ignores the namespace; the host compares whole keys.
        return kind.location().getPath().equals(type);
    }
}
