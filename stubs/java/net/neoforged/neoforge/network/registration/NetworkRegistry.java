// Stand-in for the host's payload registry, written from the project's calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import io.netty.buffer.Unpooled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Payload types with their codecs and handlers. A payload is encoded when sent and decoded where it arrives. */
public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("Network");

    private record Registration(String modId, String version, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            boolean toClient) {
    }

    private static final Map<Identifier, Registration> PAYLOADS = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> SERVER_HANDLERS = new HashMap<>();

    private NetworkRegistry() {
    }

    static void register(String modId, String version, CustomPacketPayload.Type<?> type,
            StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, boolean toClient) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(modId, version, codec, toClient)) != null) {
            throw new IllegalStateException("payload " + type.id() + " registered twice");
        }
        // NeoForge compares the two sides' protocol versions when a connection is set up and
        // refuses a mismatch; here the version is only logged.
        LOGGER.info("{}: payload protocol \"{}\": {} ({})", modId, version, type.id(),
                toClient ? "server to client" : "client to server");
    }

    public static void registerClientHandler(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        CLIENT_HANDLERS.put(type.id(), handler);
        LOGGER.info("Client handler for payload {}", type.id());
    }

    public static void registerServerHandler(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        SERVER_HANDLERS.put(type.id(), handler);
    }

    /** Encodes the payload for sending to a client. */
    public static Packet<ClientPacketListener> toClient(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        // NeoForge encodes a payload when the connection writes the packet; here it is encoded at
        // once, so a codec error throws in the sender's own call.
        byte[] bytes = encode(payload, true);
        return client -> {
            Minecraft minecraft = Minecraft.getInstance();
            receive(id, bytes, CLIENT_HANDLERS, minecraft.player, minecraft::execute);
        };
    }

    /** Encodes the payload for sending to the server. */
    public static Packet<ServerGamePacketListenerImpl> toServer(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        byte[] bytes = encode(payload, false);
        return server -> receive(id, bytes, SERVER_HANDLERS, server.player, server.player.level().getServer()::execute);
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(CustomPacketPayload payload, boolean toClient) {
        Identifier id = payload.type().id();
        Registration registration = PAYLOADS.get(id);
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("payload " + id + " is not registered to go to " + (toClient ? "clients" : "the server"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private static void receive(Identifier id, byte[] bytes, Map<Identifier, IPayloadHandler<?>> handlers, Player player,
            Executor thread) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PAYLOADS.get(id).codec())
                .decode(buffer);
        if (buffer.isReadable()) throw new IllegalStateException("payload " + id + " left " + buffer.readableBytes() + " bytes");
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) handlers.get(id);
        if (handler == null) {
            LOGGER.warn("No handler for payload {}", id);
            return;
        }
        handler.handle(payload, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, thread);
            }

            @Override
            public Player player() {
                return player;
            }
        });
    }
}
