// Stand-in for the host's ClientPacketDistributor, written from the project's calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the client to the server it is connected to. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("cannot send " + payload.type().id() + ": not connected");
        connection.send(NetworkRegistry.toServer(payload));
        for (CustomPacketPayload next : payloads) connection.send(NetworkRegistry.toServer(next));
    }
}
