/*
 * Runs RiderHooks.pose at the tail of HumanoidModel.setupAnim, so the rider pose overrides the
 * pose vanilla just computed; require = 1 makes loading fail if that method is missing.
 */
package com.ixnovik.vehicles.mixin.client;

import com.ixnovik.vehicles.client.RiderHooks;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts a rider's limbs on the vehicle's grips and pegs once the model has set up its own pose.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelRiderMixin {
    @Inject(
            method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V",
            at = @At("TAIL"),
            require = 1)
    private void dtcVehicles$riderPose(HumanoidRenderState state, CallbackInfo info) {
        // Cast through Object because the mixin class is not a HumanoidModel to the compiler.
        RiderHooks.pose((HumanoidModel<?>) (Object) this, state);
    }
}
