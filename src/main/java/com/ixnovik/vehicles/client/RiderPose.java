package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.vehicle.VehicleKind;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Where the rider's arms and legs go — derived from the vehicle JSON.
 *
 * Grip and foot points come from the mesh's seat and crank data in the
 * anchor frame. They are turned into model px relative to the figure's hip
 * under the body lean, and from there into limb rotations.
 */
public final class RiderPose {
    private RiderPose() {}

    /** Model px per anchor metre. */
    public static final float PX_PER_M = 17.066668F;

    /** Hip height above the feet, anchor metres (one leg length, 12 px). */
    public static final float HIP_ABOVE_FEET = 0.70312494F;

    /** The rider attachment's lift, anchor metres. */
    public static final float VEHICLE_ATTACHMENT = 0.6F;

    /** Leg/arm length, px. */
    public static final float LEG_PX = 12.0F, ARM_PX = 10.0F;

    /** Limb pivots in the figure's model frame, px. */
    public static final float[] LEFT_LEG_PIVOT = { 1.9F, 12, 0 };
    public static final float[] RIGHT_LEG_PIVOT = { -1.9F, 12, 0 };
    public static final float[] LEFT_ARM_PIVOT = { 5, 2, 0 };
    public static final float[] RIGHT_ARM_PIVOT = { -5, 2, 0 };

    /** Forward body lean while riding, degrees. */
    private static final float MOTO_LEAN = 18, BIKE_LEAN = 5;

    /** Limit of the truck hands' follow of the steering wheel, degrees. */
    public static final float HAND_FOLLOW_DEG = 50;

    /** One solved limb: rotations in radians and a length scale. */
    public record Limb(float xRot, float yRot, float zRot, float scale) {}

    /**
     * The whole rider.
     *
     * @param leftArm null when the seat has fewer than two grips.
     * @param bodyLeanDeg the figure's forward lean, degrees.
     */
    public record Pose(@Nullable Limb leftArm, @Nullable Limb rightArm, Limb leftLeg, Limb rightLeg, float bodyLeanDeg) {}

    /** Forward lean of the rider's body for a vehicle kind, degrees. */
    public static float bodyLean(VehicleKind kind) {
        return switch (kind) {
            case BICYCLE -> BIKE_LEAN;
            case MOTORCYCLE -> MOTO_LEAN;
            case TRUCK -> 0.0F;
        };
    }

    /**
     * The sit pose: hand and foot targets and the body lean.
     */
    public static Pose solve(
        VehicleKind kind, VehicleKind.Seat seat, boolean occupied,
        VehicleMesh.Animation anim, float steer, float crankAngle
    ) {
        float[] hip = renderedHip(seat);
        // An empty seat gets no lean and empty hand and foot lists, so its legs fall to the rest
        // points below.
        float lean = occupied ? bodyLean(kind) : 0;
        List<float[]> hands = occupied ? grips(kind, anim, steer) : List.of();
        List<float[]> feet = occupied ? feet(kind, anim, crankAngle) : List.of();

        // Hands are optional — a vehicle without grips draws no arm pose.
        // Legs can't be: without foot points they rest on a fixed rest point.
        if (feet.size() < 2) feet = List.of(
            new float[]{ hip[0] + 0.13F, hip[1] - 0.16F, hip[2] + 0.62F },
            new float[]{ hip[0] - 0.13F, hip[1] - 0.16F, hip[2] + 0.62F }
        );

        // Index 0 is the left limb and 1 the right. Leg length scale is clamped to 0.68–1.0 and
        // arm scale to 0.75–1.1.
        Limb leftLeg = limb(LEFT_LEG_PIVOT, model(feet.get(0), hip, lean), LEG_PX, 0.68F, 1.0F);
        Limb rightLeg = limb(RIGHT_LEG_PIVOT, model(feet.get(1), hip, lean), LEG_PX, 0.68F, 1.0F);
        Limb leftArm = null, rightArm = null;
        if (hands.size() >= 2) {
            leftArm = limb(LEFT_ARM_PIVOT, model(hands.get(0), hip, lean), ARM_PX, 0.75F, 1.1F);
            rightArm = limb(RIGHT_ARM_PIVOT, model(hands.get(1), hip, lean), ARM_PX, 0.75F, 1.1F);
        }
        return new Pose(leftArm, rightArm, leftLeg, rightLeg, lean);
    }

    /** The seat's grip points in the anchor frame, grip order = arm. */
    static List<float[]> grips(VehicleKind kind, VehicleMesh.Animation anim, float steer) {
        VehicleMesh.Seat seat = anim.seat();
        // Fewer than two grips returns an empty list, so solve() leaves both arms null.
        if (seat == null || seat.grips().size() < 2) return List.of();
        List<float[]> out = new ArrayList<>();
        if (kind == VehicleKind.TRUCK) {
            // Hands follow the steering wheel around its axis, clamped.
            VehicleMesh.Steering s = anim.steering();
            // The wheel angle is clamped to ±50°. A truck without a steering block keeps its grips
            // where the seat puts them.
            float wheel = Math.max(-HAND_FOLLOW_DEG, Math.min(HAND_FOLLOW_DEG, steeringWheelDeg(kind, anim, steer)));
            for (float[] g : seat.grips()) out.add(s == null ? g : rotate(g, s.axis(), s.pivot(), wheel));
        } else {
            // steer is passed to rotate() as degrees. A missing steer axis or pivot leaves the
            // grips unmoved.
            float[] axis = anim.steerAxis(), pv = anim.steerPivot();
            for (float[] g : seat.grips())
                out.add(axis == null || pv == null ? g : rotate(g, axis, pv, steer));
        }
        return out;
    }

    /**
     * Feet for the sit pose. A bicycle with a crank puts the feet on the
     * pedals at the current crank angle; other vehicles use the seat's foot
     * points.
     */
    static List<float[]> feet(VehicleKind kind, VehicleMesh.Animation anim, float crankAngle) {
        VehicleMesh.Crank crank = anim.crank();
        if (kind == VehicleKind.BICYCLE && crank != null) {
            float[] left = pedal(crank, crankAngle, true);
            float[] right = pedal(crank, crankAngle, false);
            // Lift the soles slightly above the pedal points.
            float floor = 0.03F;
            // pedal() returns fresh arrays, so lifting the soles leaves the crank data untouched.
            left[1] += floor; right[1] += floor;
            return List.of(left, right);
        }
        VehicleMesh.Seat seat = anim.seat();
        if (seat == null || seat.feet().size() < 2) return List.of();
        float floor = 0.035F;
        List<float[]> out = new ArrayList<>();
        // The seat's foot points are copied before the lift, so the mesh's arrays are never
        // changed.
        for (float[] f : seat.feet()) out.add(new float[]{ f[0], f[1] + floor, f[2] });
        return out;
    }

    /**
     * One bicycle pedal at crank angle {@code a} (radians): the crank arm is
     * (0, -len·sin a, len·cos a) in (x, y, z) from the pivot, mirrored for
     * the right pedal.
     */
    public static float[] pedal(VehicleMesh.Crank crank, float a, boolean left) {
        float[] p = crank.pivot();
        // Mirrors the right crank arm, so the pedals stay half a turn apart. At a = 0 the left
        // pedal sits length ahead in z and the right one length behind.
        float s = left ? 1 : -1;
        return new float[]{
            p[0] + s * crank.pedalOffsetX(),
            p[1] - s * crank.length() * (float) Math.sin(a),
            p[2] + s * crank.length() * (float) Math.cos(a)
        };
    }

    /** The steering wheel angle for a steer angle, degrees. */
    public static float steeringWheelDeg(VehicleKind kind, VehicleMesh.Animation anim, float steer) {
        VehicleMesh.Steering s = anim.steering();
        // The wheel's own max is reached at the vehicle's full steer lock.
        return s == null ? 0 : steer * s.maxDeg() / kind.spec().maxSteerDeg();
    }

    /**
     * The figure's hip, anchor metres: the seat position lowered by the
     * attachment lift and raised by the feet-to-hip height.
     */
    public static float[] renderedHip(VehicleKind.Seat seat) {
        // Example: seat y 1.0 gives 1.0 − 0.15 − 0.6 + 0.703 = 0.953 m.
        return new float[]{ seat.x(), seat.y() - 0.15F - VEHICLE_ATTACHMENT + HIP_ABOVE_FEET, seat.z() };
    }

    /**
     * Model px of an anchor point under the body lean: translate to the hip,
     * rotate by the lean about x, then flip y and z into the model frame.
     */
    static float[] model(float[] p, float[] hip, float lean) {
        // Hip maps to model y = LEG_PX, because HIP_ABOVE_FEET × PX_PER_M = 12. A point 0.703 m
        // straight below the hip at zero lean lands at model y 24. Model y grows downward and z is
        // negated.
        double x = p[0] - hip[0], y = p[1] - hip[1], z = p[2] - hip[2];
        double c = Math.cos(Math.toRadians(lean)), s = Math.sin(Math.toRadians(lean));
        return new float[]{
            (float) (x * PX_PER_M),
            (float) (LEG_PX - (y * c + z * s) * PX_PER_M),
            (float) (-(-y * s + z * c) * PX_PER_M)
        };
    }

    /**
     * A limb from its pivot to a target point: the rotations that point it at
     * the target and a scale of the distance over the limb length, clamped
     * to [min, max].
     */
    static Limb limb(float[] pivot, float[] target, float len, float min, float max) {
        double x = target[0] - pivot[0], y = target[1] - pivot[1], z = target[2] - pivot[2];
        double d = Math.sqrt(x * x + y * y + z * z);
        // A target on the pivot has no direction, so the limb keeps its rest rotation at the
        // minimum scale.
        if (d < 1.0E-4) return new Limb(0, 0, 0, min);
        // Rounding can push z/d just past ±1, and asin would then return NaN. yRot is always 0.
        float xRot = (float) Math.asin(Math.max(-1.0, Math.min(1.0, z / d)));
        float zRot = (float) Math.atan2(-x / d, y / d);
        float scale = (float) Math.max(min, Math.min(max, d / len));
        return new Limb(xRot, 0, zRot, scale);
    }

    /** The unit direction the pose draws a limb along. */
    public static double[] direction(Limb l) {
        // Inverse of limb(): rebuilds the unit vector (x, y, z)/d from xRot and zRot.
        double c = Math.cos(l.xRot());
        return new double[]{ -c * Math.sin(l.zRot()), c * Math.cos(l.zRot()), Math.sin(l.xRot()) };
    }

    /**
     * Rotation of a point about an arbitrary axis through a pivot (Rodrigues).
     */
    public static float[] rotate(float[] p, float[] axis, float[] pivot, float deg) {
        // The axis need not be unit length; it is normalised here. deg is in degrees, and positive
        // turns follow the right-hand rule about the axis.
        double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        double ux = axis[0] / len, uy = axis[1] / len, uz = axis[2] / len;
        double px = p[0] - pivot[0], py = p[1] - pivot[1], pz = p[2] - pivot[2];
        double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
        double dot = ux * px + uy * py + uz * pz;
        return new float[]{
            (float) (px * c + (uy * pz - uz * py) * s + ux * dot * (1 - c) + pivot[0]),
            (float) (py * c + (uz * px - ux * pz) * s + uy * dot * (1 - c) + pivot[1]),
            (float) (pz * c + (ux * py - uy * px) * s + uz * dot * (1 - c) + pivot[2])
        };
    }
}
