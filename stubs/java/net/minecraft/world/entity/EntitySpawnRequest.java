// Stand-in for the host's EntitySpawnRequest, written from the project's calls.
package net.minecraft.world.entity;

/** How an entity read from saved data comes into the world: its reason, and whether it keeps its saved UUID as is. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean keepUuid) {
}
