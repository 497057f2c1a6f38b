/*
 * Turns a joint's axis setting into a unit direction and a rotation quaternion. An explicit
 * three-component vector wins over a named x, y or z axis, and the angle is read in degrees and
 * scaled before rotating.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class MotionAxis {
    private MotionAxis() {
    }

    /**
     * An empty array means "no vector" and is returned as empty. Otherwise all components are
     * first divided by the largest magnitude so the squares cannot overflow, then by the length.
     * Example: [0,3,4] becomes [0,0.75,1], then [0,0.6,0.8].
     */
    public static double[] normalize(double[] values) {
        if (values == null) {
            throw new IllegalArgumentException("Null motion axis vector");
        }
        if (values.length == 0) {
            return new double[0];
        }
        if (values.length != 3) {
            throw new IllegalArgumentException("Motion axis vector requires three components");
        }
        double scale = 0.0D;
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Nonfinite motion axis vector");
            }
            scale = Math.max(scale, Math.abs(value));
        }
        if (scale == 0.0D) {
            throw new IllegalArgumentException("Motion axis vector must be nonzero");
        }
        double x = values[0] / scale;
        double y = values[1] / scale;
        double z = values[2] / scale;
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / length, y / length, z / length};
    }

    public static Vec3 resolve(String axis, double[] vector) {
        if (vector.length != 0) {
            double[] normalized = normalize(vector);
            return new Vec3(normalized[0], normalized[1], normalized[2]);
        }
        return switch (axis) {
            case "x" -> new Vec3(1.0D, 0.0D, 0.0D);
            case "y" -> new Vec3(0.0D, 1.0D, 0.0D);
            case "z" -> new Vec3(0.0D, 0.0D, 1.0D);
            default -> throw new IllegalArgumentException("Unknown motion axis " + axis);
        };
    }

    /**
     * scale multiplies the joint angle in degrees before the radian conversion, for example 0.5
     * for a half-open joint.
     */
    public static Quaternionf rotation(FurnitureProfile.Joint joint, double scale) {
        Vec3 axis = resolve(joint.axis(), joint.axisVector());
        return new Quaternionf()
                .rotationAxis((float) Math.toRadians(joint.angle() * scale),
                        (float) axis.x, (float) axis.y, (float) axis.z)
                .normalize();
    }
}
