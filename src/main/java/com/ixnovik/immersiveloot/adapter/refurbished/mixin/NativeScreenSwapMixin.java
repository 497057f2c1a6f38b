package com.ixnovik.immersiveloot.adapter.refurbished.mixin;

import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureClient;
import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeScreenSwapSupport;
import com.ixnovik.immersiveloot.client.external.ExternalFurnitureClient;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets every container screen, so each one implements the marker interface and can be passed as
 * this.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class NativeScreenSwapMixin implements NativeScreenSwapSupport {
    /**
     * Cancels removal while this screen is being replaced by another view of the
     * same menu, so the menu stays open during the switch.
     */
    @Inject(method = "removed", at = @At("HEAD"), cancellable = true)
    private void dtc$keepNativeMenuDuringViewSwitch(CallbackInfo callback) {
        // Either client can claim the swap. Subclass overrides still run; only the base removal is
        // skipped.
        if (NativeFurnitureClient.replacingSameMenu(this)
                || ExternalFurnitureClient.replacingSameMenu(this)) {
            callback.cancel();
        }
    }
}
