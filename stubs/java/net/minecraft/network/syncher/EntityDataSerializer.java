// Stand-in for the host's EntityDataSerializer, written from the project's calls.
package net.minecraft.network.syncher;

/** The value type of a synced entity field. Values are immutable, so they cross to the client as they are. */
public final class EntityDataSerializer<T> {
    EntityDataSerializer() {
    }
}
