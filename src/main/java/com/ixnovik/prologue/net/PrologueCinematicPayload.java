/*
 * Network payload holding a stage code and a three-component look target as doubles. Stage codes
 * are the constants RESET to STAND, a contiguous range from 0 to 5; decode rejects anything
 * outside it, while encode writes any int, so an invalid stage only fails on the receiving side.
 */
package com.ixnovik.prologue.net;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Stufen der Prolog-Zwischensequenz mit Blickziel. */
public record PrologueCinematicPayload(int stage, double lookX, double lookY, double lookZ)
        implements CustomPacketPayload {
    /**
     * Decode checks stage against RESET and STAND as bounds, so a new stage beyond 5 also needs
     * that check widened.
     */
    public static final int RESET = 0;
    public static final int KNOCKOUT = 1;
    public static final int BLACKOUT = 2;
    public static final int FADE_IN = 3;
    public static final int DRAG = 4;
    public static final int STAND = 5;

    public static final Type<PrologueCinematicPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_prologue", "cinematic"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PrologueCinematicPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public PrologueCinematicPayload decode(RegistryFriendlyByteBuf buf) {
                    // The stage is a VarInt, so values 0 to 5 take one byte each.
                    int stage = buf.readVarInt();
                    // For example a stage of 6 or -1 throws a DecoderException before the three
                    // doubles are read.
                    if (stage < RESET || stage > STAND) {
                        throw new DecoderException("prologue cinematic stage " + stage);
                    }
                    // The doubles are read in the order x, y, z, matching encode.
                    return new PrologueCinematicPayload(stage, buf.readDouble(),
                            buf.readDouble(), buf.readDouble());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, PrologueCinematicPayload value) {
                    buf.writeVarInt(value.stage);
                    buf.writeDouble(value.lookX);
                    buf.writeDouble(value.lookY);
                    buf.writeDouble(value.lookZ);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
