/*
 * Clamps the stored swing angle of a furniture door that turns on an upright hinge to 90 degrees
 * either way. It checks the mechanism and the angle cheaply first, and only then resolves the
 * hinge axis through MotionAxis. Tilted hinges, unknown axes, non-hinge mechanisms and non-finite
 * angles are returned untouched, so profile validation can reject them with its own messages. Each
 * clamp is logged at debug level with the block id.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Limits how far a hinged door of a furniture profile swings open. A door on an upright hinge stops
 * at a right angle: past it the leaf would turn back along the furniture's side, into the block
 * beside it.
 */
final class SwingDoorOpening {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Largest swing of a door on an upright hinge, in degrees, either way. */
    static final double MAX_SWING_DEGREES = 90.0D;
    /**
     * How close to vertical the hinge must be to count as upright: the cosine of about 2.6
     * degrees, so an axis vector of (0.03, 1, 0) still counts.
     */
    private static final double UPRIGHT = 0.999D;

    private SwingDoorOpening() {
    }

    /**
     * Returns the angle to store. Only the "hinge" mechanism on an upright axis is limited, and the
     * sign (the direction of the swing) is kept: -120 becomes -90, 75 stays 75. Every other
     * mechanism, a tilted hinge, and an angle that is not finite pass unchanged, so that the
     * profile validation sees and rejects the raw value.
     */
    static double limit(String blockId, String mechanism, String axis, double[] axisVector, double angle) {
        // The axis is resolved only when a hinge angle actually exceeds 90 degrees in size.
        // Exactly 90 or -90 is returned as is.
        if (!"hinge".equals(mechanism) || !Double.isFinite(angle) || Math.abs(angle) <= MAX_SWING_DEGREES) {
            return angle;
        }
        Vec3 direction;
        try {
            direction = MotionAxis.resolve(axis, axisVector);
        } catch (IllegalArgumentException unknown) {
            // An unknown axis name is left for the validation to reject with its own message.
            return angle;
        }
        // The absolute value is used, so a hinge axis pointing straight down counts as upright
        // too. A sideways axis such as (1, 0, 0) keeps its angle.
        if (Math.abs(direction.y) < UPRIGHT) {
            return angle;
        }
        // copySign keeps the direction of the swing: 135 becomes 90 and -135 becomes -90.
        double limited = Math.copySign(MAX_SWING_DEGREES, angle);
        LOGGER.debug("DTC Immersive Loot limited the door swing of {} from {} to {} degrees",
                blockId, angle, limited);
        return limited;
    }
}
