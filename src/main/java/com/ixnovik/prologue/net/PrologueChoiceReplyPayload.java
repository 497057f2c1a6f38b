/*
 * Network payload carrying a token and a boolean; the codec writes the token first, opposite to
 * PrologueChoiceOfferPayload, and limits it to 36 characters in both directions.
 */
package com.ixnovik.prologue.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Antwort des Clients auf ein Auswahlangebot. */
public record PrologueChoiceReplyPayload(String token, boolean start)
        implements CustomPacketPayload {
    /**
     * Registered under its own identifier, distinct from the offer payload's, in the same
     * namespace.
     */
    public static final Type<PrologueChoiceReplyPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_prologue", "choice_reply"));

    /**
     * Here the string comes before the boolean; swapping either side alone would misread every
     * packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrologueChoiceReplyPayload>
            STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PrologueChoiceReplyPayload decode(RegistryFriendlyByteBuf buf) {
            // A token longer than 36 characters makes readUtf throw, so decoding fails instead of
            // truncating.
            return new PrologueChoiceReplyPayload(buf.readUtf(36), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PrologueChoiceReplyPayload value) {
            buf.writeUtf(value.token, 36);
            buf.writeBoolean(value.start);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
