package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.ExternalLootPresentationService;
import com.ixnovik.immersiveloot.api.LootPresentationApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Safety net for the legacy Settlements loot search dispatcher.
 *
 * <p>The player's open menu is captured at the start of the request. If the player started from the
 * vanilla inventory and the request leaves either no new menu or a menu that is not tracked by the
 * external presentation service, the pending presentation is declined through
 * {@link LootPresentationApi}. Failures of the external API are swallowed.
 */
@Pseudo
@Mixin(targets = "de.sevendaystocraft.settlements.runtime.DtcSettlements", remap = false)
abstract class SettlementsInteractionDispatcherMixin {
  /**
   * This is per thread, so each request reads the menu captured by its own HEAD hook. RETURN
   * removes it after reading, and the next HEAD overwrites any leftover value.
   */
  @Unique
  private static final ThreadLocal<AbstractContainerMenu> dtc$interactionStart = new ThreadLocal<>();

  /**
   * require = 0 lets loading succeed when Settlements lacks this method.
   */
  @Inject(method = "handleLootSearchRequest(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"),
          require = 0, remap = false)
  private static void dtc$captureLegacyInteractionMenu(ServerPlayer player, CallbackInfo callback) {
    // A null player clears any stale capture, so the RETURN hook does nothing.
    if (player == null) {
      dtc$interactionStart.remove();
      return;
    }
    dtc$interactionStart.set(player.containerMenu);
  }

  @Inject(method = "handleLootSearchRequest(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("RETURN"),
          require = 0, remap = false)
  private static void dtc$releaseUnclaimedLegacyAnticipation(ServerPlayer player, CallbackInfo callback) {
    AbstractContainerMenu menuAtStart = dtc$interactionStart.get();
    dtc$interactionStart.remove();
    // Only requests that began in the vanilla inventory are examined. Starting from any other menu
    // leaves the outcome alone.
    if (player == null || menuAtStart == null || menuAtStart != player.inventoryMenu) return;
    try {
      AbstractContainerMenu current = player.containerMenu;
      // There is no new menu: it is either unchanged or back at the inventory.
      if (current == menuAtStart || current == player.inventoryMenu) {
        LootPresentationApi.declineNoMenu(player);
      } else if (current != null && !ExternalLootPresentationService.tracks(player, current)) {
        LootPresentationApi.declineUntracked(player, current);
      }
    } catch (LinkageError | RuntimeException incompatibleExternalApi) {
      // Empty-grant cleanup must never change the legacy fall-through result.
    }
  }
}
