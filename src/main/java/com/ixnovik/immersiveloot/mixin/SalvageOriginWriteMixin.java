/*
 * Wraps the chunk write inside WorldGenRegion.setBlock, so every block that world generation
 * places is reported after the write, together with the state it replaced. The write itself is
 * left as it was. The original call runs first, and its return value goes back to setBlock
 * unchanged, so vanilla behaviour around the write does not change.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.SalvageOrigins;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands every block that world generation writes into a chunk to {@link SalvageOrigins#recordSurfaceWrite},
 * with the state it replaced.
 */
@Mixin(WorldGenRegion.class)
abstract class SalvageOriginWriteMixin {
  @WrapOperation(method = "setBlock", at = @At(value = "INVOKE",
          target = "Lnet/minecraft/world/level/chunk/ChunkAccess;setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Lnet/minecraft/world/level/block/state/BlockState;"))
  private BlockState b7$recordOrigin(ChunkAccess chunk, BlockPos pos, BlockState state, int flags,
          Operation<BlockState> original) {
    // The write happens before any recording, so the recorder only hears of writes that the chunk
    // has already taken; if the write throws, nothing is recorded.
    BlockState previous = original.call(chunk, pos, state, flags);
    // A write that changed nothing gives no previous state.
    if (previous != null) {
      // The double cast is the usual mixin way to reach the target instance, because to the
      // compiler the mixin class is not a WorldGenRegion.
      SalvageOrigins.recordSurfaceWrite((WorldGenRegion) (Object) this, chunk, pos, previous, state);
    }
    return previous;
  }
}
