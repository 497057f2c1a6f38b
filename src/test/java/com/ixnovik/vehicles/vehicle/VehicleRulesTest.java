/*
 * Checks VehicleRules' pure functions. resolve picks an action and seat from the vehicle kind,
 * what is held and where the click lands. seatFor picks a seat from the click's side.
 * canRefuelDose tests a dose against the tank. The crash and impact damage functions have speed
 * thresholds.
 */
package com.ixnovik.vehicles.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The click, refuel and crash rules that the interaction and crash jobs rest on. */
class VehicleRulesTest {
    private static final VehicleSpec MOTORCYCLE = VehicleKind.MOTORCYCLE.spec();

    @Test
    void clicksWithACanNeverMountAMotorizedVehicleAndSeatsFollowTheClickedSide() {
        // On a motorcycle, a can with a full tank resolves to NONE with seat -1, not to mounting.
        assertEquals(new VehicleRules.Click(VehicleRules.Action.NONE, -1), VehicleRules.resolve(VehicleKind.MOTORCYCLE,
                false, true, false, false, false, false, 0, 0, 0), "a full tank refuses the can without mounting");
        assertEquals(VehicleRules.Action.MOUNT, VehicleRules.resolve(VehicleKind.BICYCLE,
                false, true, false, false, false, false, 0, 0, 0).action(), "a bicycle takes no fuel");
        assertEquals(VehicleRules.Action.MOUNT, VehicleRules.resolve(VehicleKind.TRUCK,
                false, false, true, false, false, false, 0, 0, 0).action(), "repair needs damage");
        // The same -0.5 side gives seat 1 on a truck but seat 0 on a motorcycle.
        assertEquals(1, VehicleRules.seatFor(VehicleKind.TRUCK, -0.5));
        assertEquals(0, VehicleRules.seatFor(VehicleKind.MOTORCYCLE, -0.5));
        // A motorcycle has no doors, so a click that could hit a door there resolves to STORAGE.
        assertEquals(VehicleRules.Action.STORAGE, VehicleRules.resolve(VehicleKind.MOTORCYCLE,
                true, false, false, false, false, false, 0.9, 0, 0.5).action(), "only trucks have doors");
    }

    @Test
    void aDoseMustFitTheTank() {
        // With a 12 tank, 10 + 2.0 fits exactly and 10 + 2.5 = 12.5 does not. A NaN fill and a
        // bicycle's tank refuse any dose.
        assertTrue(VehicleRules.canRefuelDose(MOTORCYCLE, 2.0F, 10.0F));
        assertFalse(VehicleRules.canRefuelDose(MOTORCYCLE, 2.5F, 10.0F));
        assertFalse(VehicleRules.canRefuelDose(MOTORCYCLE, 0.0F, Float.NaN));
        assertFalse(VehicleRules.canRefuelDose(VehicleKind.BICYCLE.spec(), 0.0F, 1.0F));
    }

    @Test
    void crashesNeedSpeedAndAHeadOnStopAndHurtRidersOnlyWellAboveCrashSpeed() {
        // 6.9 is below the crash speed of 7, so there is no damage. A sideways speed of 4.5 makes
        // the hit glancing. Head-on at 10 gives (10 − 7 × 0.6) × 2.5 = 14.5.
        assertEquals(0.0F, VehicleRules.crashDamage(MOTORCYCLE, 6.9F, 0.0F));
        assertEquals(0.0F, VehicleRules.crashDamage(MOTORCYCLE, 10.0F, 4.5F), "a glancing hit");
        assertEquals((10.0F - 7.0F * 0.6F) * 2.5F, VehicleRules.crashDamage(MOTORCYCLE, 10.0F, 0.0F), 1.0E-5F);
        // Riders are hurt only above 9.8: at 12 they take (12 − 9.8) × 1.2 = 2.64.
        assertEquals(0.0F, VehicleRules.crashRiderDamage(MOTORCYCLE, 9.8F, 0.0F));
        assertEquals((12.0F - 9.8F) * 1.2F, VehicleRules.crashRiderDamage(MOTORCYCLE, 12.0F, 0.0F), 1.0E-5F);
        // Impact damage counts the speed's size, so -3.0 gives 3 while -2.9 gives none.
        assertEquals(0.0F, VehicleRules.impactDamage(MOTORCYCLE, -2.9F));
        assertEquals(3.0F, VehicleRules.impactDamage(MOTORCYCLE, -3.0F), "backing into a creature hurts too");
    }
}
