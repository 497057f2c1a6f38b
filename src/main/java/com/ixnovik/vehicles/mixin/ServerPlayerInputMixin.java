/*
 * Hooks the server's recording of a player's latest client input and forwards that input to the
 * vehicle the player drives. Passengers and players whose root vehicle is something else are
 * ignored.
 */
package com.ixnovik.vehicles.mixin;

import com.ixnovik.vehicles.vehicle.DtcVehicle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards each client input the server accepts to the vehicle the player
 * drives.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerInputMixin {
    /**
     * require = 1 makes Mixin report an error when the injection point is not found, instead of
     * skipping it silently.
     */
    @Inject(
            method = "setLastClientInput(Lnet/minecraft/world/entity/player/Input;)V",
            at = @At("TAIL"),
            require = 1)
    private void dtcVehicles$inputEpoch(Input input, CallbackInfo info) {
        // The double cast is needed because the mixin class is not a ServerPlayer at compile time.
        ServerPlayer player = (ServerPlayer) (Object) this;
        Entity root = player.getRootVehicle();
        if (root instanceof DtcVehicle vehicle && vehicle.isDriver(player)) {
            vehicle.captureServerInput(player, input);
        }
    }
}
