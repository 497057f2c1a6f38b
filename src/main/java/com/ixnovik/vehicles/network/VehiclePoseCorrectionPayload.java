/*
 * A network record carrying a vehicle's entity id, position and yaw, with TYPE naming its channel
 * and STREAM_CODEC turning it into bytes and back. Encoder and decoder must keep the same field
 * order, since the reader simply takes the values in sequence.
 */
package com.ixnovik.vehicles.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The pose the server put a driven vehicle back to, sent to its driver, whose client simulates the
 * vehicle and must take the pose over.
 */
public record VehiclePoseCorrectionPayload(int entityId, double x, double y, double z, float yaw)
        implements CustomPacketPayload {

    /**
     * Identifies this payload on the wire as b7_vehicles:pose_correction.
     */
    public static final CustomPacketPayload.Type<VehiclePoseCorrectionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("b7_vehicles", "pose_correction"));

    /** The entity id as a VarInt, the position as three doubles, then the yaw. */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePoseCorrectionPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                // The VarInt takes 1 byte for ids below 128 and at most 5, so a payload is 29 to
                // 33 bytes. The decoder's constructor arguments are evaluated left to right, as
                // Java guarantees, so each read lands in the field written at the same place.
                buf.writeVarInt(payload.entityId);
                buf.writeDouble(payload.x);
                buf.writeDouble(payload.y);
                buf.writeDouble(payload.z);
                buf.writeFloat(payload.yaw);
            }, buf -> new VehiclePoseCorrectionPayload(
                    buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
