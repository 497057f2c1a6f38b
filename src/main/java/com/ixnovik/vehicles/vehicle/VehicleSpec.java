/*
 * Holds the size, motion, fuel, health, storage, impact and seat tuning for one vehicle kind,
 * checked once when built so users can rely on a driver seat first and one to six storage rows.
 */
package com.ixnovik.vehicles.vehicle;

import java.util.List;

/** All tuning for one {@link VehicleKind}. Speeds are m/s and accelerations are m/s2. */
public record VehicleSpec(
        float width,
        float height,
        float length,
        float wheelbase,
        float maxSteerDeg,

        float maxSpeed,
        float boostSpeed,
        float reverseSpeed,
        float accel,
        float boostAccel,
        float brakeDecel,
        float rollDecel,

        float fuelCapacity, float fuelPerMetre,
        float maxHealth,
        int storageRows,

        float wheelRadius,

        float impactFactor, float crashSpeed,
        List<VehicleKind.Seat> seats) {

    public VehicleSpec {
        // Copying first makes the stored seat list unmodifiable, and List.copyOf rejects a null
        // list or null seats.
        List<VehicleKind.Seat> crew = List.copyOf(seats);
        if (crew.isEmpty() || !crew.get(0).driver()) {
            throw new IllegalArgumentException("the first seat steers");
        }
        // This range keeps storageSlots between 9 and 54.
        if (storageRows < 1 || storageRows > 6) {
            throw new IllegalArgumentException("one to six storage rows");
        }
        seats = crew;
    }

    /** Storage slots, nine per row. */
    public int storageSlots() { return storageRows * 9; }
}
