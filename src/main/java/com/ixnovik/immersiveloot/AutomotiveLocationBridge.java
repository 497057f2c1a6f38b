/*
 * Classifies a block position by the kind of building around it, using an optional settlements API
 * that is looked up by reflection on first use. locationKind calls resolve once, asks the API for
 * mission points of interest near the position for tiers 1 to 6, keeps those whose property bounds
 * contain the position, and maps each building id through classifyBuildingId. The reflected Method
 * handles are shared static state. When the API classes are absent or incompatible, the handles
 * stay null and every query answers NONE.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

final class AutomotiveLocationBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENTRY_POINT =
            "de.sevendaystocraft.settlements.runtime.api.DtcSettlementsApi";
    private static final String API =
            "de.sevendaystocraft.settlements.runtime.api.SettlementApi";
    private static final String POI =
            "de.sevendaystocraft.settlements.runtime.api.PoiRecord";
    private static final String BOX =
            "de.sevendaystocraft.settlements.runtime.api.BlockBox";
    /**
     * Only the API's search radius: a point of interest found within it still counts only if its
     * own bounds contain the position.
     */
    private static final int LOOKUP_RADIUS_BLOCKS = 128;
    private static final int MINIMUM_MISSION_TIER = 1;
    private static final int MAXIMUM_MISSION_TIER = 6;

    /**
     * Set once resolution has been tried, whether it worked or not, so a missing or broken API is
     * probed only once per run.
     */
    private static volatile boolean resolved;
    private static volatile Method getApi;
    private static volatile Method findPois;
    private static volatile Method buildingId;
    private static volatile Method propertyBounds;
    private static volatile Method contains;

    private AutomotiveLocationBridge() {
    }

    /**
     * True for every kind except NONE, fuel stations included.
     */
    static boolean isAutomotiveIndustry(ServerLevel level, BlockPos pos) {
        return locationKind(level, pos) != LocationKind.NONE;
    }

    static LocationKind locationKind(ServerLevel level, BlockPos pos) {
        resolve();
        // Reads each volatile field once into a local, so the null check and the calls below use
        // the same handles.
        Method getApi = AutomotiveLocationBridge.getApi;
        Method findPois = AutomotiveLocationBridge.findPois;
        Method buildingId = AutomotiveLocationBridge.buildingId;
        Method propertyBounds = AutomotiveLocationBridge.propertyBounds;
        Method contains = AutomotiveLocationBridge.contains;
        // A failure partway through resolve can leave earlier handles set and later ones null, so
        // all five are checked.
        if (getApi == null || findPois == null || buildingId == null
                || propertyBounds == null || contains == null) {
            return LocationKind.NONE;
        }
        LocationKind result = LocationKind.NONE;
        try {
            Object api = getApi.invoke(null, level.getServer());
            // Each tier is queried separately and every result is merged, so a building listed
            // under any tier from 1 to 6 counts.
            for (int tier = MINIMUM_MISSION_TIER; tier <= MAXIMUM_MISSION_TIER; tier++) {
                Object value = findPois.invoke(
                        api, level, pos, LOOKUP_RADIUS_BLOCKS, tier);
                // A null or non-list answer from the API is skipped rather than treated as an
                // error.
                if (!(value instanceof List<?> pois)) {
                    continue;
                }
                for (Object poi : pois) {
                    if (poi == null) {
                        continue;
                    }
                    Object bounds = propertyBounds.invoke(poi);
                    if (bounds == null || !Boolean.TRUE.equals(contains.invoke(bounds, pos))) {
                        continue;
                    }
                    String identity = (String) buildingId.invoke(poi);
                    // A containing residential building vetoes the whole lookup and returns NONE
                    // at once, even if another containing building already gave a stronger kind.
                    if (residentialBuildingId(identity)) {
                        return LocationKind.NONE;
                    }
                    LocationKind candidate = classifyBuildingId(identity);
                    // The highest ordinal wins: with a gas station and a warehouse both containing
                    // the position the result is INDUSTRIAL, and any repair shop beats both.
                    if (candidate.ordinal() > result.ordinal()) {
                        result = candidate;
                    }
                }
            }
            return result;
        } catch (RuntimeException | ReflectiveOperationException exception) {
            LOGGER.error("DTC Settlements automotive-location bridge failed at {}", pos, exception);
            return LocationKind.NONE;
        }
    }

    static boolean eligibleBuildingId(String identity) {
        return classifyBuildingId(identity) != LocationKind.NONE;
    }

    /**
     * The order of checks sets precedence: residential first, then repair-shop terms, then
     * industrial terms, then fuel-station terms. For example "Garage-Warehouse" normalizes to
     * "garage_warehouse" and is REPAIR_SHOP, while "Gas Station" becomes "gas_station" and is
     * FUEL_STATION.
     */
    static LocationKind classifyBuildingId(String identity) {
        if (identity == null || identity.isBlank()) {
            return LocationKind.NONE;
        }
        String normalized = normalize(identity);
        if (residentialBuildingId(normalized)) {
            return LocationKind.NONE;
        }
        if (containsAny(normalized, "service_station", "auto_shop", "autoshop",
                "automotive", "vehicle_shop", "repair_shop", "repairshop", "mechanic",
                "workshop", "garage", "vehicle_depot")) {
            return LocationKind.REPAIR_SHOP;
        }
        if (containsAny(normalized, "factory", "manufacturing", "assembly_plant",
                "industrial", "warehouse", "company", "firma", "betrieb")
                || normalized.equals("b7_settlements:watertreatmentplant")
                || normalized.equals("b7_cities:watertreatmentplant")) {
            return LocationKind.INDUSTRIAL;
        }
        return containsAny(normalized, "gas_station", "gasstation",
                "filling_station", "petrol_station")
                ? LocationKind.FUEL_STATION : LocationKind.NONE;
    }

    // True for dwelling ids; "house" counts unless it is part of "warehouse".
    private static boolean residentialBuildingId(String identity) {
        if (identity == null || identity.isBlank()) {
            return false;
        }
        // Normalizes here too because locationKind passes the raw id.
        String normalized = normalize(identity);
        return containsAny(normalized, "residential", "apartment", "home", "cabin",
                "villa", "mansion", "bungalow", "farmhouse", "haus", "wohn")
                || normalized.contains("house")
                        && !normalized.contains("warehouse");
    }

    /**
     * Lowercases with the root locale so matching does not depend on the server's default locale.
     * Hyphens and spaces become underscores, so "Auto Shop" and "auto-shop" both match
     * "auto_shop".
     */
    private static String normalize(String identity) {
        return identity.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked locking: the first read keeps later calls cheap, and the second read inside
     * the lock stops two threads from both resolving.
     */
    private static void resolve() {
        if (resolved) {
            return;
        }
        synchronized (AutomotiveLocationBridge.class) {
            if (resolved) {
                return;
            }
            try {
                Class<?> entryPoint = Class.forName(ENTRY_POINT);
                Class<?> api = Class.forName(API);
                Class<?> poi = Class.forName(POI);
                Class<?> box = Class.forName(BOX);
                getApi = entryPoint.getMethod("get", MinecraftServer.class);
                findPois = api.getMethod("findMissionPoisAround",
                        ServerLevel.class, BlockPos.class, int.class, int.class);
                buildingId = poi.getMethod("buildingId");
                propertyBounds = poi.getMethod("propertyBounds");
                contains = box.getMethod("contains", BlockPos.class);
                LOGGER.info("Connected DTC automotive loot to Settlements POI locations");
            } catch (ClassNotFoundException ignored) {
                LOGGER.info("DTC Settlements is absent; location-restricted workshop parts stay disabled");
            } catch (LinkageError | ReflectiveOperationException exception) {
                LOGGER.error("Incompatible DTC Settlements POI API; workshop parts stay disabled", exception);
            } finally {
                // Runs whatever the outcome, so later calls never retry and failed handles stay
                // null.
                resolved = true;
            }
        }
    }

    /**
     * locationKind uses declaration order as priority and keeps the highest ordinal, so reordering
     * these constants changes which kind wins.
     */
    enum LocationKind {
        NONE,
        FUEL_STATION,
        INDUSTRIAL,
        REPAIR_SHOP;
    }
}
