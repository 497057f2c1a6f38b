/*
 * Network payload describing a compartment switch in an open furniture menu: the container id,
 * block position, profile id, compartment, slot count, a digest string and an accepted flag.
 * Encode writes these seven fields in one fixed order and decode reads them back in that order.
 * Decode then passes the container id, compartment and slot count to
 * FurnitureMenu.validateSwitchBounds before it hands the payload on.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FurnitureSwitchPayload(int containerId, BlockPos pos, String profileId, int compartment, int slots,
                                     String digest, boolean accepted) implements CustomPacketPayload {

    public static final Type<FurnitureSwitchPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath(ImmersiveLootMod.ID, "furniture_switch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FurnitureSwitchPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FurnitureSwitchPayload decode(RegistryFriendlyByteBuf in) {
                    FurnitureSwitchPayload payload = new FurnitureSwitchPayload(in.readVarInt(),
                            in.readBlockPos(), in.readUtf(128),
                            in.readVarInt(), in.readVarInt(), in.readUtf(64), in.readBoolean());
                    // The bounds check runs on every decoded packet, so wire values reach the rest
                    // of the code only after FurnitureMenu.validateSwitchBounds has seen them.
                    FurnitureMenu.validateSwitchBounds(payload.containerId,
                            payload.compartment, payload.slots);
                    return payload;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf out, FurnitureSwitchPayload payload) {
                    out.writeVarInt(payload.containerId);
                    out.writeBlockPos(payload.pos);
                    out.writeUtf(payload.profileId, 128);
                    out.writeVarInt(payload.compartment);
                    out.writeVarInt(payload.slots);
                    // The digest is capped at 64 characters and the profile id at 128, on both the
                    // write side and the read side. A longer string fails to encode.
                    out.writeUtf(payload.digest, 64);
                    out.writeBoolean(payload.accepted);
                }
            };

    @Override
    public Type<FurnitureSwitchPayload> type() {
        return TYPE;
    }
}
