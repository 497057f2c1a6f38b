/*
 * Loads the town layout from a JSON resource into one immutable, lazily built instance, and
 * answers two geometric queries over it. The private constructor reads the parsed root through the
 * pos, vec and box helpers into final fields. It stores lists with List.copyOf, so callers cannot
 * change them. The insideTown method tests a point against the rounded boundary rectangle, and
 * sewerIndex finds the nearest sewer path node. The Box record converts the inclusive block ranges
 * in the JSON into containment checks and entity bounding boxes.
 */
package com.ixnovik.prologue.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Layout metadata of the town, read once from town.json on the classpath.
 */
public final class PrologueMeta {

	public final Vec3 spawn;
	/**
	 * Read as the fourth element of the same "spawn" array that holds x, y and z.
	 */
	public final float spawnYaw;

	/**
	 * Taken from the door's "lower" entry, so this is the bottom block of the door.
	 */
	public final BlockPos door;
	public final BlockPos plate;

	public final BlockPos lockLight;
	public final Box hall;
	public final Box anteroom;
	public final Box house;
	public final Box lab;

	public final Box corridor;
	public final Box collapse;
	public final BlockPos securityDoor;
	public final BlockPos securityLight;

	// --- sleeping zombies: position + facing ---
	public final List<Sleeper> sleepers;

	public final Box catchZone;
	public final Box exitDoor;
	public final BlockPos stairTop;
	public final Vec3 knockoutLook;
	public final Vec3 knockoutSpot;
	public final List<Vec3> dragRoute;
	public final Vec3 zombieGoal;
	public final Vec3 policeNote;
	public final Vec3 report;
	public final BlockPos wrenchBarrel;
	public final BlockPos radio;
	public final Box tutorialZone;
	public final Box radioZone;

	// --- the town boundary: a rectangle with rounded corners of radius boundR ---
	public final int boundX0;
	public final int boundZ0;
	public final int boundX1;
	public final int boundZ1;
	public final int boundR;

	// --- the sewer ---
	public final int sewerFloor;
	/** Path nodes, one block above the sewer floor. */
	public final List<BlockPos> sewerPath;

	public final List<Resident> residents;

	/**
	 * Every key except "residents" is required, because a missing key makes a getAs call return
	 * null and the next access throws. That exception reaches get(), which wraps it.
	 */
	private PrologueMeta(JsonObject root) {
		JsonArray sp = root.getAsJsonArray("spawn");
		spawn = new Vec3(sp.get(0).getAsDouble(), sp.get(1).getAsDouble(), sp.get(2).getAsDouble());
		spawnYaw = sp.get(3).getAsFloat();

		door = pos(root.getAsJsonObject("door").get("lower"));
		plate = pos(root.get("plate"));
		lockLight = pos(root.get("lock_light"));
		hall = box(root.getAsJsonObject("zones").get("hall"));
		anteroom = box(root.getAsJsonObject("zones").get("anteroom"));
		house = box(root.getAsJsonObject("zones").get("house"));
		// The lab box comes from the "labor" entry under "rooms", the same id SettlementsBridge
		// uses as its room name.
		lab = box(root.getAsJsonObject("rooms").get("labor"));
		corridor = box(root.getAsJsonObject("corridor").get("box"));
		collapse = box(root.getAsJsonObject("collapse").get("box"));
		securityDoor = pos(root.getAsJsonObject("security_door").get("lower"));
		securityLight = pos(root.get("security_light"));

		List<Sleeper> s = new ArrayList<>();
		for (var e : root.getAsJsonArray("sleepers")) {
			JsonObject o = e.getAsJsonObject();
			s.add(new Sleeper(pos(o.get("pos")), o.get("yaw").getAsFloat()));
		}
		sleepers = List.copyOf(s);

		catchZone = box(root.get("catch_zone"));
		exitDoor = box(root.get("exit_door"));
		stairTop = pos(root.get("stair_top"));
		knockoutLook = vec(root.get("knockout_look"));
		knockoutSpot = vec(root.get("knockout_spot"));
		List<Vec3> drag = new ArrayList<>();
		for (var e : root.getAsJsonArray("drag_route")) drag.add(vec(e));
		dragRoute = List.copyOf(drag);
		zombieGoal = vec(root.get("zombie_goal"));
		policeNote = vec(root.get("police_note"));
		report = vec(root.get("report"));
		wrenchBarrel = pos(root.get("wrench_barrel"));
		radio = pos(root.get("radio"));
		tutorialZone = box(root.get("tutorial_zone"));
		radioZone = box(root.get("radio_zone"));

		JsonObject boundary = root.getAsJsonObject("boundary");
		JsonArray rect = boundary.getAsJsonArray("rect");
		boundX0 = rect.get(0).getAsInt();
		boundZ0 = rect.get(1).getAsInt();
		boundX1 = rect.get(2).getAsInt();
		boundZ1 = rect.get(3).getAsInt();
		boundR = boundary.get("r").getAsInt();

		sewerFloor = root.getAsJsonObject("sewer").get("floor_y").getAsInt();
		List<BlockPos> path = new ArrayList<>();
		// Each sewer node is a two-element [x, z] pair, and its y is fixed at sewerFloor + 1.
		for (var e : root.getAsJsonObject("sewer").getAsJsonArray("path")) {
			JsonArray c = e.getAsJsonArray();
			path.add(new BlockPos(c.get(0).getAsInt(), sewerFloor + 1, c.get(1).getAsInt()));
		}
		sewerPath = List.copyOf(path);

		List<Resident> r = new ArrayList<>();
		// An absent "residents" key yields an empty list rather than an error.
		if (root.has("residents")) {
			for (var e : root.getAsJsonArray("residents")) {
				JsonObject o = e.getAsJsonObject();
				r.add(new Resident(pos(o.get("home")), o.get("look").getAsInt()));
			}
		}
		residents = List.copyOf(r);
	}

	private static BlockPos pos(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
	}

	private static Vec3 vec(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
	}

	/**
	 * The two corners are normalized per axis, so the JSON may list them in either order. For
	 * example, corners (5,1,9) and (2,4,3) give x0=2, y0=1, z0=3, x1=5, y1=4, z1=9.
	 */
	private static Box box(JsonElement e) {
		JsonArray pair = e.getAsJsonArray();
		BlockPos p0 = pos(pair.get(0));
		BlockPos p1 = pos(pair.get(1));
		return new Box(Math.min(p0.getX(), p1.getX()), Math.min(p0.getY(), p1.getY()),
				Math.min(p0.getZ(), p1.getZ()), Math.max(p0.getX(), p1.getX()),
				Math.max(p0.getY(), p1.getY()), Math.max(p0.getZ(), p1.getZ()));
	}

	/** Inclusive block box. */
	public record Box(int x0, int y0, int z0, int x1, int y1, int z1) {
		public boolean contains(BlockPos pos) {
			return pos.getX() >= x0 && pos.getX() <= x1
					&& pos.getY() >= y0 && pos.getY() <= y1
					&& pos.getZ() >= z0 && pos.getZ() <= z1;
		}

		/** True when the box lies horizontally inside the cells and its bottom lies within
		 *  their vertical span (with a small tolerance below). */
		public boolean encloses(AABB box) {
			// The upper limits add 1 because x1 and z1 are inclusive block indices whose far faces
			// lie one block further out. Only minY is checked vertically, so a tall entity may
			// stick out above y1.
			return box.minX >= x0 && box.maxX <= x1 + 1D
					&& box.minZ >= z0 && box.maxZ <= z1 + 1D
					&& box.minY >= y0 - 0.01D && box.minY <= y1 + 1D;
		}

		public AABB aabb() {
			// Extends one block past x1, y1 and z1 so that the last inclusive block row is
			// covered.
			return new AABB(x0, y0, z0, x1 + 1D, y1 + 1D, z1 + 1D);
		}

		public BlockPos center() {
			// Integer division truncates toward zero. For example, x0=3 and x1=6 give 4, and x0=-5
			// and x1=-2 give -3.
			return new BlockPos((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
		}
	}

	public record Resident(BlockPos home, int look) {}

	public record Sleeper(BlockPos pos, float yaw) {}

	/** A point is inside the town when it lies in the rounded boundary rectangle. */
	public boolean insideTown(double x, double z) {
		// The rectangle test comes first, so points outside the outer edges fail before any corner
		// math.
		if (x < boundX0 || x > boundX1 + 1 || z < boundZ0 || z > boundZ1 + 1) return false;
		// Clamps the point into the inner rectangle shrunk by boundR. Only near a corner does the
		// clamped point differ from the original on both axes, and the circle test then rounds
		// that corner off. Example with boundX0 = boundZ0 = 0, boundX1 = boundZ1 = 99, boundR =
		// 10: the point (2, 2) clamps to (10, 10) with squared distance 128 > 100, so it is
		// outside. The point (5, 50) clamps to (10, 50) with squared distance 25, so it is inside.
		double cx = Math.min(Math.max(x, boundX0 + boundR), (boundX1 + 1) - boundR);
		double cz = Math.min(Math.max(z, boundZ0 + boundR), (boundZ1 + 1) - boundR);
		return (x - cx) * (x - cx) + (z - cz) * (z - cz) <= (double) boundR * boundR;
	}

	/** Index of the sewer path node horizontally closest to a point. */
	public int sewerIndex(Vec3 pos) {
		// With an empty sewer path the loop does not run and 0 is returned.
		int best = 0;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < sewerPath.size(); i++) {
			BlockPos p = sewerPath.get(i);
			// Distances are measured to block centres (+0.5) on x and z only; the height of the
			// point is ignored.
			double d = (p.getX() + 0.5D - pos.x) * (p.getX() + 0.5D - pos.x)
					+ (p.getZ() + 0.5D - pos.z) * (p.getZ() + 0.5D - pos.z);
			// The strict comparison makes the lowest index win a tie.
			if (d < bestDist) {
				bestDist = d;
				best = i;
			}
		}
		return best;
	}

	private static PrologueMeta instance;

	/**
	 * Synchronized so that concurrent first calls parse the file only once.
	 */
	public static synchronized PrologueMeta get() {
		if (instance == null) {
			try (InputStream in = PrologueMeta.class.getResourceAsStream("/data/b7_prologue/town/town.json")) {
				if (in == null) throw new IllegalStateException("town.json missing");
				instance = new PrologueMeta(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			} catch (Exception e) {
				// The missing-resource exception above is also caught here and rewrapped. Since
				// instance stays null on any failure, the next call tries to load again.
				throw new IllegalStateException("DTC Prologue: town.json unreadable", e);
			}
		}
		return instance;
	}
}
