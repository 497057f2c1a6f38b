package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.ixnovik.vehicles.vehicle.VehicleRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds per-part pose <b>structurally</b> from {@link VehicleMesh.Animation} roles instead of matching
 * part names. Kept separate from rendering so the same parts can be posed without GPU code.
 *
 * <p>Every steered wheel carries {@code steerParent}, the handlebars part it follows; that part and any
 * part named {@code <steerParent>_...} yaw by {@code steerDeg} about the mesh's steer axis.
 */
public final class VehiclePartPose {

    /** Everything pose depends on that isn't a model part. {@code doors} is
     * {@link VehicleRules#DOOR_PARTS}-ordered 0..1. */
    public record State(float steerDeg, float wheelSpinRad, float crankRad, float standUp, float[] doors) {}

    /** One rigid rotation of {@code deg} degrees about {@code axis} through {@code pivot}. */
    public record Rotate(float[] pivot, float[] axis, float deg) implements Op {}

    /** A straight model-space translation, used for pedals that follow the crank's path. */
    public record Move(float x, float y, float z) implements Op {}

    /** One model-space pose operation — see {@link Rotate}/{@link Move}. */
    public sealed interface Op permits Rotate, Move {}

    private static final float[] X = {1, 0, 0};
    private static final float[] Y = {0, 1, 0};

    private VehiclePartPose() {}

    /**
     * The ops posing {@code part} this frame. A part's role is resolved in this precedence: wheel,
     * handlebar-steered part, crank or pedal, stand, door or door glass, steering wheel; a part with
     * no role gets no ops.
     */
    public static List<Op> ops(VehicleKind kind, VehicleMesh mesh, VehicleMesh.Part part, State state) {
        List<Op> ops = new ArrayList<>();
        VehicleMesh.Animation anim = mesh.animation();
        String pid = part.name();

        VehicleMesh.Wheel wheel = anim.wheels().get(pid);
        if (wheel != null) {
            // Listed before the spin, so in apply() the wheel spins about its own pivot first and
            // then swings with the fork about the mesh steer axis.
            if (wheel.steerParent() != null && anim.steerAxis() != null && anim.steerPivot() != null) {
                ops.add(new Rotate(anim.steerPivot(), anim.steerAxis(), state.steerDeg()));
            }
            // A wheel may get both the fork swing and this own-pivot yaw about Y; each applies the
            // full steerDeg.
            if (wheel.steer()) {
                ops.add(new Rotate(part.pivot(), Y, state.steerDeg()));
            }
            // Spin is stored in radians, but Rotate takes degrees.
            ops.add(new Rotate(part.pivot(), X, (float) Math.toDegrees(state.wheelSpinRad())));
            return ops;
        }
        // Only non-wheel parts reach this check, because every wheel has already returned.
        if (steeredByHandlebars(anim, pid) && anim.steerAxis() != null && anim.steerPivot() != null) {
            // Any handlebar-following part gets the same rigid steer as the fork.
            ops.add(new Rotate(anim.steerPivot(), anim.steerAxis(), state.steerDeg()));
            return ops;
        }

        // The crank turns about its pivot; each pedal is moved to its point on the crank's path.
        VehicleMesh.Crank crank = anim.crank();
        if (crank != null) {
            if (pid.equals(crank.part())) {
                ops.add(new Rotate(crank.pivot(), X, (float) Math.toDegrees(state.crankRad())));
                return ops;
            }
            // Index 0 in the pedal list is passed as true; any other index is passed as false.
            int side = crank.pedals().indexOf(pid);
            if (side >= 0) {
                float[] foot = RiderPose.pedal(crank, state.crankRad(), side == 0);
                // The offset takes the part's pivot onto the crank path, so the pedal follows the
                // crank without turning with it.
                ops.add(new Move(foot[0] - part.pivot()[0], foot[1] - part.pivot()[1], foot[2] - part.pivot()[2]));
                return ops;
            }
        }

        VehicleMesh.Stand stand = anim.stand();
        if (stand != null && pid.equals(stand.part())) {
            // The clamp keeps the stand within 0..upDeg; for example, standUp 0.5 with upDeg 90
            // gives 45°.
            ops.add(new Rotate(part.pivot(), stand.axis(), stand.upDeg() * clamp01(state.standUp())));
            return ops;
        }

        // A door and its glass both swing about the door part's pivot, so the glass moves with the door.
        for (Map.Entry<String, VehicleMesh.Door> door : anim.doors().entrySet()) {
            VehicleMesh.Door d = door.getValue();
            if (pid.equals(door.getKey()) || pid.equals(d.glass())) {
                // A glass entry swings about its door's pivot, and about its own pivot only if the
                // door part is not in the mesh.
                VehicleMesh.Part hinge = mesh.part(door.getKey());
                float[] pivot = hinge != null ? hinge.pivot() : part.pivot();
                // The open fraction is looked up by the door key, so the glass always shares its
                // door's fraction.
                float open = clamp01(doorOpen(state.doors(), door.getKey()));
                if (open > 0f) {
                    ops.add(new Rotate(pivot, d.axis(), d.openDeg() * open));
                }
                // The method returns even for a closed door, so a door or glass never falls
                // through to the steering-wheel check.
                return ops;
            }
        }

        VehicleMesh.Steering grip = anim.steering();
        if (grip != null && pid.equals(grip.part())) {
            ops.add(new Rotate(grip.pivot(), grip.axis(), RiderPose.steeringWheelDeg(kind, anim, state.steerDeg())));
        }
        return ops;
    }

    static boolean steeredByHandlebars(VehicleMesh.Animation animation, String partId) {
        for (VehicleMesh.Wheel wheel : animation.wheels().values()) {
            String steerParent = wheel.steerParent();
            // Requiring the "_" means "bars_grip" follows "bars", but "barsX" does not.
            if (steerParent != null && (partId.equals(steerParent) || partId.startsWith(steerParent + "_"))) {
                return true;
            }
        }
        return false;
    }

    /** The open fraction of a door part, or 0 for a part that isn't one of {@link VehicleRules#DOOR_PARTS}. */
    static float doorOpen(float[] doors, String partId) {
        // Bounded by both lengths, so a shorter doors array reads as closed rather than indexing
        // past its end.
        for (int d = 0; d < VehicleRules.DOOR_PARTS.length && d < doors.length; d++) {
            if (VehicleRules.DOOR_PARTS[d].equals(partId)) {
                return doors[d];
            }
        }
        return 0f;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Applies a part's ops to a model-space point, as if the renderer had pushed each op onto the pose
     * stack in list order: the last op is applied to the point first.
     */
    public static float[] apply(List<Op> ops, float[] p) {
        float[] r = p.clone();
        // Walking the list in reverse matches the pose stack, where the last op pushed reaches the
        // vertex first.
        for (int i = ops.size() - 1; i >= 0; i--) {
            Op op = ops.get(i);
            if (op instanceof Rotate(float[] pivot, float[] axis, float deg)) {
                r = RiderPose.rotate(r, axis, pivot, deg);
            } else if (op instanceof Move move) {
                // A fresh array is built each time, and the clone above keeps the caller's point
                // unchanged.
                r = new float[] {r[0] + move.x(), r[1] + move.y(), r[2] + move.z()};
            }
        }
        return r;
    }
}
