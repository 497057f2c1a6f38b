/*
 * Stops PreOpen$Mach.start before any of its own logic runs when the block at the stored anchor is
 * a toggleable machine door, as judged by MachineTuer.offenUmschaltbar. It reads the shadowed
 * level and anchor fields of the target instance and answers false in that case.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.MachineTuer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bricht den Start des Vorab-Öffnens ab, wenn der Block am Anker eine umschaltbare Maschinen-Tür ist.
 */
@Mixin(targets = "com.ixnovik.immersiveloot.PreOpen$Mach")
abstract class LootTuerOffenMixin {
  /**
   * Shadowed final field of the target; this is the level the anchor position is read from.
   */
  @Shadow @Final ServerLevel level;
  @Shadow @Final BlockPos anchor;

  /**
   * The descriptor pins the overload taking player, source block entity and delay; the hook
   * ignores all three arguments.
   */
  @Inject(method = "start(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/level/block/entity/BlockEntity;I)Z", at = @At("HEAD"), cancellable = true)
  private void b7$offenLassen(ServerPlayer player, BlockEntity source, int delay, CallbackInfoReturnable<Boolean> callback) {
    // The block state is read live at call time, so a door placed or changed after construction
    // still counts.
    if (MachineTuer.offenUmschaltbar(level.getBlockState(anchor))) {
      // Cancelling with false reports the start as not begun.
      callback.setReturnValue(false);
    }
  }
}
