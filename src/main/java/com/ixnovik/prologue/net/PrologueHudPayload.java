/*
 * Network payload for a HUD message: a kind code, two strings and a tick count. Kinds are the
 * contiguous constants OBJECTIVE to TITLE, 0 to 4, and decode rejects any other value; both
 * strings are limited to MAX characters when written and read, while ticks is not range-checked.
 */
package com.ixnovik.prologue.net;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** HUD-Nachricht des Prologs. */
public record PrologueHudPayload(int kind, String key, String keyMapping, int ticks)
        implements CustomPacketPayload {
    public static final int OBJECTIVE = 0;
    public static final int HINT = 1;
    public static final int SUBTITLE = 2;
    public static final int NOTICE = 3;
    public static final int TITLE = 4;
    /**
     * Shared limit for key and keyMapping, enforced by writeUtf on send and readUtf on receive.
     */
    private static final int MAX = 128;

    public static final Type<PrologueHudPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("b7_prologue", "hud"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PrologueHudPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public PrologueHudPayload decode(RegistryFriendlyByteBuf buf) {
                    // The kind is validated before anything else is read, so a bad kind aborts
                    // decoding at once.
                    int kind = buf.readVarInt();
                    // For example kind 5 or -1 throws a DecoderException.
                    if (kind < OBJECTIVE || kind > TITLE) {
                        throw new DecoderException("prologue hud kind " + kind);
                    }
                    // Both strings are read with MAX, so a string over 128 characters makes
                    // decoding throw instead of truncating.
                    return new PrologueHudPayload(kind, buf.readUtf(MAX),
                            buf.readUtf(MAX), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, PrologueHudPayload value) {
                    buf.writeVarInt(value.kind);
                    buf.writeUtf(value.key, MAX);
                    buf.writeUtf(value.keyMapping, MAX);
                    // Any int is accepted; as a VarInt a negative value takes five bytes.
                    buf.writeVarInt(value.ticks);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
