/*
 * Holds the per-frame vehicle values the renderer copies out, interpolated between ticks, so
 * drawing reads no entity state.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.vehicle.VehicleKind;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Per-frame snapshot built in {@link VehicleRenderer#extractRenderState}. */
public class VehicleRenderState extends EntityRenderState {

    public VehicleKind kind = VehicleKind.BICYCLE;

    /**
     * Yaw, lean and steer are degrees; wheelSpin and crank are radians, as VehiclePartPose.State
     * expects.
     */
    public float yaw;
    public float lean;
    public float steer;
    public float wheelSpin;
    public float crank;
    public float standUp;
    public float hurtWobble;
    /** Per-door open (0..1), ordered like {@link com.ixnovik.vehicles.vehicle.VehicleRules#DOOR_PARTS}. */
    public final float[] doors = new float[4];
}
