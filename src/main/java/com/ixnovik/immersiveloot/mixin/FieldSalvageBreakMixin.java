/*
 * Wraps the server-side player block break so salvage logic sees both the whole break and the drop
 * step. The outer wrap opens a FieldSalvageScope around destroyBlock and closes it when the break
 * ends. The inner wrap routes the playerDestroy call through FieldSalvageScope.actual, which
 * receives the vanilla destruction as a callback. playerDestroy runs inside destroyBlock, so
 * actual always runs while the outer scope is open.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.FieldSalvageScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Puts a player's block break into a field salvage scope: the whole break runs inside
 * {@link FieldSalvageScope#open}, and the block's destruction with its drops inside
 * {@link FieldSalvageScope#actual}.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class FieldSalvageBreakMixin {
  /**
   * The game mode's own player field; the breaking player is available before any block code runs.
   */
  @Shadow @Final private ServerPlayer player;

  /**
   * WrapMethod wraps the whole destroyBlock body, including its early returns.
   */
  @WrapMethod(method = "destroyBlock(Lnet/minecraft/core/BlockPos;)Z")
  private boolean b7$salvageScope(BlockPos pos, Operation<Boolean> original) {
    // Try-with-resources closes the scope when the break returns or throws, so it cannot leak into
    // a later break.
    try (FieldSalvageScope scope = FieldSalvageScope.open(player.level(), player, pos)) {
      return original.call(pos);
    }
  }

  /**
   * Only the playerDestroy call inside destroyBlock is wrapped, which is the step that spawns the
   * block's drops.
   */
  @WrapOperation(method = "destroyBlock(Lnet/minecraft/core/BlockPos;)Z", at = @At(value = "INVOKE",
          target = "Lnet/minecraft/world/level/block/Block;playerDestroy(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/item/ItemStack;)V"))
  private void b7$salvageActual(Block block, Level level, Player breaker, BlockPos pos, BlockState state,
          BlockEntity blockEntity, ItemStack tool, Operation<Void> original) {
    // The original call is passed as a callback, so actual decides when vanilla destruction and
    // drops run. Vanilla destruction runs only if actual runs the callback.
    FieldSalvageScope.actual(level, breaker, pos, state, blockEntity, tool,
            () -> original.call(block, level, breaker, pos, state, blockEntity, tool));
  }
}
