/*
 * Registers a point of interest for the house and its lab room with an external settlements API,
 * reaching every type and method through reflection. register obtains the API object for the
 * server and returns early if a record with the fixed POI UUID already exists. Otherwise it builds
 * two boxes, one sleeper anchor per PrologueMeta sleeper, a room and the record, then passes the
 * record to registerPoi. Lookup and invocation failures reach the caller as
 * ReflectiveOperationException.
 */
package com.ixnovik.prologue.game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Registers the lab room of Haus 17 with DTC Settlements' registry.
 *  Reached by reflection, so DTC Settlements stays an optional dependency. */
final class SettlementsBridge {

	/**
	 * A name-based UUID from a fixed string is the same on every run, which lets the existence
	 * check in register find a record from an earlier session.
	 */
	static final UUID POI = UUID.nameUUIDFromBytes(
		"b7_prologue:haus17".getBytes(StandardCharsets.UTF_8));
	static final String ROOM = "labor";

	private static final String API = "de.sevendaystocraft.settlements.runtime.api.";

	private SettlementsBridge() {}

	static void register(MinecraftServer server, PrologueMeta meta, String dim) throws ReflectiveOperationException {
		ClassLoader cl = SettlementsBridge.class.getClassLoader();
		Class<?> api = Class.forName(API + "DtcSettlementsApi", true, cl);
		Object settlements = api.getMethod("get", MinecraftServer.class).invoke(null, server);
		Method getPoi = settlements.getClass().getMethod("getPoiByUuid", UUID.class);
		getPoi.setAccessible(true);
		// Returning here makes repeated calls register the record only once.
		if (((Optional<?>) getPoi.invoke(settlements, POI)).isPresent()) {
			return;
		}

		Class<?> blockBox = Class.forName(API + "BlockBox", true, cl);
		Class<?> worldPoint = Class.forName(API + "WorldPoint", true, cl);
		Class<?> sleeper = Class.forName(API + "WorldSleeperAnchor", true, cl);
		Class<?> room = Class.forName(API + "WorldRoom", true, cl);
		Class<?> poi = Class.forName(API + "PoiRecord", true, cl);
		// A raw Enum is used because the enum type is known only at runtime. A missing constant
		// throws IllegalArgumentException, not a reflective exception.
		@SuppressWarnings({"unchecked", "rawtypes"})
		Enum sleeperType = Enum.valueOf(
			(Class) Class.forName("de.sevendaystocraft.settlements.common.model.SleeperType", true, cl),
			"EXPLORATION_SLEEPER");

		PrologueMeta.Box lab = meta.lab;
		PrologueMeta.Box house = meta.house;
		// The constructor is matched by parameter count alone, so these arguments must follow the
		// order and types of that constructor; the ints are autoboxed.
		Object labBox = ctor(blockBox, 6)
			.newInstance(lab.x0(), lab.y0(), lab.z0(), lab.x1(), lab.y1(), lab.z1());
		Object houseBox = ctor(blockBox, 6)
			.newInstance(house.x0(), house.y0(), house.z0(), house.x1(), house.y1(), house.z1());

		List<Object> sleepers = new ArrayList<>();
		int i = 0;
		for (PrologueMeta.Sleeper s : meta.sleepers) {
			Object p = ctor(worldPoint, 4)
				.newInstance(dim, s.pos().getX(), s.pos().getY(), s.pos().getZ());
			// Anchors get ids haus17_0, haus17_1 and so on, in the order of meta.sleepers, and the
			// sleeper yaw is passed twice.
			sleepers.add(ctor(sleeper, 23).newInstance(
				"haus17_" + i++, p,
				0.5D, 0.0D, 0.5D, (double) s.yaw(), (double) s.yaw(), 0.0D,
				"minecraft:zombie", "",
				ROOM, ROOM, Boolean.TRUE, 1.0D, 1, 5, Boolean.FALSE, Boolean.FALSE,
				"standing", 8.0D, 0, 1.0D, sleeperType));
		}

		Object labRoom = ctor(room, 6)
			.newInstance(ROOM, labBox, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, List.of(ROOM));

		Object record = ctor(poi, 23).newInstance(
			POI, UUID.nameUUIDFromBytes("b7_prologue:town".getBytes(StandardCharsets.UTF_8)),
			"b7_prologue:haus17", dim,
			houseBox, labBox, houseBox,
			List.of(), List.of(), sleepers,
			List.of(labRoom), List.of(), List.of(),
			List.of(), List.of(), null, null,
			0, false, 17L, 1, 5, null);

		Method register = settlements.getClass().getMethod("registerPoi", poi);
		register.setAccessible(true);
		register.invoke(settlements, record);
	}

	/** The first public constructor of the type with the given parameter count. */
	private static Constructor<?> ctor(Class<?> type, int arity) {
		// getConstructors returns only public constructors, and in no fixed order.
		for (Constructor<?> c : type.getConstructors()) {
			if (c.getParameterCount() == arity) return c;
		}
		throw new IllegalStateException(type.getName() + " has no constructor with " + arity + " parameters");
	}
}
