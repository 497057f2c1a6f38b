/*
 * Credits loot experience to the player inside FurnitureLootService.generate, just before each
 * call to roll. Unlike the chest hook, the credit does not depend on what the roll returns.
 * LootErfahrung then skips null players or gives nothing once it has been switched off.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.erfahrung.LootErfahrung;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hängt die Beute-Erfahrung an den Möbel-Generator: Vor jeder Auslosung über {@code roll(...)} wird dem
 * Spieler Erfahrung gutgeschrieben.
 */
@Mixin(targets = "com.ixnovik.immersiveloot.FurnitureLootService")
abstract class LootErfahrungMoebelMixin {
  /**
   * Matches every roll call with this exact signature inside generate, since no ordinal is given,
   * so a generate with several rolls credits once per roll.
   */
  @Inject(
          method = "generate",
          at = @At(
                  value = "INVOKE",
                  target = "Lcom/ixnovik/immersiveloot/FurnitureLootService;roll(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lcom/ixnovik/immersiveloot/FurnitureProfile;JLjava/lang/String;)Lcom/ixnovik/immersiveloot/FurnitureLootService$Generated;"
          )
  )
  private static void b7$lootEp(CallbackInfo info, @Local(argsOnly = true) ServerPlayer player) {
    // Runs before roll executes, so the credit is granted even if that roll yields nothing.
    LootErfahrung.gutschreiben(player);
  }
}
