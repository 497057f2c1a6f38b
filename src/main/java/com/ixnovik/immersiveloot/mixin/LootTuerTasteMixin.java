package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.MachineTuer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Zielt der Spieler beim Öffnen auf eine Maschinen-Tür, wird statt der Kiste die Tür geschaltet,
 * sofern er Zugriff hat. Der Trefferpfad gilt in beiden Fällen als behandelt.
 */
@Mixin(targets = "com.ixnovik.immersiveloot.LootKeyInteractionService")
abstract class LootTuerTasteMixin {
  @Shadow private static boolean mayAccess(ServerPlayer player, BlockPos pos) {
    throw new AssertionError(); // Mixin schreibt auf den Rumpfaufruf um.
  }

  /**
   * This hook sits before the first getEyePosition call in tryOpen, so the door check runs ahead
   * of the normal target lookup.
   */
  @Inject(method = "tryOpen(Lnet/minecraft/server/level/ServerPlayer;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;getEyePosition()Lnet/minecraft/world/phys/Vec3;", ordinal = 0), cancellable = true)
  private static void b7$tuer(ServerPlayer player, CallbackInfoReturnable<Boolean> callback) {
    MachineTuer.Treffer treffer = MachineTuer.tuerZiel(player);
    if (treffer != null) {
      if (mayAccess(player, treffer.pos())) {
        MachineTuer.schalten(player, treffer);
      }
      // The result is true even when access is denied, so the hit counts as handled and the chest
      // path never runs.
      callback.setReturnValue(true);
    }
  }
}
