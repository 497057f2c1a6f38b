/*
 * Turns block-model JSON cuboids into posed corner sets and builds a conservative swept volume for
 * jointed pieces, so that a player box can be tested against every place a moving part passes
 * through. elements() converts each cuboid into eight corners in block units (model sixteenths
 * times 0.0625) and applies the cuboid's own rotation about its origin. sweep() splits each
 * joint's motion into steps and poses the corners at each step's ends and midpoint through pose().
 * It stores each step as an Interval of separating-axis projections, widened by the arc's chord
 * error. Sweep.intersects reports contact when any interval overlaps the player box on its padded
 * bounds and on every axis it keeps.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Conservative swept-volume helpers for articulated furniture. Each motion is
 * sampled into intervals whose separating-axis projections are widened by the
 * chord error between samples.
 */
public final class MovementGeometry {
    /**
     * World face normals, used as candidate separating axes for every interval; they are also the
     * face normals of any player AABB.
     */
    private static final Vec3[] WORLD_AXES = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
    /**
     * Largest rotation covered by one sample, so a 90 degree turn needs ceil(90 / 3) = 30 steps.
     */
    private static final double MAX_STEP = Math.toRadians(3.0D);
    /**
     * Extra padding on each interval's bounds, on top of the chord error, to absorb floating-point
     * rounding in the posed corners.
     */
    private static final double ROUNDING = 2.0E-6D;

    private MovementGeometry() {
    }

    /**
     * Throws IllegalArgumentException for vectors that are not three finite values within 4096,
     * for axis names other than x, y or z, and when more than 4096 elements are read; returns an
     * immutable list.
     */
    public static List<Element> elements(JsonObject root) {
        List<Element> output = new ArrayList<>();
        for (JsonElement raw : root.getAsJsonArray("elements")) {
            JsonObject element = raw.getAsJsonObject();
            Vec3 from = vector(element, "from");
            Vec3 to = vector(element, "to");
            Matrix3d matrix = new Matrix3d();
            Vec3 origin = Vec3.ZERO;
            if (element.has("rotation")) {
                JsonObject rotation = element.getAsJsonObject("rotation");
                // The origin is converted to block units so that corners can be rotated around it
                // by subtracting it, rotating, then adding it back.
                origin = vector(rotation, "origin").scale(0.0625D);
                if (rotation.has("axis") || rotation.has("angle")) {
                    // The single-axis form takes an axis letter and an angle in degrees, and the
                    // angle defaults to 0.
                    matrix = rotation(rotation.get("axis").getAsString(), Math.toRadians(number(rotation, "angle", 0.0D)));
                } else {
                    // Otherwise per-axis x, y and z degrees, each defaulting to 0, are combined in
                    // rotationZYX order.
                    matrix.rotationZYX(
                        Math.toRadians(number(rotation, "z", 0.0D)),
                        Math.toRadians(number(rotation, "y", 0.0D)),
                        Math.toRadians(number(rotation, "x", 0.0D))
                    );
                }
                // Rescale stretches each model axis so that its rotated image reaches length 1
                // along its dominant world component; at 45 degrees about y, the x image is about
                // (0.707, 0, -0.707), giving an x scale of about 1.414, while y keeps scale 1.
                if (rotation.has("rescale") && rotation.get("rescale").getAsBoolean()) {
                    Vector3d scale = new Vector3d();
                    for (int axis = 0; axis < 3; axis++) {
                        Vector3d image = matrix.transform(new Vector3d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0));
                        scale.setComponent(axis, 1.0D / Math.max(Math.abs(image.x), Math.max(Math.abs(image.y), Math.abs(image.z))));
                    }
                    matrix.scale(scale);
                }
            }
            List<Vec3> corners = new ArrayList<>();
            // Bits 0, 1 and 2 of the index pick from or to on x, y and z, so corners 1, 2 and 4
            // are corner 0's neighbours along each box edge; sweep() depends on this order.
            for (int index = 0; index < 8; index++) {
                Vec3 source = new Vec3(
                    (index & 1) == 0 ? from.x : to.x,
                    (index & 2) == 0 ? from.y : to.y,
                    (index & 4) == 0 ? from.z : to.z
                ).scale(0.0625D).subtract(origin);
                corners.add(apply(matrix, source).add(origin));
            }
            output.add(new Element(List.copyOf(corners)));
        }
        if (output.size() > 4096) {
            throw new IllegalArgumentException("Excessive moving element count");
        }
        return List.copyOf(output);
    }

    /**
     * Yaw is in degrees and turns the result about the vertical line through the block centre. A
     * piece with neither rotation nor translation adds no intervals, and the returned bounds are
     * null when no piece moves. Throws when a joint turns more than 4π, translates more than 32
     * blocks, produces more than 100,000 intervals, or when the union of bounds is too large.
     */
    public static Sweep sweep(List<Piece> pieces, int yaw) {
        List<Interval> intervals = new ArrayList<>();
        for (Piece piece : pieces) {
            FurnitureProfile.Joint joint = piece.joint;
            Vec3 translation = vector(joint.translation()).scale(0.0625D);
            Vec3 pivot = vector(joint.pivot()).scale(0.0625D);
            double angleRadians = Math.toRadians(joint.angle());
            Vec3 axis = MotionAxis.resolve(joint.axis(), joint.axisVector());
            // The translation has already been scaled to blocks, so the 32 limit equals 512 model
            // units.
            if (!Double.isFinite(angleRadians) || Math.abs(angleRadians) > 4.0D * Math.PI || translation.length() > 32.0D) {
                throw new IllegalArgumentException("Excessive furniture motion");
            }
            if (angleRadians == 0.0D && translation.lengthSqr() == 0.0D) {
                continue;
            }
            // The step count is the larger of one per 3 degrees and eight per block of travel; 90
            // degrees with 8 units (0.5 block) of travel gives max(30, 4) = 30.
            int angularSteps = (int) Math.ceil(Math.abs(angleRadians) / MAX_STEP);
            int translationSteps = (int) Math.ceil(translation.length() * 8.0D);
            int steps = Math.max(1, Math.max(angularSteps, translationSteps));
            for (Element element : piece.elements) {
                // Radius is the largest distance of any corner from the joint's axis line through
                // the pivot; rotating about that axis leaves this distance unchanged.
                double radius = 0.0D;
                for (Vec3 corner : element.corners) {
                    Vec3 relative = corner.subtract(pivot);
                    double along = relative.dot(axis);
                    radius = Math.max(radius, Math.sqrt(Math.max(0.0D, relative.lengthSqr() - along * along)));
                }
                // Chord error (sagitta) of an arc of this radius over one step: r(1 - cos(θ/2));
                // radius 1 block at 3 degrees per step gives about 0.00034.
                double angularError = radius * (1.0D - Math.cos(Math.abs(angleRadians) / (2.0D * steps)));
                // The motion axis in the same yawed frame as the posed corners.
                Vec3 sweptAxis = apply(rotation("y", Math.toRadians(-yaw)), axis);
                for (int index = 0; index < steps; index++) {
                    double low = index / (double) steps;
                    double high = (index + 1) / (double) steps;
                    double middle = (low + high) * 0.5D;
                    // Holding the corners at both step ends (16 points) covers straight-line
                    // travel within the step, and the chord slack covers the bulge of the curved
                    // path.
                    List<Vec3> transformed = new ArrayList<>(16);
                    // The midpoint corners only supply edge directions for the axes, and they keep
                    // the same 0 to 7 order as element.corners.
                    List<Vec3> conservativeLattice = new ArrayList<>(8);
                    for (Vec3 corner : element.corners) {
                        transformed.add(pose(corner, joint, yaw, low));
                        transformed.add(pose(corner, joint, yaw, high));
                        conservativeLattice.add(pose(corner, joint, yaw, middle));
                    }
                    List<Vec3> rawAxes = new ArrayList<>(Arrays.asList(WORLD_AXES));
                    // Three world normals, three mid-pose edge directions and their nine crosses
                    // with world axes give the 15 candidate axes for separating two boxes.
                    for (int edge : new int[]{1, 2, 4}) {
                        Vec3 vector = conservativeLattice.get(edge).subtract(conservativeLattice.get(0));
                        rawAxes.add(vector);
                        for (Vec3 base : WORLD_AXES) {
                            rawAxes.add(vector.cross(base));
                        }
                    }
                    intervals.add(new Interval(transformed, rawAxes, angularError, sweptAxis));
                    if (intervals.size() > 100_000) {
                        throw new IllegalArgumentException("Excessive swept geometry");
                    }
                }
            }
        }
        // Union of every interval's padded bounds; it stays null when there are no intervals.
        AABB aggregate = null;
        for (Interval interval : intervals) {
            aggregate = aggregate == null ? interval.bounds : aggregate.minmax(interval.bounds);
        }
        // Rejects a union whose AABB size exceeds 32, or any face coordinate that lies more than
        // 64 from the origin.
        if (aggregate != null && (aggregate.getSize() > 32.0D
            || Math.max(Math.abs(aggregate.minX), Math.max(Math.abs(aggregate.minY), Math.abs(aggregate.minZ))) > 64.0D
            || Math.max(Math.abs(aggregate.maxX), Math.max(Math.abs(aggregate.maxY), Math.abs(aggregate.maxZ))) > 64.0D)) {
            throw new IllegalArgumentException("Excessive movement bounds");
        }
        return new Sweep(List.copyOf(intervals), aggregate);
    }

    /**
     * Progress runs from 0 to 1 and scales both the rotation angle and the translation linearly,
     * so progress 0.5 on a 90 degree joint gives a 45 degree turn about the pivot.
     */
    public static Vec3 pose(Vec3 vertex, FurnitureProfile.Joint joint, int yaw, double progress) {
        Vec3 pivot = vector(joint.pivot()).scale(0.0625D);
        Vec3 translation = vector(joint.translation()).scale(0.0625D * progress);
        // Articulate in the model basis, then turn by the furniture yaw around the block centre.
        Vec3 articulation = apply(jointRotation(joint, progress), vertex.subtract(pivot)).add(pivot).add(translation);
        Vec3 centered = articulation.subtract(0.5D, 0.5D, 0.5D);
        return apply(rotation("y", Math.toRadians(-yaw)), centered).add(0.5D, 0.5D, 0.5D);
    }

    /**
     * Uses the same MotionAxis.resolve axis that sweep() uses for its radius and slack, so the
     * posed corners and the error estimates agree.
     */
    private static Matrix3d jointRotation(FurnitureProfile.Joint joint, double progress) {
        Vec3 axis = MotionAxis.resolve(joint.axis(), joint.axisVector());
        return new Matrix3d().rotation(Math.toRadians(joint.angle() * progress), axis.x, axis.y, axis.z);
    }

    /**
     * Any axis name other than "x", "y" or "z" throws.
     */
    private static Matrix3d rotation(String axis, double radians) {
        return switch (axis) {
            case "x" -> new Matrix3d().rotationX(radians);
            case "y" -> new Matrix3d().rotationY(radians);
            case "z" -> new Matrix3d().rotationZ(radians);
            default -> throw new IllegalArgumentException("Unknown rotation axis " + axis);
        };
    }

    private static Vec3 apply(Matrix3d matrix, Vec3 vector) {
        Vector3d image = matrix.transform(new Vector3d(vector.x, vector.y, vector.z));
        return new Vec3(image.x, image.y, image.z);
    }

    /**
     * Requires exactly three entries, and the overload below checks their range.
     */
    private static Vec3 vector(JsonObject object, String field) {
        JsonArray array = object.getAsJsonArray(field);
        if (array.size() != 3) {
            throw new IllegalArgumentException("Invalid geometry vector");
        }
        return vector(new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()});
    }

    /**
     * Each component must be finite and within ±4096; joint pivots and translations are checked
     * here as well.
     */
    private static Vec3 vector(double[] source) {
        for (double value : source) {
            if (!Double.isFinite(value) || Math.abs(value) > 4096.0D) {
                throw new IllegalArgumentException("Unbounded geometry coordinate");
            }
        }
        return new Vec3(source[0], source[1], source[2]);
    }

    /**
     * A missing field yields the fallback, and non-finite values throw.
     */
    private static double number(JsonObject object, String field, double fallback) {
        double value = object.has(field) ? object.get(field).getAsDouble() : fallback;
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Nonfinite rotation");
        }
        return value;
    }

    /**
     * Tight box around the points; callers always pass the 16 posed corners.
     */
    private static AABB bounds(List<Vec3> points) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 point : points) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public record Element(List<Vec3> corners) {
    }

    public record Piece(List<Element> elements, FurnitureProfile.Joint joint) {
    }

    /**
     * Bounds are the union of interval bounds, or null when nothing moves.
     */
    public record Sweep(List<Interval> intervals, AABB bounds) {
        public boolean intersects(AABB player) {
            for (Interval interval : intervals) {
                if (interval.intersects(player)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One sampled slice of a piece's motion, stored as padded bounds for a quick reject plus
     * projection ranges on the normalized candidate axes.
     */
    public static final class Interval {
        private final AABB bounds;
        private final List<Projection> projections;

        private Interval(List<Vec3> corners, List<Vec3> rawAxes, double angularError, Vec3 sweptMotionAxis) {
            // Padding the bounds by the chord error keeps the quick reject from missing the curved
            // path between samples.
            bounds = MovementGeometry.bounds(corners).inflate(angularError + ROUNDING);
            List<Projection> output = new ArrayList<>();
            for (Vec3 raw : rawAxes) {
                // Cross products of parallel vectors are near zero and give no direction, so they
                // are skipped before normalizing.
                if (raw.lengthSqr() < 1.0E-20D) {
                    continue;
                }
                Vec3 axis = raw.normalize();
                double objectMinimum = Double.POSITIVE_INFINITY;
                double objectMaximum = Double.NEGATIVE_INFINITY;
                for (Vec3 corner : corners) {
                    double value = corner.dot(axis);
                    objectMinimum = Math.min(objectMinimum, value);
                    objectMaximum = Math.max(objectMaximum, value);
                }
                // The chord bulge lies perpendicular to the motion axis, so its reach along a test
                // axis scales with the sine between them, sqrt(1 - alignment²): zero on a parallel
                // axis, full angularError on a perpendicular one.
                double alignment = axis.dot(sweptMotionAxis);
                double betweenSampleSlack = angularError * Math.sqrt(Math.max(0.0D, 1.0D - alignment * alignment));
                output.add(new Projection(axis, objectMinimum - betweenSampleSlack, objectMaximum + betweenSampleSlack));
            }
            projections = List.copyOf(output);
        }

        /**
         * Separating-axis test: each axis compares the player box's projected half-width against
         * the stored range, and contact within 1e-9 counts as separation, so boxes that merely
         * touch do not intersect.
         */
        public boolean intersects(AABB player) {
            if (!bounds.intersects(player)) {
                return false;
            }
            Vec3 center = player.getCenter();
            double halfX = player.getXsize() / 2.0D;
            double halfY = player.getYsize() / 2.0D;
            double halfZ = player.getZsize() / 2.0D;
            for (Projection projection : projections) {
                Vec3 axis = projection.axis;
                double centerProjection = center.dot(axis);
                double radius = Math.abs(axis.x) * halfX + Math.abs(axis.y) * halfY + Math.abs(axis.z) * halfZ;
                if (centerProjection + radius <= projection.min + 1.0E-9D
                    || centerProjection - radius >= projection.max - 1.0E-9D) {
                    return false;
                }
            }
            return true;
        }

        public AABB bounds() {
            return bounds;
        }
    }

    private record Projection(Vec3 axis, double min, double max) {
    }
}
