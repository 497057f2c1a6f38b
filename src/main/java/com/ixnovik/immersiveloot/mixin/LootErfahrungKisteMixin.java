package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.erfahrung.LootErfahrung;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hängt die Beute-Erfahrung an den nativen Kisten-Generator: Gibt {@code generate(...)} {@code true}
 * zurück, wird dem Spieler Erfahrung gutgeschrieben.
 */
@Mixin(targets = "com.ixnovik.immersiveloot.NativeLootService")
abstract class LootErfahrungKisteMixin {
  @Inject(
          method = "generate",
          at = @At("RETURN")
  )
  private static void b7$lootEp(CallbackInfoReturnable<Boolean> callback, @Local(argsOnly = true) ServerPlayer player) {
    // Only an explicit true grants experience. Using Boolean.TRUE.equals means a null result
    // grants nothing instead of failing on unboxing.
    if (Boolean.TRUE.equals(callback.getReturnValue())) {
      LootErfahrung.gutschreiben(player);
    }
  }
}
