/*
 * Checks VehicleMotionGuard over one tick. A new guard is primed at (0, 64, 0) with yaw 0, sees
 * only the throttle key, prepares a batch for the given packet count, and then checks a claimed z
 * and yaw for the motorcycle. Each kind of refusal reports its reason and keeps the trusted pose.
 * VehiclePacketBudget releases queued packets only as time passes, drops those it never released,
 * and caps each release at five.
 */
package com.ixnovik.vehicles.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The server's movement check and its packet budget. */
class VehicleMotionGuardTest {
    private static final VehicleSpec SPEC = VehicleKind.MOTORCYCLE.spec();
    private static final VehicleMotionGuard.Conditions THROTTLE =
            new VehicleMotionGuard.Conditions(true, false, true, false, false, false, true, false);
    /**
     * This probe clears every step; the PROBE case below passes one that refuses every step.
     */
    private static final VehicleMotionGuard.Probes CLEAR = (x, y, z, yaw, toX, toZ, toYaw) -> true;

    /**
     * The calls go in order prime, sawKeys, prepareBatch, check, on a fresh guard each time, so no
     * test case inherits another's state.
     */
    private static VehicleMotionGuard.Verdict oneTick(double z, float yaw, int packets, VehicleMotionGuard.Probes probes) {
        VehicleMotionGuard guard = new VehicleMotionGuard();
        guard.prime(0, 64, 0, 0, 0);
        guard.sawKeys(true, false, false, false);
        guard.prepareBatch(SPEC, THROTTLE, packets, probes);
        return guard.check(SPEC, THROTTLE, 0, 64, z, yaw, probes);
    }

    @Test
    void eachRefusalKeepsTheTrustedPose() {
        VehicleMotionGuard.Verdict accepted = oneTick(0.01, 0, 1, CLEAR);
        assertFalse(accepted.refused());
        assertEquals(1, accepted.paidTicks());
        // With no packet in the batch, even a 0.01 step counts as overspeed.
        assertEquals(VehicleMotionGuard.Reason.OVERSPEED, oneTick(0.01, 0, 0, CLEAR).reason(), "no packet, no move");
        assertEquals(VehicleMotionGuard.Reason.OVERSPEED, oneTick(0.5, 0, 1, CLEAR).reason());
        // A backward step is refused because only the throttle was held.
        assertEquals(VehicleMotionGuard.Reason.REVERSE, oneTick(-0.01, 0, 1, CLEAR).reason(), "only throttle was held");
        // Turning 30 degrees in one tick without moving is refused as TURN.
        assertEquals(VehicleMotionGuard.Reason.TURN, oneTick(0, 30, 1, CLEAR).reason());
        VehicleMotionGuard.Verdict blocked = oneTick(0.01, 0, 1, (x, y, z, yaw, toX, toZ, toYaw) -> false);
        assertEquals(VehicleMotionGuard.Reason.PROBE, blocked.reason());
        // After the probe refuses, z stays at the primed 0 and the speed is 0.
        assertEquals(0.0, blocked.z());
        assertEquals(0.0F, blocked.speed());
    }

    @Test
    void theBudgetReleasesQueuedPacketsOnlyAsTimePasses() {
        VehiclePacketBudget budget = new VehiclePacketBudget();
        assertEquals(0, budget.take(0), "the first take starts the clock");
        for (int i = 0; i < 7; i++) budget.acceptedPacket();
        // 7 packets are queued. At 1.2 ticks two are released, so a part-elapsed tick counts as a
        // whole one.
        assertEquals(2, budget.take(VehiclePacketBudget.TICK_NANOS * 6 / 5), "1.2 ticks owe two");
        // The five left after that take are gone by tick 7.
        assertEquals(0, budget.take(VehiclePacketBudget.TICK_NANOS * 7), "unreleased packets were dropped");
        for (int i = 0; i < 7; i++) budget.acceptedPacket();
        // After 100 ticks, seven new packets still release only five.
        assertEquals(5, budget.take(VehiclePacketBudget.TICK_NANOS * 100), "at most five");
    }
}
