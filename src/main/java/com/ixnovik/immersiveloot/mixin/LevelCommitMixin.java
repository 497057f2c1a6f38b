/*
 * Reports each block change committed on a server level to FurnitureService, passing position, old
 * state and new state. It runs at the head of markAndNotifyBlock, and only for ServerLevel
 * instances while neither snapshot capture nor snapshot restore is in progress.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.FurnitureService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the furniture service once a block change is committed on the
 * server, skipping block snapshot capture and restore.
 */
@Mixin(Level.class)
public abstract class LevelCommitMixin {
  /**
   * HEAD injection without cancellation, so the vanilla notification body still runs in full after
   * the report.
   */
  @Inject(method = "markAndNotifyBlock", at = @At("HEAD"))
  private void functionality$commit(BlockPos pos, LevelChunk chunk, BlockState oldState,
                                    BlockState newState, int flags, int recursionLeft, CallbackInfo info) {
    // The instanceof test drops client levels; both snapshot flags must be false, so changes made
    // during capture or restore are never reported.
    if ((Object) this instanceof ServerLevel level && !level.captureBlockSnapshots && !level.restoringBlockSnapshots) FurnitureService.committed(level, pos, oldState, newState);
  }
}
