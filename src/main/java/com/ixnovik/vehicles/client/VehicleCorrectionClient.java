/*
 * Handles a pose correction for a vehicle and applies it only if the local player's root vehicle
 * is that vehicle and the local instance is authoritative. It then snaps the vehicle to the
 * corrected position and yaw, keeps its own pitch, and echoes the result to the server.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.network.VehiclePoseCorrectionPayload;
import com.ixnovik.vehicles.vehicle.DtcVehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;

/** Applies authoritative pose corrections to the side that owns vehicle simulation. */
public final class VehicleCorrectionClient {
    private VehicleCorrectionClient() {}

    public static void apply(VehiclePoseCorrectionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.getConnection() == null) return;
        Entity entity = minecraft.level.getEntity(payload.entityId());
        if (!(entity instanceof DtcVehicle vehicle)
                || minecraft.player.getRootVehicle() != vehicle
                || !vehicle.isLocalInstanceAuthoritative()) return;
        // Cancel any running interpolation so it does not keep moving the vehicle toward its old
        // target after the snap.
        if (vehicle.isInterpolating()) vehicle.getInterpolation().cancel();
        vehicle.absSnapTo(payload.x(), payload.y(), payload.z(), payload.yaw(), vehicle.getXRot());
        // The move packet reports the corrected pose, so the server sees the position the client
        // now holds.
        minecraft.getConnection().send(ServerboundMoveVehiclePacket.fromEntity(vehicle));
    }
}
