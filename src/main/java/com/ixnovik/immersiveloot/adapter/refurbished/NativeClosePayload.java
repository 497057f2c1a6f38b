/*
 * Carries from server to client a furniture position, a profile id and a flag that is true only
 * when the provider's open property read false as the menu closed. The codec writes the position,
 * then the profile id limited to 128 characters, then the boolean, and decode reads them in that
 * same order, so both must change together.
 */
package com.ixnovik.immersiveloot.adapter.refurbished;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-authorized furniture-local state together with exact profile and position authority. */
public record NativeClosePayload(BlockPos position, String profileId, boolean closing)
        implements CustomPacketPayload {
    /**
     * The payload id, which the client must register under the same value to receive it.
     */
    public static final Type<NativeClosePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_loot", "native_close"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeClosePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public NativeClosePayload decode(RegistryFriendlyByteBuf buffer) {
                    // readUtf(128) matches the encoder's limit and rejects longer incoming
                    // strings.
                    return new NativeClosePayload(buffer.readBlockPos(), buffer.readUtf(128),
                            buffer.readBoolean());
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer,
                                             NativeClosePayload packet) {
                    buffer.writeBlockPos(packet.position); buffer.writeUtf(packet.profileId, 128);
                    buffer.writeBoolean(packet.closing);
                }
            };

    /**
     * A mutable position passed in is stored as an immutable copy, so later changes by the sender
     * do not alter the payload.
     */
    public NativeClosePayload { position = position.immutable(); }
    @Override public Type<NativeClosePayload> type() { return TYPE; }
}
