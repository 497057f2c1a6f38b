package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.LootOpenGeometryScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.ChestBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The replicated chest may have a solid block directly above it. While a
 * loot open is in scope for this position, vanilla is told the chest is not
 * blocked so the open is not refused.
 */
@Mixin(ChestBlock.class)
public abstract class ChestLootGeometryMixin {
    @Inject(method = "isBlockedChestByBlock", at = @At("HEAD"), cancellable = true)
    private static void dtc$ignoreBlockAboveForLootKey(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        // This only applies while a loot open is in scope for this position; otherwise vanilla's
        // check runs unchanged, so ordinary chests under solid blocks stay blocked.
        if (LootOpenGeometryScope.active(level, pos)) {
            callback.setReturnValue(false);
        }
    }
}
