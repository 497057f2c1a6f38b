/*
 * Decides at the head of PistonBaseBlock.isPushable whether furniture must stay put. Three checks
 * run in order, and the first one that matches forces false and ends the hook. If none matches,
 * vanilla's own push logic runs unchanged.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.FurnitureAssembly;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.FurnitureSavedData;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PistonBaseBlock.class)
public abstract class PistonMixin {
  @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
  private static void functionality$immovable(BlockState state, Level level, BlockPos pos, Direction moveDirection,
      boolean allowDestroy, Direction pistonFacing, CallbackInfoReturnable<Boolean> callback) {
    FurnitureProfile profile = ProfileRegistry.forState(level, state);
    // First check: the state maps to a profile whose block id is registered as having a saved
    // inventory.
    if (profile != null && IntegrationRegistry.savedInventory(Identifier.parse(profile.blockId()))) {
      callback.setReturnValue(false);
      return;
    }
    // Second check: any furniture assembly resolved at this position makes it immovable, whatever
    // its profile.
    if (FurnitureAssembly.resolve(level, pos).isPresent()) {
      callback.setReturnValue(false);
      return;
    }
    // The saved-data lookup is only done on a ServerLevel; other levels skip this check.
    if (level instanceof ServerLevel server) {
      FurnitureSavedData.Entry anchor = FurnitureSavedData.get(server).find(pos);
      // The anchor entry pins the block only if its stored id equals the registry key string of
      // the current block. For example, an entry for "minecraft:barrel" at a position now holding
      // stone leaves the stone pushable.
      if (anchor != null && anchor.block.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()))
        callback.setReturnValue(false);
    }
  }
}
