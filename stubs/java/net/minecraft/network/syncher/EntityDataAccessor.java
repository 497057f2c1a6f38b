// Stand-in for the host's EntityDataAccessor, written from the project's calls.
package net.minecraft.network.syncher;

/** Names one synced field of an entity class. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
