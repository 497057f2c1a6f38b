package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.ExternalLootPresentationService;
import com.ixnovik.immersiveloot.api.LootPresentationApi;
import com.ixnovik.immersiveloot.compat.SettlementsLootPresentationCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attaches a loot presentation to a legacy Settlements authored-node result when Settlements itself
 * did not call the presentation API.
 *
 * <p>Settlements must report success and leave a non-inventory withdrawal menu open that the external
 * presentation service does not already track. Failures of the external API leave the legacy open alone.
 */
@Pseudo
@Mixin(targets = "de.sevendaystocraft.settlements.runtime.loot.LootNodeInteractionService", remap = false)
abstract class SettlementsLootNodeInteractionMixin {
  @Inject(method = "openAuthoredNode(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/phys/BlockHitResult;)Z",
          at = @At("RETURN"), require = 0, remap = false)
  private void dtc$attachLegacySettlementsPresentation(
      ServerPlayer player, BlockHitResult hit, CallbackInfoReturnable<Boolean> callback) {
    // Only a successful open with both a player and a hit is considered.
    if (!Boolean.TRUE.equals(callback.getReturnValue()) || player == null || hit == null) return;
    try {
      AbstractContainerMenu menu = player.containerMenu;
      // This skips the inventory, non-withdrawal menus and menus already tracked, so a
      // presentation is never attached twice.
      if (menu == null || menu == player.inventoryMenu
          || !SettlementsLootPresentationCompat.isWithdrawalMenu(menu)
          || ExternalLootPresentationService.tracks(player, menu)) return;
      BlockPos target = hit.getBlockPos();
      // Components are taken at the hit block's position after Settlements has opened the menu.
      LootPresentationApi.attach(
          player,
          menu,
          hit,
          SettlementsLootPresentationCompat.authoritativeComponents(player, target));
    } catch (LinkageError | RuntimeException incompatibleExternalApi) {
      // The already-opened Settlements screen survives; only the optional presentation is dropped.
    }
  }
}
