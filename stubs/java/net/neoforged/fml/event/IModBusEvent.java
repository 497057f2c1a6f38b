// Stand-in for the host's IModBusEvent, written from the project's calls.
package net.neoforged.fml.event;

/**
 * Marks an event that is posted on the mod buses rather than the game bus; an {@code @EventBusSubscriber}
 * method for such an event is added to its mod's bus.
 */
public interface IModBusEvent {
}
