package com.ixnovik.vehicles.vehicle;

/** Pure charged-travel replay, independent of Minecraft delivery order. */
public final class VehicleBilling {
    private VehicleBilling() {
    }

    /**
     * Replays survival stamina when physics pays. A non-positive payment is a
     * resting/unmoved frame. The verdict's hard prefix, rather than delivery
     * order, is what the first climbing ticks of the segment pay for.
     */
    public static boolean pedal(
            PedalStamina.Port player,
            boolean resting,
            VehicleMotionGuard.Verdict verdict,
            int ticks) {
        int paid = verdict.paidTicks();
        // With no paid ticks the frame is a non-pedaling tick, and only resting recovery can
        // happen.
        if (paid <= 0) {
            return PedalStamina.tick(player, resting, false, false, ticks);
        }
        // Only the first `hard` paid ticks count as climbing. With paid 4 and hard 1, only the
        // first tick does. With hard 6, all four do.
        int hard = Math.min(paid, verdict.hardTicks());
        boolean local = resting;
        for (int i = 0; i < paid; i++) {
            // The tired state carries from one paid tick to the next. All of them share the same
            // tick count for the recovery check.
            local = PedalStamina.tick(player, local, true, i < hard, ticks);
        }
        return local;
    }

    /**
     * Converts the same verdict into engine fuel, split into boosted,
     * propelled and unpropelled distance.
     */
    public static float fuel(VehicleSpec spec, VehicleMotionGuard.Verdict verdict) {
        double distance = Math.max(0.0D, verdict.metres());
        // Clamping keeps 0 ≤ boosted ≤ propelled ≤ distance. Metres 10, propelled 12 and boosted 3
        // give segments of 3, 7 and 0.
        double propelled =
                Math.max(0.0D, Math.min(distance, verdict.propelledMetres()));
        double boosted = Math.max(0.0D, Math.min(propelled, verdict.boostedMetres()));
        float idle = VehicleRules.fuelUse(spec, 0.0D, false, false, true);
        float motion = VehicleRules.fuelUse(spec, boosted, true, true, true)
                + VehicleRules.fuelUse(spec, propelled - boosted, true, false, true)
                + VehicleRules.fuelUse(spec, distance - propelled, false, false, true);
        // Three segment charges each include the idle share; keep it only once.
        return motion - 2.0F * idle;
    }
}
