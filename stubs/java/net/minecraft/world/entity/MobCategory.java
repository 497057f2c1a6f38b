// Stand-in for the host's MobCategory, written from the project's calls.
package net.minecraft.world.entity;

/** Which spawning group an entity type belongs to. */
public enum MobCategory {
    /**
     * The host's enum also has CREATURE, AMBIENT and the water groups.
     */
    MISC,
    MONSTER
}
