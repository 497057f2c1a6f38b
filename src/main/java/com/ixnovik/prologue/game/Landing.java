/*
 * Finds a safe standing spot near a target, teleports players there, and then shields them from
 * suffocation damage for a short time. arrive calls safeSpot, which loads the nearby chunks and
 * searches outward ring by ring using find and standY; on success the player is added to a shared
 * map with a tick countdown. tick must run every server tick to count entries down, drop players
 * who are no longer online and lift anyone stuck in a wall. protects lets damage handling cancel
 * only in-wall damage during that window.
 */
package com.ixnovik.prologue.game;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * B7 序章的落点校正与落地保护。
 */
final class Landing {
    /** 落地后保护持续的 tick 数。 */
    static final int GUARD_TICKS = 30 * 10;
    /** 寻找安全落点的水平搜索半径（格）。 */
    private static final int RADIUS = 12;
    /**
     * Maps player UUID to remaining guard ticks; it is static, so it is shared across levels and
     * kept until forget or clear.
     */
    private static final Map<UUID, Integer> GUARDED = new HashMap<>();

    private Landing() {}

    /** 该列中最高的可站脚位置；没有则返回 {@link Integer#MIN_VALUE}。 */
    static int standY(final Station.Ground ground, final int x, final int z) {
        final int sky = ground.sky(x, z);
        if (sky <= ground.minY()) return Integer.MIN_VALUE;
        // 最多从顶部向下搜索 40 格。
        final int low = Math.max(ground.minY() + 1, sky - 40);
        for (int y = sky + 1; y >= low; y--)
            if (free(ground, x, y, z) && free(ground, x, y + 1, z)
                    && floor(ground, x, y - 1, z)) return y;
        return Integer.MIN_VALUE;
    }

    static boolean free(final Station.Ground ground, final int x, final int y, final int z) {
        final BlockState state = ground.state(x, y, z);
        // Free means no fluid and no collision shape, so plants without collision count as free
        // but water does not.
        return state.getFluidState().isEmpty() && state.getCollisionShape(
                ground.getter(), new BlockPos(x, y, z)).isEmpty();
    }

    static boolean floor(final Station.Ground ground, final int x, final int y, final int z) {
        final BlockState state = ground.state(x, y, z);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        // Leaves are rejected both by tag and by any registry path containing "leaves", which also
        // catches leaf blocks outside the tag.
        if (state.is(BlockTags.LEAVES)
                || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("leaves"))
            return false;
        return state.isFaceSturdy(ground.getter(), new BlockPos(x, y, z), Direction.UP);
    }

    /** 只向上搜索最多 6 格；找不到返回 null。 */
    static Vec3 up(final Station.Ground ground, final int x, final int y, final int z) {
        // Tries lifts 0 through 6, seven heights in all, and the first one that fits wins.
        for (int lift = 0; lift <= 6; lift++) {
            if (free(ground, x, y + lift, z) && free(ground, x, y + lift + 1, z)
                    && floor(ground, x, y + lift - 1, z))
                return new Vec3(x + 0.5, y + lift, z + 0.5);
        }
        return null;
    }

    /** 由近及远按环搜索可站立位置；找不到返回 null，由调用方处理。 */
    static Vec3 find(final Station.Ground ground, final int x, final int z) {
        for (int ring = 0; ring <= RADIUS; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the border of each square ring is checked: ring 0 is the target column,
                    // ring 1 its 8 neighbours, ring 2 the next 16, up to a 25 by 25 area.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    final int y = standY(ground, x + dx, z + dz);
                    if (y != Integer.MIN_VALUE) return new Vec3(x + dx + 0.5, y, z + dz + 0.5);
                }
        return null;
    }

    /** 加载搜索半径内的区块，然后寻找安全落点。 */
    static @Nullable Vec3 safeSpot(final ServerLevel level, final BlockPos preferred) {
        final int x = preferred.getX(), z = preferred.getZ();
        // Shifting by 4 turns block coordinates into chunk coordinates: x = 100 with radius 12
        // covers 88>>4 = 5 to 112>>4 = 7, so chunks 5 through 7 are loaded before find reads the
        // columns.
        for (int cx = (x - RADIUS) >> 4; cx <= (x + RADIUS) >> 4; cx++)
            for (int cz = (z - RADIUS) >> 4; cz <= (z + RADIUS) >> 4; cz++)
                level.getChunk(cx, cz);
        return find(new Station.LevelGround(level), x, z);
    }

    /**
     * 把玩家传送到目标附近的安全落点；只有传送确实到位时才开启落地保护并返回 {@code true}。
     */
    static boolean arrive(final ServerPlayer player, final ServerLevel level,
                          final BlockPos target, final float yRot, final float xRot) {
        final Vec3 spot = safeSpot(level, target);
        if (spot == null) return false;
        player.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), yRot, xRot, true);
        // The exact position comparison confirms the teleport really happened; if it did not, no
        // guard is started.
        if (player.level() == level && player.getX() == spot.x
                && player.getY() == spot.y && player.getZ() == spot.z) {
            guard(player);
            return true;
        }
        return false;
    }

    static void guard(final ServerPlayer player) {
        GUARDED.put(player.getUUID(), GUARD_TICKS);
    }

    static boolean guarded(final ServerPlayer player) {
        return GUARDED.containsKey(player.getUUID());
    }

    /** 保护期内只挡卡墙窒息伤害，其他伤害照常。 */
    static boolean protects(final ServerPlayer player, final DamageSource source) {
        return guarded(player) && source.is(DamageTypes.IN_WALL);
    }

    static void tick(final MinecraftServer server) {
        if (GUARDED.isEmpty()) return;
        final Iterator<Map.Entry<UUID, Integer>> iterator = GUARDED.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, Integer> entry = iterator.next();
            final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Entries end when the player is offline or the count runs out; an entry that starts
            // at 300 is removed on its 300th tick.
            if (player == null || entry.getValue() <= 1) {
                iterator.remove();
                continue;
            }
            entry.setValue(entry.getValue() - 1);
            // 卡在方块里就先向上找空位，找不到再在附近找安全落点。
            if (player.isInWall() && player.level() instanceof ServerLevel level) {
                final BlockPos at = player.blockPosition();
                final Station.LevelGround ground = new Station.LevelGround(level);
                final Vec3 above = up(ground, at.getX(), at.getY(), at.getZ());
                // Going straight up is tried first; the wider fallback search can move the player
                // up to 12 blocks sideways.
                final Vec3 fallback = above != null ? above : safeSpot(level, at);
                if (fallback == null) {
                    // 无处可救：结束保护并告知玩家。
                    iterator.remove();
                    player.sendSystemMessage(
                            Component.translatable("b7_prologue.return.rescue_unavailable"));
                    continue;
                }
                player.teleportTo(level, fallback.x, fallback.y, fallback.z, Set.of(),
                        player.getYRot(), player.getXRot(), false);
                // Resets fall distance so the rescue teleport does not lead to fall damage.
                player.fallDistance = 0;
            }
        }
    }

    static void forget(final UUID player) {
        GUARDED.remove(player);
    }

    static void clear() {
        GUARDED.clear();
    }
}
