package com.ixnovik.vehicles.vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Pure rules for the mechanics around vehicle motion. */
public final class VehicleRules {

    /** Litres added by one use of a canister. */
    public static final float CAN_USE_LITRES = 4f;

    /** Litres added by one fuel can. */
    public static final float FUEL_CAN_LITRES = 10f;

    /** Stamina drained by a pressed pedal. */
    public static final float PEDAL_STAMINA = 0.025f;

    /** Stamina drained by a hard pedal press. */
    public static final float HARD_PEDAL_STAMINA = 0.15f;

    /** Stamina restored on recovery. */
    public static final float RECOVERED_STAMINA = 15f;

    /** Impacts below this m/s do nothing. */
    public static final float IMPACT_MIN_SPEED = 3f;

    /** Impact cooldown in ticks. */
    public static final int IMPACT_COOLDOWN = 10;

    /** Kit restores this fraction of max health. */
    public static final float REPAIR_SHARE = 0.25f;

    public static final int DOOR_LEFT = 0;
    public static final int DOOR_RIGHT = 1;
    public static final int HOOD = 2;
    public static final int TAILGATE = 3;

    /** Part names indexed by the door bit constants. */
    public static final String[] DOOR_PARTS = {"door_l", "door_r", "hood", "tailgate"};

    private VehicleRules() {}

    /** Litres used for a distance travelled in one tick, plus idle burn. */
    public static float fuelUse(VehicleSpec spec, double metres, boolean moving,
                                boolean pressingGas, boolean started) {
        // A spec with no fuel capacity, or an engine that is off, never burns fuel.
        if (spec.fuelCapacity() <= 0f || !started) return 0f;
        float burn = spec.fuelPerMetre() * (moving
                ? (pressingGas ? 2.0f : 1.0f)
                : 0.25f);
        // Idle burn applies whenever started, even at zero distance: fuelPerMetre 0.01 moving 0.3
        // m with gas uses 0.006 + 0.00025 litres.
        return (float) (Math.max(0d, metres) * burn) + spec.fuelPerMetre() * 0.5f * VehiclePhysics.DT;
    }

    /** Litres added by one refuel, from a canister or a whole can. */
    public static float refuelAmount(boolean usesCanister) {
        return usesCanister ? CAN_USE_LITRES : FUEL_CAN_LITRES;
    }

    /** Whether an amount of fuel fits in the tank. */
    public static boolean canRefuelDose(VehicleSpec spec, float fuel, float amount) {
        // NaN, infinite or non-positive amounts, negative fuel, and any dose that would overfill
        // the tank are all refused.
        return Float.isFinite(fuel) && Float.isFinite(amount) && amount > 0f
                && spec.fuelCapacity() > 0f && fuel >= 0f
                && amount <= spec.fuelCapacity() - fuel;
    }

    /** Whether a can would add litres. */
    public static boolean canRefuel(VehicleSpec spec, float fuel) {
        // This evaluates to 0.25, so a can is accepted only while more than a quarter litre of
        // room is left.
        return spec.fuelCapacity() > 0f && fuel < spec.fuelCapacity() - 1f / CAN_USE_LITRES;
    }

    /** Stamina drained by a pressed pedal. */
    public static float pedalCost(boolean pressed, boolean hard) {
        return pressed ? hard ? HARD_PEDAL_STAMINA : PEDAL_STAMINA : 0f;
    }

    /** Mount-health damage from an impact. */
    public static float impactDamage(VehicleSpec spec, float speed) {
        float magnitude = Math.abs(speed);
        // Damage is linear above the threshold: impactFactor 1.2 at 5 m/s gives 6.
        return magnitude < IMPACT_MIN_SPEED ? 0f : spec.impactFactor() * magnitude;
    }

    /** Speed retained after an impact by body toughness. */
    public static float speedAfterImpact(VehicleSpec spec, float speed) {
        // Thresholds on impactFactor keep 90%, 75% or 40% of the speed.
        return speed * (spec.impactFactor() >= 1.5f
                ? 0.9f
                : spec.impactFactor() >= 1.0f ? 0.75f : 0.4f);
    }

    /** Mount-health damage from a crash. */
    public static float crashDamage(VehicleSpec spec, float forwardSpeed, float lateralSpeed) {
        float forward = Math.abs(forwardSpeed);
        // Glancing hits, with lateral speed above 40% of forward, cause no crash damage. At
        // crashSpeed 10 and 12 m/s the result is (12 - 6) * 2.5 = 15.
        if (forward < spec.crashSpeed() || Math.abs(lateralSpeed) > forward * 0.4f) return 0f;
        return (forward - spec.crashSpeed() * 0.6f) * 2.5f;
    }

    /** Per-rider crash damage for a dangerous front impact. */
    public static float crashRiderDamage(VehicleSpec spec, float forwardSpeed, float lateralSpeed) {
        // Riders are hurt only when the vehicle itself takes crash damage, and only above 1.4
        // times crashSpeed: at 16 m/s with crashSpeed 10 that is 2.4.
        if (crashDamage(spec, forwardSpeed, lateralSpeed) <= 0f) return 0f;
        float forward = Math.abs(forwardSpeed);
        return Math.max(0f, forward - spec.crashSpeed() * 1.4f) * 1.2f;
    }

    /** Health after one kit. */
    public static float repaired(VehicleSpec spec, float health) {
        // Capped at max health, so a kit on a nearly whole vehicle restores less than a quarter.
        return Math.min(spec.maxHealth(), health + spec.maxHealth() * REPAIR_SHARE);
    }

    /** Rider attachment point for a boarding seat. */
    public static float[] attachment(VehicleKind.Seat seat) {
        return new float[] {seat.x(), seat.y() - 0.15f, seat.z()};
    }

    /** Convert a local offset to a world offset. */
    public static double[] toWorld(float facing, double x, double y, double z) {
        double angle = Math.toRadians(facing);
        double sine = Math.sin(angle);
        double cosine = Math.cos(angle);
        // Rotation about the vertical axis only; toLocal is its exact inverse and y passes
        // through.
        return new double[] {x * cosine - z * sine, y, x * sine + z * cosine};
    }

    /** Convert a world offset to a local offset. */
    public static double[] toLocal(float facing, double x, double y, double z) {
        double angle = Math.toRadians(facing);
        double sine = Math.sin(angle);
        double cosine = Math.cos(angle);
        return new double[] {x * cosine + z * sine, y, -x * sine + z * cosine};
    }

    /** Local z offsets of the front and rear probe centres. */
    public static List<Float> probeCentres(VehicleSpec spec) {
        List<Float> values = new ArrayList<>();
        // Each probe is a width-sized square fitted inside the length: length 4 and width 2 give
        // centres at +1 and -1. A vehicle too short for this gets no probes, and the clearance
        // checks then always pass.
        float offset = spec.length() * 0.5f - spec.width() * 0.5f;
        if (offset > 0.05f) {
            values.add(offset);
            values.add(-offset);
        }
        return values;
    }

    /** Swept probe box as {@code {minX,minY,minZ,maxX,maxY,maxZ}}. */
    public static double[] probeBox(VehicleSpec spec, float offset, double x, double y, double z,
                                    float facing, double lift) {
        // The box spans 90% of the width, a little narrower than the body.
        double half = spec.width() * 0.45d;
        // Lifting the bottom 0.05 above the lift height keeps the floor from counting as a
        // blocker.
        double minY = y + lift + 0.05d;
        double maxY = y + spec.height();
        if (maxY <= minY) return null;
        double[] world = toWorld(facing, 0d, 0d, offset);
        double centreX = x + world[0];
        double centreZ = z + world[2];
        return new double[] {centreX - half, minY, centreZ - half,
                centreX + half, maxY, centreZ + half};
    }

    /**
     * Whether moving by dx/dz keeps every probe out of blockers it was not already inside.
     */
    public static boolean probesClear(VehicleSpec spec, double x, double y, double z, float facing,
                                      double dx, double dz, double lift,
                                      Predicate<double[]> blocked) {
        if (dx == 0d && dz == 0d) return true;
        for (float offset : probeCentres(spec)) {
            double[] box = probeBox(spec, offset, x, y, z, facing, lift);
            // Box height does not depend on offset, so if one box is empty every box is.
            if (box == null) return true;
            double[] moved = new double[] {
                    box[0] + dx, box[1], box[2] + dz, box[3] + dx, box[4], box[5] + dz};
            // A probe already inside a blocker may still move, so the vehicle can back out; only
            // entering a new blocker fails.
            if (blocked.test(box) || !blocked.test(moved)) continue;
            return false;
        }
        return true;
    }

    /** Two-pose probe clearance, including in-place yaw turns. */
    public static boolean probesClearPose(VehicleSpec spec, double x, double y, double z, float facing,
                                          double nextX, double nextZ, float nextFacing, double lift,
                                          Predicate<double[]> blocked) {
        if (x == nextX && z == nextZ && Float.compare(facing, nextFacing) == 0) return true;
        for (float offset : probeCentres(spec)) {
            double[] current = probeBox(spec, offset, x, y, z, facing, lift);
            if (current == null) return true;
            // Only horizontal position and facing change between the two poses; y is shared.
            double[] next = probeBox(spec, offset, nextX, y, nextZ, nextFacing, lift);
            if (blocked.test(current) || !blocked.test(next)) continue;
            return false;
        }
        return true;
    }

    /** Whether one truck-door bit is open. */
    public static boolean isOpen(int flags, int bit) {
        // The bit must be 0 to 31; the door constants use 0 to 3 and match DOOR_PARTS.
        return (flags & (1 << bit)) != 0;
    }

    /** Flags with one toggled bit. */
    public static int toggled(int flags, int bit) {
        return flags ^ (1 << bit);
    }

    /** Flags with one exact open state. */
    public static int withOpen(int flags, int bit, boolean open) {
        return open ? flags | (1 << bit) : flags & ~(1 << bit);
    }

    /** Action chosen for a vehicle interaction. */
    public enum Action { REFUEL, REPAIR, PICK_UP, TOGGLE_DOOR, STORAGE, MOUNT, NONE }

    /** Which action the interaction should take and which part or seat it targets. */
    public record Click(Action action, int index) {}

    /**
     * Map an interaction to its action and target index.
     */
    public static Click resolve(VehicleKind kind, boolean sneaking, boolean holdingCan,
                                boolean holdingKit, boolean holdingWrench, boolean hurt, boolean canFuel,
                                double localX, double localY, double localZ) {
        if (!sneaking) {
            if (holdingCan && kind.motorized()) {
                // Holding a can near a motorized vehicle never falls through to mounting, even
                // when it cannot be refuelled.
                return new Click(canFuel ? Action.REFUEL : Action.NONE, -1);
            }
            return holdingKit && hurt
                    ? new Click(Action.REPAIR, -1)
                    : new Click(Action.MOUNT, seatFor(kind, localX));
        }
        if (holdingWrench) return new Click(Action.PICK_UP, -1);
        if (kind == VehicleKind.TRUCK) {
            // Truck zones are checked in order: rear clicks open tailgate storage, then the hood,
            // then the side doors.
            if (localZ < -0.75d) return new Click(Action.STORAGE, TAILGATE);
            if (localZ > 0.95d && localY > 0.80d) return new Click(Action.TOGGLE_DOOR, HOOD);
            if (Math.abs(localX) > 0.60d && localZ > -0.65d && localZ <= 0.95d) {
                // Positive local x maps to DOOR_LEFT.
                return new Click(Action.TOGGLE_DOOR, localX > 0d ? DOOR_LEFT : DOOR_RIGHT);
            }
        }
        return new Click(Action.STORAGE, -1);
    }

    /** With more than one seat, clicks on the negative side pick seat one, otherwise seat zero. */
    public static int seatFor(VehicleKind kind, double localX) {
        // Clicks at -0.1 or to its right, and every click on a single-seat vehicle, pick seat
        // zero.
        return kind.spec().seats().size() > 1 && localX < -0.1d ? 1 : 0;
    }
}
