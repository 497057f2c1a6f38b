/*
 * Gathers the server-side Minecraft calls the prologue runtime relies on behind static helpers, so
 * callers can teleport players, hold or release chunk-loading tickets, convert block positions to
 * chunks and read the world spawn without touching those APIs directly.
 */
package com.ixnovik.prologue.game;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.ChunkPos;

/** Version-specific Mojang APIs used by the prologue runtime. */
public final class Compat1211 {
    private Compat1211() {}

    public static boolean teleport(ServerPlayer player, ServerLevel level, double x, double y, double z,
            Set<RelativeMovement> relatives, float yaw, float pitch, boolean setCamera) {
        // Optionally make the player its own camera target before teleporting.
        if (setCamera) {
            player.setCamera(player);
        }
        // The result of teleportTo is returned unchanged, so callers can detect a teleport that
        // did not happen.
        return player.teleportTo(level, x, y, z, relatives, yaw, pitch);
    }

    public static void addPortalTicket(ServerLevel level, ChunkPos chunk, int radius) {
        // The ticket is keyed by the chunk's world position, so a later removePortalTicket must
        // pass the same chunk and radius to release it.
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, chunk, radius, chunk.getWorldPosition());
    }

    public static void removePortalTicket(ServerLevel level, ChunkPos chunk, int radius) {
        level.getChunkSource().removeRegionTicket(TicketType.PORTAL, chunk, radius, chunk.getWorldPosition());
    }

    public static ChunkPos chunk(BlockPos pos) { return new ChunkPos(pos); }
    public static BlockPos respawn(ServerLevel level) { return level.getLevelData().getSpawnPos(); }
}
