// Stand-in for the host's PayloadRegistrar, written from the project's calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers a mod's play payloads under one protocol version. */
public class PayloadRegistrar {
    private final String modId;
    private final String version;

    public PayloadRegistrar(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    /** Payloads that a client without this mod may lack; the stand-in's clients always have every mod. */
    public PayloadRegistrar optional() {
        return this;
    }

    /** A payload the server sends; its handler is registered on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.register(modId, version, type, codec, true);
        return this;
    }

    /** A payload the server sends, with the handler the client runs. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        playToClient(type, codec);
        NetworkRegistry.registerClientHandler(type, handler);
        return this;
    }

    /** A payload the client sends, with the server's handler. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(modId, version, type, codec, false);
        NetworkRegistry.registerServerHandler(type, handler);
        return this;
    }
}
