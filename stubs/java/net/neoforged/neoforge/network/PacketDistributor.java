// Stand-in for the host's PacketDistributor, written from the project's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the server. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.send(NetworkRegistry.toClient(payload));
        for (CustomPacketPayload next : more) player.connection.send(NetworkRegistry.toClient(next));
    }
}
