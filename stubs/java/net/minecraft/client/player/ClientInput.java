// Stand-in for the host's ClientInput, written from the project's calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** The keys the local player holds, as the keyboard sets them. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
