/*
 * Network payload carrying the state of one furniture compartment: the block position, a profile
 * id, a compartment number and two flags, open and snapshot. The codec writes these five fields in
 * one fixed order and reads them back in the same order, and type() ties the payload to the
 * furniture_state identifier in the mod namespace.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FurnitureStatePayload(BlockPos pos, String profileId, int compartment, boolean open,
                                    boolean snapshot) implements CustomPacketPayload {

    public static final Type<FurnitureStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath(ImmersiveLootMod.ID, "furniture_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FurnitureStatePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FurnitureStatePayload decode(RegistryFriendlyByteBuf in) {
                    // Reads the fields in exactly the order encode writes them, and caps the
                    // profile id at the same 128 characters the writer uses.
                    return new FurnitureStatePayload(in.readBlockPos(), in.readUtf(128),
                            in.readVarInt(), in.readBoolean(), in.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf out, FurnitureStatePayload payload) {
                    out.writeBlockPos(payload.pos);
                    // writeUtf fails for ids longer than 128 characters, so this limit must agree
                    // with the one in decode.
                    out.writeUtf(payload.profileId, 128);
                    out.writeVarInt(payload.compartment);
                    out.writeBoolean(payload.open);
                    out.writeBoolean(payload.snapshot);
                }
            };

    @Override
    public Type<FurnitureStatePayload> type() {
        return TYPE;
    }
}
