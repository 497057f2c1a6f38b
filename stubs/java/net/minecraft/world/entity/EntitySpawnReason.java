// Stand-in for the host's EntitySpawnReason, written from the project's calls.
package net.minecraft.world.entity;

/** Why an entity comes into the world. */
public enum EntitySpawnReason {
    /**
     * Only EVENT here; the host's enum has many more reasons, such as NATURAL and SPAWNER.
     */
    EVENT
}
