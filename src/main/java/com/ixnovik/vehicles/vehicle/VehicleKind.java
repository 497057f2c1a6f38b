/*
 * Lists the three vehicle kinds, each pairing a lowercase id with a fixed VehicleSpec and seat
 * layout. byId maps an id back to its kind, and whether a kind is motorized depends only on its
 * spec's fuel capacity.
 */
package com.ixnovik.vehicles.vehicle;

import java.util.List;
import java.util.Locale;

public enum VehicleKind {
    BICYCLE("rostesel", new VehicleSpec(
            0.80F, 1.30F, 2.15F, 1.38F, 40.0F,
            6.5F, 8.5F, 1.2F, 2.2F, 3.4F, 5.5F,
            0.7F, 0.0F, 0.0F, 30.0F, 1,
            0.391F, 0.45F, 3.2F,
            List.of(new Seat(0, 0.782F, -0.2875F, true)))),
    MOTORCYCLE("rostrad", new VehicleSpec(
            1.0F, 1.4F, 2.25F, 1.53F, 32.0F,
            20.0F, 24.0F, 2.5F, 5.5F, 6.5F, 9.0F,
            0.8F, 12.0F, 0.0008F, 60.0F, 3,
            0.370F, 1.00F, 7.0F,
            List.of(new Seat(0, 0.93F, -0.36F, true)))),
    /**
     * Two seats mirrored across x, of which only the first is marked as the driver's.
     */
    TRUCK("rostlaster", new VehicleSpec(
            2.3F, 2.1F, 5.2F, 2.92F, 34.0F,
            17.0F, 20.0F, 5.0F, 3.6F, 4.3F, 8.0F,
            0.7F, 60.0F, 0.0035F, 120.0F, 6,
            0.430F, 1.60F, 12.0F,
            List.of(
                    new Seat(0.42F, 0.86F, -0.22F, true),
                    new Seat(-0.42F, 0.86F, -0.22F, false))));

    private final String id;
    private final VehicleSpec spec;

    VehicleKind(String id, VehicleSpec spec) {
        this.id = id;
        this.spec = spec;
    }

    public String id() {
        return id;
    }

    public VehicleSpec spec() {
        return spec;
    }

    public boolean motorized() {
        return spec.fuelCapacity() > 0.0F;
    }

    public static VehicleKind byId(String value) {
        // Lowercasing with Locale.ROOT makes matching ignore case, so "ROSTRAD" gives MOTORCYCLE;
        // an unknown id throws.
        String normalized = value.toLowerCase(Locale.ROOT);
        for (VehicleKind kind : values()) {
            if (kind.id.equals(normalized)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("unknown vehicle " + value);
    }

    /**
     * Each kind above has exactly one seat with driver set to true.
     */
    public record Seat(float x, float y, float z, boolean driver) {
    }
}
