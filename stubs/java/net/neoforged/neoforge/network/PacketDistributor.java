// Stand-in for the host's PacketDistributor, written from the project's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the server. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Sends to each player of the level that has the chunk loaded on its client. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        for (ServerPlayer player : level.players()) {
            if (player.getChunkTrackingView().contains(chunk)) sendToPlayer(player, payload, more);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        // NeoForge sends several payloads together as one bundle packet; here each is sent as its
        // own packet.
        player.connection.send(NetworkRegistry.toClient(payload));
        for (CustomPacketPayload next : more) player.connection.send(NetworkRegistry.toClient(next));
    }
}
