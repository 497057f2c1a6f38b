// Stand-in for the host's ServerboundPlayerInputPacket, written from the project's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;

/** The keys a client's player holds, sent whenever they change. */
public record ServerboundPlayerInputPacket(Input input) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handlePlayerInput(this);
    }
}
