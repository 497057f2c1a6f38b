package com.ixnovik.vehicles.item;

/** Base height at which a placed vehicle spawns. */
final class VehiclePlacement {
    private VehiclePlacement() {}

    /**
     * Top-face clicks keep the clicked height; side and bottom clicks snap down
     * to the block floor, tolerating a small `+0.01` offset.
     */
    static double baseY(double clickedY, boolean clickedOnTopFace) {
        if (!Double.isFinite(clickedY)) {
            throw new IllegalArgumentException("finite clicked surface");
        }
        // The 0.01 offset lifts values just below a block edge. A side click at 63.995 snaps to
        // 64, while 63.98 snaps to 63.
        return clickedOnTopFace ? clickedY : Math.floor(clickedY + 0.01D);
    }
}
