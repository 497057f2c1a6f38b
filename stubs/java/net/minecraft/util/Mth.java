// Stand-in for the host's Mth, written from the project's calls.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {
    }

    public static float sin(float radians) {
        // Exact here; Minecraft takes sin and cos from a lookup table, so results differ slightly.
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static float lerp(float delta, float from, float to) {
        return from + delta * (to - from);
    }

    public static double lerp(double delta, double from, double to) {
        return from + delta * (to - from);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The angle folded into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static double atan2(double y, double x) {
        // Exact here; Minecraft's atan2 is its own faster approximation.
        return Math.atan2(y, x);
    }

    /** Turns from one angle toward another the short way round. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
