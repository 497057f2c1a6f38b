/*
 * Holds the fixed list of thirteen part names for bicycles, motorcycles and trucks; the class
 * cannot be instantiated.
 */
package com.ixnovik.vehicles.item;

import java.util.List;

public final class VehicleParts {
    /**
     * List.of makes the list unmodifiable and keeps the declared order.
     */
    public static final List<String> NAMES = List.of(
            "bicycle_wheel",
            "vehicle_wheel",
            "bicycle_frame",
            "bicycle_handlebars",
            "moto_frame",
            "moto_handlebars",
            "moto_seat",
            "small_engine",
            "engine",
            "car_battery",
            "headlight",
            "truck_chassis",
            "truck_body");

    private VehicleParts() {
    }
}
