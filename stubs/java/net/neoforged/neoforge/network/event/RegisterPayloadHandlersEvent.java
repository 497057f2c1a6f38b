// Stand-in for the host's RegisterPayloadHandlersEvent, written from the project's calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on each mod bus, on both sides, to register the mod's payloads. */
public class RegisterPayloadHandlersEvent extends Event {
    private final String modId;

    public RegisterPayloadHandlersEvent(String modId) {
        this.modId = modId;
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(modId, version);
    }
}
