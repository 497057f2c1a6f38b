/*
 * Keeps at most one loaded mesh per vehicle kind in a shared EnumMap. load resolves the kind's
 * JSON resource and parses it. It stores the mesh, or removes the kind's entry when the file is
 * absent or parsing throws, so get returns null rather than a stale mesh. Both methods lock the
 * map itself around every access.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.DtcVehicles;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Vehicle models: JSON (parts/quads, see {@link VehicleMesh}), with a
 * slot per {@link VehicleKind}. A missing or unreadable model is logged and
 * clears its slot.
 */
public final class VehicleMeshes {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<VehicleKind, VehicleMesh> MESHES =
        new EnumMap<>(VehicleKind.class);

    private VehicleMeshes() {}

    public static @Nullable VehicleMesh load(ResourceManager manager, VehicleKind kind) {
        Optional<Resource> resource = manager.getResource(DtcVehicles.id("vehicles/" + kind.id() + ".json"));
        VehicleMesh mesh = null;
        if (resource.isEmpty()) {
            LOGGER.error("DTC vehicles: model vehicles/{}.json missing", kind.id());
        } else {
            try (Reader reader = resource.get().openAsReader()) {
                mesh = VehicleMesh.read(reader);
                LOGGER.debug("DTC vehicles: {} loaded, {} quads", kind.id(), mesh.quadCount());
            } catch (Exception e) {
                LOGGER.error("DTC vehicles: model vehicles/{}.json unreadable", kind.id(), e);
            }
        }
        // Only the map update is locked; reading and parsing happen outside the lock.
        synchronized (MESHES) {
            if (mesh != null) MESHES.put(kind, mesh);
            else MESHES.remove(kind);
        }
        // The same value now stored for the kind, or null when the slot was cleared.
        return mesh;
    }

    public static @Nullable VehicleMesh get(VehicleKind kind) {
        synchronized (MESHES) {
            return MESHES.get(kind);
        }
    }
}
