package com.ixnovik.vehicles.vehicle;

/** Pure vehicle motion math: speed, steering and yaw for one tick. */
public final class VehiclePhysics {

    /** Integration tick length in seconds. */
    public static final float DT = 0.05f;

    /** Forward speed cap in metres per second while tired. */
    public static final float TIRED_SPEED = 2.8f;

    /** Acceleration cap while tired. */
    public static final float TIRED_ACCEL = 1f;

    /** Steering approaches its target at this angle per second. */
    public static final float STEER_RATE = 110f;

    /** Centering is a little faster than turning in so release settles straight. */
    public static final float STEER_RETURN = 160f;

    /** Water depth used as the driving limit. */
    public static final double DRIVE_WATER_DEPTH = 0.7d;

    /** One integration tick's results. */
    public record Step(float speed, float steer, float yawDelta) {}

    /**
     * Advance speed and steer. Yaw is given only on ground, so a wheel in the air never turns the body.
     */
    public static Step step(VehicleSpec spec, float speed, float steer, Input input, Conditions conditions) {
        float targetSteer = steer(spec, steer, input, speed);
        float newSpeed = speed(spec, speed, input, conditions);
        // Yaw uses the mean of old and new speed, so a tick going from 4 to 6 m/s turns as if at
        // 5.
        float yaw = conditions.onGround()
                ? yawDelta(spec, (speed + newSpeed) * 0.5f, targetSteer)
                : 0f;
        return new Step(newSpeed, targetSteer, yaw);
    }

    /** Steering lock in degrees, falling toward thirty percent of the maximum at speed. */
    public static float steeringLock(VehicleSpec spec, float speed) {
        float reference = 0.40f * spec.maxSpeed();
        float ratio = Math.abs(speed) / reference;
        // At rest the lock is the full maximum; at 40% of maxSpeed it is 0.30 + 0.35 = 65%; it
        // only nears 30% at much higher speed.
        return spec.maxSteerDeg() * (0.30f + 0.70f / (1f + ratio * ratio));
    }

    static float steer(VehicleSpec spec, float steer, Input input, float speed) {
        float lock = steeringLock(spec, speed);
        // Left is positive and right negative; holding both gives zero, so the wheel centres at
        // the return rate.
        int turn = (input.left() ? 1 : 0) - (input.right() ? 1 : 0);
        float target = turn * lock;
        // Per tick this is 5.5 degrees when turning in and 8 degrees when centering.
        float maxStep = (turn == 0 ? STEER_RETURN : STEER_RATE) * DT;
        float delta = clamp(target - steer, -maxStep, maxStep);
        // The final clamp pulls steer inside the lock when rising speed shrinks the lock faster
        // than one step can.
        return clamp(steer + delta, -lock, lock);
    }

    static float speed(VehicleSpec spec, float value, Input input, Conditions conditions) {
        // Airborne, inputs are ignored and only 0.5% of speed is lost per tick.
        if (!conditions.onGround()) return value * 0.995f;
        // In water, 15% is lost first, then normal braking pulls toward zero.
        if (conditions.inWater()) return approach(value * 0.85f, 0f, spec.brakeDecel() * DT);

        boolean tired = conditions.tired();
        // Tiredness cancels boost, and the caps below then limit the normal values too.
        boolean boost = input.boost() && !tired;
        float maxForward = boost ? spec.boostSpeed() : spec.maxSpeed();
        float accel = boost ? spec.boostAccel() : spec.accel();
        if (tired) {
            maxForward = Math.min(maxForward, TIRED_SPEED);
            accel = Math.min(accel, TIRED_ACCEL);
        }

        // Brake overrides every pedal and is 1.4 times the normal braking rate.
        if (input.brake()) return approach(value, 0f, spec.brakeDecel() * 1.4f * DT);
        // Holding forward and backward together skips both branches and coasts to a stop.
        if (input.forward() && !input.backward()) {
            // While still rolling backward, forward brakes to zero before it accelerates.
            if (value < -0.05f) return approach(value, 0f, spec.brakeDecel() * DT);
            if (!conditions.drive()) return approach(value, 0f, spec.rollDecel() * DT);
            // Above the cap, for example after boost ends, speed falls at twice the rolling rate
            // instead of snapping down.
            return value <= maxForward
                    ? Math.min(maxForward, value + accel * DT)
                    : approach(value, maxForward, spec.rollDecel() * 2f * DT);
        }
        if (input.backward() && !input.forward()) {
            if (value > 0.3f) return approach(value, 0f, spec.brakeDecel() * DT);
            if (!conditions.drive()) return approach(value, 0f, spec.rollDecel() * DT);
            float maxReverse = tired
                    ? Math.min(spec.reverseSpeed(), 1.0f)
                    : spec.reverseSpeed();
            // Reverse gains speed at 60% of the current forward acceleration.
            float reverseAccel = accel * 0.6f;
            return value >= -maxReverse
                    ? Math.max(-maxReverse, value - reverseAccel * DT)
                    : approach(value, -maxReverse, spec.rollDecel() * 2f * DT);
        }
        return approach(value, 0f, spec.rollDecel() * DT);
    }

    /** Yaw change in degrees for one tick. */
    public static float yawDelta(VehicleSpec spec, float speed, float steerDeg) {
        double steerRad = Math.toRadians(steerDeg);
        // Bicycle model: 5 m/s at 45 degrees with a 2.5 m wheelbase is 0.1 rad, about 5.7 degrees,
        // returned as -5.7.
        return (float) -Math.toDegrees(speed * Math.tan(steerRad) / spec.wheelbase() * DT);
    }

    /** Roll lean in degrees, clamped to thirty-five degrees. */
    public static float lean(VehicleSpec spec, float speed, float steerDeg) {
        double steerRad = Math.toRadians(steerDeg);
        double lateral = speed * speed * (Math.tan(steerRad) / spec.wheelbase());
        // Lateral acceleration v^2·tan(steer)/wheelbase over gravity gives the lean; atan keeps it
        // finite before the clamp.
        return clamp((float) Math.toDegrees(Math.atan(lateral / 9.81)), -35f, 35f);
    }

    /** Raw steering that would turn at a recorded yaw rate. */
    public static float steerFromYaw(VehicleSpec spec, float speed, float yawDeltaPerTick) {
        // Near standstill the division by speed would blow up, so steering reads as straight.
        if (Math.abs(speed) < 0.3f) return 0f;
        // This inverts yawDelta, including its sign.
        float steer = (float) Math.toDegrees(Math.atan(-Math.toRadians(yawDeltaPerTick) / DT
                * spec.wheelbase() / speed));
        return clamp(steer, -spec.maxSteerDeg(), spec.maxSteerDeg());
    }

    static float approach(float value, float target, float amount) {
        // Moves by at most amount and never passes the target.
        return value < target ? Math.min(target, value + amount) : Math.max(target, value - amount);
    }

    static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    /** Held driving inputs. */
    public record Input(boolean forward, boolean backward, boolean left, boolean right,
                        boolean brake, boolean boost) {
        public static final Input NONE = new Input(false, false, false, false, false, false);

        /** Whether forward is held without reverse or brake. */
        public boolean throttle() {
            return forward && !backward && !brake;
        }
    }

    /** Environment gates around the pure motion step. */
    public record Conditions(boolean onGround, boolean inWater, boolean drive, boolean tired) {}

    private VehiclePhysics() {}
}
