// Stand-in for the host's ClientPlayerNetworkEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus when the client's player joins or leaves a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the server it played on. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
