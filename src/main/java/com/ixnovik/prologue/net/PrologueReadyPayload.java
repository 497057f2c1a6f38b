/*
 * Payload with no fields: StreamCodec.unit writes no bytes and decoding yields the shared
 * INSTANCE, so receipt of the type identifier is the whole message.
 */
package com.ixnovik.prologue.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Bereitschaftsmeldung ohne Inhalt. */
public record PrologueReadyPayload() implements CustomPacketPayload {
    /**
     * The single value returned by the unit codec on every decode.
     */
    public static final PrologueReadyPayload INSTANCE = new PrologueReadyPayload();

    public static final Type<PrologueReadyPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_prologue", "ready"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PrologueReadyPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
