/*
 * Maps vehicle kind, speed and driver presence to loop volume and pitch, scaling speed against the
 * kind's maximum.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.vehicle.VehicleKind;

public final class VehicleSoundRules {
    private VehicleSoundRules() {}

    /**
     * Motorized kinds are silent without an audible driver; unpowered kinds get a quiet, speed-only
     * clatter once above a minimum speed.
     */
    public static float volume(VehicleKind kind, boolean audibleDriver, float speed) {
        // Capped at 1: speed 5 with max 10 gives 0.5. Unpowered kinds then play 0.15+0.35·0.5 =
        // 0.325.
        float speedFactor = Math.min(1F, Math.abs(speed) / kind.spec().maxSpeed());
        if (!kind.motorized()) {
            return Math.abs(speed) < 0.8F ? 0F : 0.15F + 0.35F * speedFactor;
        }
        if (!audibleDriver) {
            return 0F;
        }
        // Engines range from base at standstill to base+0.4 at full speed, e.g. the truck goes
        // from 0.55 to 0.95.
        float base = kind == VehicleKind.TRUCK ? 0.55F : 0.45F;
        return base + 0.4F * speedFactor;
    }

    public static float pitch(VehicleKind kind, float speed) {
        // Capped at 1.25 so pitch keeps rising past max speed. At the cap a truck reaches
        // 0.7+0.85·1.25 ≈ 1.76.
        float speedFactor = Math.min(1.25F, Math.abs(speed) / kind.spec().maxSpeed());
        if (!kind.motorized()) {
            return 0.6F + 0.9F * speedFactor;
        }
        float idle = kind == VehicleKind.TRUCK ? 0.7F : 0.8F;
        return idle + 0.85F * speedFactor;
    }
}
