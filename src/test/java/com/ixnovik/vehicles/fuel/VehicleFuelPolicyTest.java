/*
 * Checks VehicleFuelPolicy for the motorcycle. units turns stored fuel into whole gasoline units:
 * it absorbs float error, takes NaN as empty and caps at a full tank. burn charges an idle amount
 * when an accepted tick moved nothing, and the propelled distance when a paid tick moved. A
 * refused move or a missing verdict burns nothing.
 */
package com.ixnovik.vehicles.fuel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.ixnovik.vehicles.vehicle.VehicleMotionGuard;
import com.ixnovik.vehicles.vehicle.VehicleSpec;

import org.junit.jupiter.api.Test;

/** Conversion between stored fuel and gasoline units, and the burn for a checked tick. */
class VehicleFuelPolicyTest {
    private static final VehicleSpec MOTORCYCLE = VehicleKind.MOTORCYCLE.spec();

    private static VehicleMotionGuard.Verdict verdict(VehicleMotionGuard.Reason reason, double metres, int paid) {
        // The distance is passed a second time only when a tick was paid, and zero otherwise.
        return new VehicleMotionGuard.Verdict(reason, 0, 64, 0, 0, 0, metres, paid > 0 ? metres : 0, 0, 1, paid, 0);
    }

    @Test
    void unitsAbsorbFloatErrorAndStayWithinTheTank() {
        // 11.999998 rounds to the full 3000 units, and 20 is capped to the same 3000, so 12 stored
        // is a full tank.
        assertEquals(3000, VehicleFuelPolicy.units(MOTORCYCLE, 11.999998F));
        assertEquals(0, VehicleFuelPolicy.units(MOTORCYCLE, Float.NaN));
        assertEquals(3000, VehicleFuelPolicy.units(MOTORCYCLE, 20.0F));
        assertEquals(0, VehicleFuelPolicy.fullUnits(VehicleKind.BICYCLE.spec()));
    }

    @Test
    void aMoveBurnsForItsPropelledDistanceAndARefusedOneOnlyIdles() {
        // 3000 units over 12 stored is 250 units each. Idle burn is then 0.125 × 0.98 / 20 / 250 =
        // 0.0000245, and a 0.5 move burns 0.98 × 0.5 / 250 = 0.00196.
        double perStored = 3000 / 12.0;
        assertEquals(0.125 * 0.98 / 20 / perStored,
                VehicleFuelPolicy.burn(MOTORCYCLE, verdict(VehicleMotionGuard.Reason.ACCEPTED, 0, 0), false), 1.0E-9);
        assertEquals(0.98 * 0.5 / perStored,
                VehicleFuelPolicy.burn(MOTORCYCLE, verdict(VehicleMotionGuard.Reason.ACCEPTED, 0.5, 1), true), 1.0E-9);
        assertEquals(0.0, VehicleFuelPolicy.burn(MOTORCYCLE, verdict(VehicleMotionGuard.Reason.OVERSPEED, 0.5, 1), true),
                "refused motion propels nothing");
        assertEquals(0.0F, VehicleFuelPolicy.burn(MOTORCYCLE, null, true));
    }
}
