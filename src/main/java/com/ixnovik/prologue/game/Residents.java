package com.ixnovik.prologue.game;

import com.ixnovik.prologue.DtcPrologue;
import com.ixnovik.prologue.town.Townsfolk;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/**
 * The living side of the town. Each resident is spawned once at their home, as soon as the
 * nearest player is within MOVE_IN_DISTANCE and the spot is entity-ticking.
 */
final class Residents {
	static final double MOVE_IN_DISTANCE = 96.0;
	private static final int EVERY_TICKS = 40;

	private Residents() {}

	/** A resident arrives once; only a ticking spot may receive the entity.
	 *  The distance is squared. */
	static boolean movesIn(boolean alreadyIn, double distSqr, boolean loaded) {
		// Comparing squared distances means the limit is 96² = 9216.
		return !alreadyIn && loaded && distSqr <= MOVE_IN_DISTANCE * MOVE_IN_DISTANCE;
	}

	static void tick(ServerLevel level, List<ServerPlayer> players, PrologueData data, int tick) {
		// Work runs only on ticks that are multiples of 40, tick 0 included.
		if (players.isEmpty() || tick % EVERY_TICKS != 0) return;
		List<PrologueMeta.Resident> residents = PrologueMeta.get().residents;
		for (int i = 0; i < residents.size(); i++) {
			if (data.residentMovedIn(i)) continue;
			BlockPos home = residents.get(i).home();
			// The distance used is the one to the nearest player. The fallback never applies here
			// because players is not empty.
			double dist = players.stream()
				.mapToDouble(p -> p.distanceToSqr(Vec3.atCenterOf(home)))
				.min().orElse(Double.MAX_VALUE);
			if (movesIn(false, dist, level.isPositionEntityTicking(home))) {
				Townsfolk townsfolk = (Townsfolk) DtcPrologue.TOWNSFOLK.get().create(level, EntitySpawnReason.EVENT);
				if (townsfolk != null) {
					// The resident stands at the block centre of the home and faces a random yaw.
					townsfolk.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5,
							level.getRandom().nextFloat() * 360.0F, 0.0F);
					townsfolk.setLook(residents.get(i).look());
					townsfolk.setHomeTo(home, 12);
					townsfolk.addTag("b7_prologue");
					// A resident is marked only after the world accepts the entity, so a rejected
					// spawn is retried on a later pass.
					if (level.addFreshEntity(townsfolk)) {
						data.markResident(i);
					}
				}
			}
		}
	}
}
