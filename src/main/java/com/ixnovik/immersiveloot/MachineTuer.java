/*
 * Lets a player toggle the door of a loot furniture block by aiming at the door's geometry.
 * `tuerZiel` raycasts from the eyes, reads the block's per-state box lists through `daten`, and
 * picks a target state with `ziel`. `schalten` then re-checks permission and that the block is
 * unchanged before setting that state. `daten` reads the block contract by reflection and caches
 * it per `Block` instance, including negative results. Any failure sets the shared `aus` flag,
 * after which `daten` and `tuerZiel` return null for the rest of the run.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Geometriebasierte Tuer-Stufen fuer B7_LOOT-Moebel. */
public final class MachineTuer {

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Keyed by Block identity; Optional.empty records a block that is not a toggleable contract,
	 * so the reflection runs only once per block.
	 */
	private static final Map<Block, Optional<Daten>> CACHE = new IdentityHashMap<>();
	/**
	 * Nudge along the look vector in block units (0.064 model units after the ×16 scale), so a hit
	 * on a box face lands inside that box.
	 */
	private static final double SCHUB = 0.004;
	/**
	 * Tolerance in model units (1/16 block), used both to reject degenerate boxes and as the
	 * containment margin.
	 */
	private static final double TOL = 0.01;
	/**
	 * Counts successful toggles only; it is incremented after setState has succeeded.
	 */
	public static final AtomicInteger GESCHALTET = new AtomicInteger();
	/**
	 * Once set, it is never cleared, so daten and tuerZiel return null from then on.
	 */
	private static boolean aus;

	private MachineTuer() {
	}

	public static boolean umschaltbar(BlockState state) {
		return daten(state) != null;
	}

	public static boolean offenUmschaltbar(BlockState state) {
		Daten d = daten(state);
		// Any state value other than the closed one counts as open, including intermediate stages.
		return d != null && state.getValue(d.zustand()) != zu(state);
	}

	/**
	 * Accepted only when part and state are IntegerProperty, states is 2 to 4, and boxesByState
	 * has at least one entry per state. Synchronized because callers share the cache and the flag.
	 */
	static synchronized Daten daten(BlockState state) {
		if (aus || state == null)
			return null;
		Block block = state.getBlock();
		Optional<Daten> cached = CACHE.get(block);
		if (cached != null)
			return cached.orElse(null);
		Daten daten = null;
		try {
			Class<?> cls = MachineLoot.BLOCK;
			if (cls != null && cls.isInstance(block)) {
				Object spec = cls.getField("spec").get(block);
				if (spec != null && spec.getClass().getField("toggle").getBoolean(spec)) {
					Object part = cls.getField("part").get(block);
					Object stateProperty = cls.getField("state").get(block);
					int states = spec.getClass().getField("states").getInt(spec);
					Object boxes = spec.getClass().getField("boxesByState").get(spec);
					if (part instanceof IntegerProperty teil && stateProperty instanceof IntegerProperty zustand
							&& states >= 2 && states <= 4 && boxes instanceof List<?>)
						if (((List<?>) boxes).size() >= states)
							daten = new Daten(teil, zustand, states, (List<List<List<double[]>>>) boxes);
				}
			}
		} catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
			// A broken contract disables the feature for every block, not just this one, and
			// nothing is cached for the failing block.
			aus = true;
			LOGGER.warn("B7_LOOT Containertueren: Moebel-Vertrag nicht lesbar ({}); Tueren bleiben wie bisher",
					e.toString());
			return null;
		}
		CACHE.put(block, Optional.ofNullable(daten));
		return daten;
	}

	private static int zu(BlockState state) {
		MachineLoot.Info info = MachineLoot.info(state);
		// Closed and open values come from the first compartment; without compartments it falls
		// back to 0 closed and 1 open.
		return info == null || info.faecher().isEmpty() ? 0 : info.faecher().get(0).zu();
	}

	private static int offen(BlockState state) {
		MachineLoot.Info info = MachineLoot.info(state);
		return info == null || info.faecher().isEmpty() ? 1 : info.faecher().get(0).offen();
	}

	public static Treffer tuerZiel(ServerPlayer player) {
		if (aus || player == null)
			return null;
		try {
			ServerLevel level = player.level();
			Vec3 augen = player.getEyePosition();
			Vec3 blick = player.getLookAngle();
			// OUTLINE makes the ray hit the block's outline shape, so thin door panels can be
			// targeted; reach gets an extra quarter block.
			Vec3 ende = augen.add(blick.scale(player.blockInteractionRange() + 0.25));
			BlockHitResult treffer = level.clip(new ClipContext(augen, ende, ClipContext.Block.OUTLINE,
					ClipContext.Fluid.NONE, player));
			if (treffer.getType() != HitResult.Type.BLOCK || treffer.isWorldBorderHit())
				return null;

			BlockPos pos = treffer.getBlockPos();
			BlockState state = level.getBlockState(pos);
			Daten daten = daten(state);
			if (daten == null)
				return null;
			int ziel = ziel(daten, state, treffer, blick);
			if (ziel < 0)
				return null;
			// Permission in schalten is checked against the anchor from MachineLoot.anchor, while
			// pos is the block whose state changes.
			return new Treffer(pos.immutable(), MachineLoot.anchor(level, pos).immutable(), state,
					state.getValue(daten.zustand()), ziel);
		} catch (RuntimeException | LinkageError e) {
			aus = true;
			LOGGER.warn("B7_LOOT Containertueren abgeschaltet ({})", e.toString());
			return null;
		}
	}

	public static void schalten(ServerPlayer player, Treffer treffer) {
		try {
			ServerLevel level = player.level();
			// BlockState is compared by identity, so if anything changed the block since tuerZiel,
			// the stale target is dropped.
			if (!level.mayInteract(player, treffer.anker()) || level.getBlockState(treffer.pos()) != treffer.state()
					|| treffer.ziel() == treffer.vorher())
				return;
			if (!MachineLoot.setState(level, treffer.pos(), treffer.ziel()))
				return;
			MachineLoot.Info info = MachineLoot.info(treffer.state());
			if (info != null)
				MachineLoot.sound(level, treffer.pos(), info, treffer.ziel() != zu(treffer.state()));
			GESCHALTET.incrementAndGet();
			LOGGER.info("B7_LOOT Containertuer {} {} -> {} bei {} ({})",
					BuiltInRegistries.BLOCK.getKey(treffer.state().getBlock()), treffer.vorher(), treffer.ziel(),
					treffer.anker().toShortString(), player.getScoreboardName());
		} catch (RuntimeException | LinkageError e) {
			aus = true;
			LOGGER.warn("B7_LOOT Containertueren abgeschaltet ({})", e.toString());
		}
	}

	/**
	 * Example: a hit at (10.5, 64.25, 3.9) in block (10, 64, 3) gives model coordinates (8, 4,
	 * 14.4) before the nudge. Returns -1 when the current state is out of range, no door box was
	 * hit, or closed equals open.
	 */
	static int ziel(Daten daten, BlockState state, BlockHitResult treffer, Vec3 blick) {
		int teil = state.getValue(daten.teil());
		int aktuell = state.getValue(daten.zustand());
		if (aktuell < 0 || aktuell >= daten.zustaende())
			return -1;

		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		BlockPos pos = treffer.getBlockPos();
		// Trefferpunkt leicht in Blickrichtung verschieben, damit er innerhalb der Box liegt
		Vec3 punkt = treffer.getLocation().add(blick.normalize().scale(SCHUB));
		double lx = (punkt.x - pos.getX()) * 16.0;
		double ly = (punkt.y - pos.getY()) * 16.0;
		double lz = (punkt.z - pos.getZ()) * 16.0;

		double[] getroffen = null;
		// The first matching box wins; boxes present in every state are frame rather than door, so
		// hitting them toggles nothing.
		for (double[] box : kasten(daten, aktuell, teil))
			if (innen(box, facing, lx, ly, lz) && !gemeinsam(daten, teil, box)) {
				getroffen = box;
				break;
			}
		if (getroffen == null)
			return -1;

		int zu = zu(state);
		int offen = offen(state);
		if (zu == offen)
			return -1;
		if (aktuell == zu)
			return offen;
		if (aktuell == offen)
			return zu;
		// Intermediate stage: if the hit box also belongs to the open state's geometry, close;
		// otherwise open.
		return enthaelt(kasten(daten, offen, teil), getroffen) ? zu : offen;
	}

	private static List<double[]> kasten(Daten daten, int zustand, int teil) {
		List<List<double[]>> der_zustand = daten.kasten().get(zustand);
		if (der_zustand == null || der_zustand.isEmpty())
			return List.of();
		// A part index beyond the list is clamped to the last entry, so a state may give one box
		// list to several parts.
		return der_zustand.get(Math.min(teil, der_zustand.size() - 1));
	}

	/** Box ist in allen Zustaenden vorhanden, gehoert also nicht zur Tuer. */
	private static boolean gemeinsam(Daten daten, int teil, double[] box) {
		for (int i = 0; i < daten.zustaende(); i++)
			if (!enthaelt(kasten(daten, i, teil), box))
				return false;
		return true;
	}

	private static boolean enthaelt(List<double[]> boxes, double[] box) {
		for (double[] e : boxes) {
			boolean gleich = e.length == box.length;
			for (int i = 0; gleich && i < e.length; i++)
				gleich = Math.abs(e[i] - box[i]) < 1.0e-6;
			if (gleich)
				return true;
		}
		return false;
	}

	/**
	 * Boxes are {x1, y1, z1, x2, y2, z2} in 0..16 model units; only x and z are rotated, since
	 * facing is horizontal.
	 */
	private static boolean innen(double[] box, Direction facing, double x, double y, double z) {
		double[] p1 = rot(box[0], box[2], facing);
		double[] p2 = rot(box[3], box[5], facing);
		double xMin = Math.max(0.0, Math.min(p1[0], p2[0]));
		double xMax = Math.min(16.0, Math.max(p1[0], p2[0]));
		double zMin = Math.max(0.0, Math.min(p1[1], p2[1]));
		double zMax = Math.min(16.0, Math.max(p1[1], p2[1]));
		double yMin = Math.max(0.0, box[1]);
		double yMax = Math.min(16.0, box[4]);
		// Boxes thinner than TOL on any axis after clamping to the block are ignored.
		if (xMax - xMin < TOL || yMax - yMin < TOL || zMax - zMin < TOL)
			return false;
		return x >= xMin - TOL && x <= xMax + TOL && y >= yMin - TOL && y <= yMax + TOL && z >= zMin - TOL
				&& z <= zMax + TOL;
	}

	/** Dreht Modellkoordinaten (x, z) passend zur Blickrichtung des Blocks. */
	private static double[] rot(double x, double z, Direction facing) {
		return switch (facing) {
		case NORTH -> new double[] { x, z };
		// Example for EAST: box x 2..14, z 0..1 maps to (16, 2) and (15, 14), giving x 15..16, z
		// 2..14.
		case EAST -> new double[] { 16.0 - z, x };
		case SOUTH -> new double[] { 16.0 - x, 16.0 - z };
		case WEST -> new double[] { z, 16.0 - x };
		// UP and DOWN fall back to the unrotated coordinates.
		default -> new double[] { x, z };
		};
	}

	/**
	 * vorher is the state value seen at targeting time, and ziel is the value to set.
	 */
	public record Treffer(BlockPos pos, BlockPos anker, BlockState state, int vorher, int ziel) {}

	/**
	 * kasten is indexed by state, then part, then the list of boxes.
	 */
	record Daten(IntegerProperty teil, IntegerProperty zustand, int zustaende, List<List<List<double[]>>> kasten) {}
}
