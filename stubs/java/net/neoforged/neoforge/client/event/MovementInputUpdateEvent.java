// Stand-in for the host's MovementInputUpdateEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus each tick once the local player's keys are read, before the player uses or sends them;
 * a listener may change them.
 */
public class MovementInputUpdateEvent extends Event {
    private final ClientInput input;

    /**
     * No player here, unlike NeoForge's, which extends PlayerEvent.
     */
    public MovementInputUpdateEvent(ClientInput input) {
        this.input = input;
    }

    public ClientInput getInput() {
        return input;
    }
}
