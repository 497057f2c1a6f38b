/*
 * Takes the saved furniture inventories inside an inclusive block region out of FurnitureSavedData
 * before a mission reset, and returns a callback that puts them back if the reset failed. suspend
 * must run on the server thread. It first closes open FurnitureMenu screens inside the region,
 * then removes only records whose chunk is loaded and whose current block still matches the
 * recorded block id. The returned consumer takes the reset's outcome: false restores each entry
 * whose block is unchanged, and true discards them.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

/** Suspends and restores addon furniture records inside a mission reset region. */
public final class MissionFurnitureReset {

	private static final Logger LOGGER = LogUtils.getLogger();

	private MissionFurnitureReset() {
	}

	public static Consumer<Boolean> suspend(ServerLevel level, BlockPos from, BlockPos to) {
		if (!level.getServer().isSameThread())
			throw new IllegalStateException("Mission furniture reset requires the server thread");
		for (ServerPlayer player : level.players())
			if (player.containerMenu instanceof FurnitureMenu menu && inside(menu.position(), from, to))
				player.closeContainer();

		FurnitureSavedData data = FurnitureSavedData.get(level);
		Map<BlockPos, Suspended> suspended = new LinkedHashMap<>();
		for (Map.Entry<String, FurnitureSavedData.Entry> record : data.entries().entrySet()) {
			BlockPos pos;
			try {
				// Keys are packed BlockPos longs stored as decimal strings; a key that doesn't
				// parse is left in place.
				pos = BlockPos.of(Long.parseLong(record.getKey()));
			} catch (NumberFormatException invalid) {
				continue;
			}
			if (!inside(pos, from, to) || !level.hasChunkAt(pos))
				continue;
			var block = level.getBlockState(pos).getBlock();
			if (BuiltInRegistries.BLOCK.getKey(block).toString().equals(record.getValue().block))
				suspended.put(pos, new Suspended(block, record.getValue()));
		}
		// Removal happens after the loop so the entries map isn't modified while it is being
		// iterated.
		for (BlockPos pos : suspended.keySet())
			data.remove(pos);

		return success -> {
			if (!success) {
				suspended.forEach((pos, previous) -> {
					if (!level.hasChunkAt(pos) || level.getBlockState(pos).getBlock() != previous.block()
							|| !data.restoreMissionEntry(pos, previous.entry()))
						LOGGER.error("Could not restore addon furniture inventory after failed mission reset at {}", pos);
				});
			}
			// Clearing drops the held entries, so a second call restores nothing.
			suspended.clear();
		};
	}

	/**
	 * Inclusive on both ends; from must be the minimum corner on each axis.
	 */
	private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
		return pos.getX() >= min.getX() && pos.getX() <= max.getX()
				&& pos.getY() >= min.getY() && pos.getY() <= max.getY()
				&& pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
	}

	private record Suspended(Block block, FurnitureSavedData.Entry entry) {}
}
