package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.DtcVehicles;
import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Rider posing: the body's lean and the limbs' posture while riding a vehicle.
 */
@SuppressWarnings("null")
public final class RiderHooks {
    private RiderHooks() {
    }

    /** Everything the rider needs to know, copied onto the avatar's render state. */
    public record Rider(VehicleKind kind, VehicleKind.Seat seat, boolean driver,
                        float yaw, float steer, float crank, float lean,
                        double dx, double dy, double dz) {
    }

    /**
     * Key under which capture stores the Rider on the avatar render state. Both tilt and pose read
     * it back from there.
     */
    public static final ContextKey<Rider> RIDER =
            new ContextKey<>(
                    DtcVehicles.id("rider"));

    /**
     * Returns null unless the entity rides a DtcVehicle. All values are interpolated between the
     * previous and current tick.
     */
    public static @Nullable Rider capture(Entity entity, float partialTick) {
        if (!(entity.getVehicle() instanceof DtcVehicle vehicle)) {
            return null;
        }
        // Offset from the rider to the vehicle for this frame; the vehicle's lean pivots around it.
        double ridingDx = Mth.lerp(partialTick, vehicle.xo, vehicle.getX())
                - Mth.lerp(partialTick, entity.xo, entity.getX());
        double ridingDy = Mth.lerp(partialTick, vehicle.yo, vehicle.getY())
                - Mth.lerp(partialTick, entity.yo, entity.getY());
        double ridingDz = Mth.lerp(partialTick, vehicle.zo, vehicle.getZ())
                - Mth.lerp(partialTick, entity.zo, entity.getZ());

        return new Rider(vehicle.kind(), vehicle.seatOf(entity), vehicle.isDriver(entity),
                vehicle.getYRot(partialTick),
                Mth.lerp(partialTick, vehicle.steerVisualO, vehicle.steerVisual),
                Mth.lerp(partialTick, vehicle.crankO, vehicle.crank),
                Mth.lerp(partialTick, vehicle.leanO, vehicle.lean),
                ridingDx, ridingDy, ridingDz);
    }

    /** Lean the whole body into the corner, pivoting at the waist. */
    public static void tilt(EntityRenderState state, PoseStack poseStack) {
        Rider rider = state.getRenderData(RIDER);
        if (rider == null) {
            return;
        }
        // Yaw to the horizontal forward vector. For example, yaw 0 gives (0, 1) along +Z, and yaw
        // 90 gives (-1, 0).
        float rad = rider.yaw() * Mth.DEG_TO_RAD;
        float forwardX = -Mth.sin(rad);
        float forwardZ = Mth.cos(rad);

        // Translate to the vehicle, rotate about forward, then translate back, so the body swings
        // around the vehicle rather than the rider's feet. The lean sign is flipped to match the
        // rotation direction.
        if (rider.lean() != 0.0f) {
            poseStack.translate(rider.dx(), rider.dy(), rider.dz());
            poseStack.rotate(new Quaternionf().rotationAxis(
                    -rider.lean() * Mth.DEG_TO_RAD, forwardX, 0, forwardZ));
            poseStack.translate(-rider.dx(), -rider.dy(), -rider.dz());
        }

        // Only the driver bends forward; passengers stay upright.
        float body = rider.driver() ? RiderPose.bodyLean(rider.kind()) : 0.0f;
        if (body != 0.0f) {
            // Pivot at the waist.
            float waist = 0.70312494f;
            poseStack.translate(0.0f, waist, 0.0f);
            // Rotate about the sideways axis (forward.z, 0, -forward.x) to tip the body forward.
            poseStack.rotate(new Quaternionf().rotationAxis(
                    body * Mth.DEG_TO_RAD, forwardZ, 0, -forwardX));
            poseStack.translate(0.0f, -waist, 0.0f);
        }
    }

    /** Put the arms on the grips and the legs on the pegs/pedals. */
    public static void pose(HumanoidModel<?> model, HumanoidRenderState state) {
        Rider rider = state.getRenderData(RIDER);
        if (rider == null) {
            return;
        }
        // Without a mesh for the kind there is no animation to solve against, so the model keeps
        // its default pose.
        VehicleMesh mesh = VehicleMeshes.get(rider.kind());
        if (mesh == null) {
            return;
        }
        RiderPose.Pose pose = RiderPose.solve(rider.kind(), rider.seat(), rider.driver(),
                mesh.animation(), rider.steer(), rider.crank());

        set(model.leftLeg, pose.leftLeg());
        set(model.rightLeg, pose.rightLeg());

        // Arms that are swinging or using an item keep their own animation.
        if (pose.leftArm() != null && !busy(state, HumanoidArm.LEFT)) {
            set(model.leftArm, pose.leftArm());
        }
        if (pose.rightArm() != null && !busy(state, HumanoidArm.RIGHT)) {
            set(model.rightArm, pose.rightArm());
        }

        // Subtracting the same angle from the head undoes the forward tip applied in tilt.
        if (pose.bodyLeanDeg() != 0.0f) {
            // Counter the body lean so the head keeps looking ahead.
            model.head.xRot = model.head.xRot - pose.bodyLeanDeg() * Mth.DEG_TO_RAD;
        }
    }

    /**
     * A swing counts only while it is animating and its hand maps to this arm.
     */
    private static boolean busy(HumanoidRenderState state, HumanoidArm arm) {
        // swinging or using an item with this arm
        if (state.swingAnimation > 0 && state.currentSwing != null
                && state.currentSwing.hand().asArm(state.mainArm) == arm) {
            return true;
        }
        if (!state.isUsingItem) {
            return false;
        }
        // The hand is mapped to an arm through the main arm. For example, a left-handed player
        // using the off hand is busy on the right arm.
        HumanoidArm using = state.useItemHand == InteractionHand.MAIN_HAND
                ? state.mainArm : state.mainArm.getOpposite();
        return using == arm;
    }

    private static void set(ModelPart part, RiderPose.Limb limb) {
        part.xRot = limb.xRot();
        part.yRot = limb.yRot();
        part.zRot = limb.zRot();
        // yScale is overwritten every frame from the limb, so each limb must carry its intended
        // scale.
        part.yScale = limb.scale();
    }
}
