/*
 * Network payload carrying a flag and a token string; the hand-written codec writes the boolean
 * first, then the token capped at 36 characters, and decodes in the same order.
 */
package com.ixnovik.prologue.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Auswahlangebot des Servers mit zugehörigem Token. */
public record PrologueChoiceOfferPayload(boolean offered, String token)
        implements CustomPacketPayload {
    /**
     * This identifier must match on both sides for the payload to be routed to its handler.
     */
    public static final Type<PrologueChoiceOfferPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_prologue", "choice_offer"));

    /**
     * Field order is the wire format: decode must read exactly what encode wrote, boolean then
     * string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrologueChoiceOfferPayload>
            STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PrologueChoiceOfferPayload decode(RegistryFriendlyByteBuf buf) {
            // readUtf(36) rejects a longer token with an exception rather than truncating it.
            return new PrologueChoiceOfferPayload(buf.readBoolean(), buf.readUtf(36));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PrologueChoiceOfferPayload value) {
            buf.writeBoolean(value.offered);
            // writeUtf fails on encode if the token exceeds 36 characters, so the sender must keep
            // within the same limit the reader enforces.
            buf.writeUtf(value.token, 36);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
