/*
 * Adds a hook at the end of ServerGamePacketListenerImpl.handleMoveVehicle that hands the
 * connection's player to the DtcVehicle at the bottom of their riding stack. require = 1 makes
 * loading fail if the injection point is not found, rather than the game silently counting
 * nothing.
 */
package com.ixnovik.vehicles.mixin;

import com.ixnovik.vehicles.vehicle.DtcVehicle;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts each vehicle-move packet the server accepts from a driver in the packet budget of the
 * vehicle the player drives.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerMoveVehicleMixin {
    /**
     * Shadows the listener's own player field, so this is the player whose connection sent the
     * packet.
     */
    @Shadow
    public ServerPlayer player;

    /**
     * Runs once the server has taken the packet's pose; refused packets return before the tail.
     */
    @Inject(
            method = "handleMoveVehicle(Lnet/minecraft/network/protocol/game/ServerboundMoveVehiclePacket;)V",
            at = @At("TAIL"),
            require = 1)
    private void dtcVehicles$acceptedPacket(ServerboundMoveVehiclePacket packet, CallbackInfo info) {
        // getRootVehicle is the lowest mount in the riding stack, so a player sitting on something
        // that itself rides a DtcVehicle is counted for it.
        if (player.getRootVehicle() instanceof DtcVehicle vehicle) {
            vehicle.captureAcceptedPacket(player);
        }
    }
}
