/*
 * Carries a driver's seven key states as a custom network payload. The codec packs them into one
 * byte with DriverKeys.bits and rebuilds them with DriverKeys.of when reading.
 */
package com.ixnovik.vehicles.network;

import com.ixnovik.vehicles.vehicle.DriverKeys;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VehicleInputPayload(DriverKeys keys) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VehicleInputPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("b7_vehicles", "driver_keys"));

    /**
     * Forward plus jump writes 1 | 16 = 17. The byte is read back unsigned as 0 to 255, and of
     * ignores bit 7.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleInputPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeByte(payload.keys.bits()),
                    buf -> new VehicleInputPayload(DriverKeys.of(buf.readUnsignedByte())));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
