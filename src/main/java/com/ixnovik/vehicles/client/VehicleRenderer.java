/*
 * Draws a vehicle model from a mesh loaded once per renderer, or only the base entity rendering
 * when no mesh loads. Each frame extractRenderState blends previous-tick and current-tick vehicle
 * values into a VehicleRenderState. submit then turns the whole model by yaw and lean. For each
 * part it pushes a pose, applies that part's VehiclePartPose ops in list order, queues the part's
 * packed quads, and pops again. emit later unpacks those quads into vertices.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders a vehicle from its loaded mesh: one pre-baked quad block per part, posed each frame by the
 * rigid ops {@link VehiclePartPose} chooses from the mesh's {@code animation} roles. Parts flagged
 * translucent draw with the translucent render type, all others with the cutout one.
 */
public class VehicleRenderer extends EntityRenderer<DtcVehicle, VehicleRenderState> {

    /**
     * Picks the mesh and sizes the shadow and culling box; part ops are built from this field, not
     * from state.kind.
     */
    private final VehicleKind kind;
    /**
     * Null when VehicleMeshes.load finds no mesh; both render types are then null too, and submit
     * skips the model.
     */
    @Nullable private final VehicleMesh mesh;
    @Nullable private final RenderType solid;
    @Nullable private final RenderType translucent;

    public VehicleRenderer(EntityRendererProvider.Context context, VehicleKind kind) {
        super(context);
        this.kind = kind;
        this.mesh = VehicleMeshes.load(context.getResourceManager(), kind);
        Identifier tex = mesh != null ? Identifier.parse(mesh.texture()) : null;
        this.solid = tex != null ? RenderTypes.entityCutout(tex) : null;
        this.translucent = tex != null ? RenderTypes.entityTranslucent(tex) : null;
        // For example, a width of 1.0 gives a shadow radius of 0.55.
        this.shadowRadius = kind.spec().width() * 0.55f;
        this.shadowStrength = 0.8f;
    }

    @Override
    public VehicleRenderState createRenderState() {
        return new VehicleRenderState();
    }

    @Override
    protected AABB getBoundingBoxForCulling(DtcVehicle vehicle) {
        // Widens the box by half the vehicle length on x and z and by 0.6 on y. A length of 2
        // gives 1 block each way, so parts reaching past the hitbox stay inside the culling test.
        float s = kind.spec().length() * 0.5f;
        return vehicle.getBoundingBox().inflate(s, 0.6, s);
    }

    @Override
    public void extractRenderState(DtcVehicle vehicle, VehicleRenderState state, float partialTick) {
        super.extractRenderState(vehicle, state, partialTick);
        state.kind = vehicle.kind();
        state.yaw = vehicle.getYRot(partialTick);
        // Each value is lerped from its previous-tick copy to its current one. With partialTick
        // 0.25 and crank going from 0 to 1, the crank is 0.25.
        state.lean = Mth.lerp(partialTick, vehicle.leanO, vehicle.lean);
        state.steer = Mth.lerp(partialTick, vehicle.steerVisualO, vehicle.steerVisual);
        state.wheelSpin = Mth.lerp(partialTick, vehicle.wheelSpinO, vehicle.wheelSpin);
        state.crank = Mth.lerp(partialTick, vehicle.crankO, vehicle.crank);
        state.standUp = Mth.lerp(partialTick, vehicle.standUpO, vehicle.standUp);
        // Reads four entries of vehicle.doorOpenO and vehicle.doorOpen, so both arrays must hold
        // at least four.
        for (int d = 0; d < state.doors.length; d++) {
            state.doors[d] = Mth.lerp(partialTick, vehicle.doorOpenO[d], vehicle.doorOpen[d]);
        }

        // hurtT counts down to zero, and the wobble is sin(1.6·hurtT)·hurtT·0.6 degrees, so it
        // shrinks as the hurt time runs out. At hurtT 10 it is about -1.7 degrees, and it is added
        // to lean in submit.
        float hurtT = vehicle.getHurtTime() - partialTick;
        state.hurtWobble = hurtT > 0f ? Mth.sin(hurtT * 1.6f) * hurtT * 0.6f : 0f;
    }

    @Override
    public void submit(VehicleRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // The three fields are null together, so this only tests whether a mesh was loaded.
        if (mesh != null && solid != null && translucent != null) {
            pose.pushPose();
            // Yaw and lean wrap every part, so each part's ops work in the model's own unrotated
            // space.
            pose.rotate(Axis.YP.rotationDegrees(-state.yaw));
            float lean = state.lean + state.hurtWobble;
            if (lean != 0f) {
                pose.rotate(Axis.ZP.rotationDegrees(-lean));
            }

            // state.doors is passed as is, not copied.
            VehiclePartPose.State posed = new VehiclePartPose.State(
                    state.steer, state.wheelSpin, state.crank, state.standUp, state.doors);
            int light = state.lightCoords;
            for (VehicleMesh.Part part : mesh.parts()) {
                List<VehiclePartPose.Op> ops = VehiclePartPose.ops(kind, mesh, part, posed);
                // The push/pop pair keeps one part's ops from carrying over to the next part.
                pose.pushPose();
                // Ops go onto the stack in list order, so the last op acts on vertices first,
                // matching VehiclePartPose.apply.
                for (VehiclePartPose.Op op : ops) {
                    apply(pose, op);
                }
                float[] quads = part.quads();
                collector.submitCustomGeometry(pose, part.translucent() ? translucent : solid,
                        (entry, buffer) -> emit(entry, buffer, quads, light));
                pose.popPose();
            }
            pose.popPose();
        }
        // Runs whether or not the model was drawn.
        super.submit(state, pose, collector, camera);
    }

    /** Applies one pose op: a rotation about its normalized {@code axis} through its pivot, skipped for a
     * zero axis or zero angle, or a plain translation. */
    private static void apply(PoseStack pose, VehiclePartPose.Op op) {
        if (op instanceof VehiclePartPose.Rotate rot) {
            float[] pivot = rot.pivot();
            float[] axis = rot.axis();
            // Normalizing the axis divides by its length, so a near-zero axis is skipped; a zero
            // angle would change nothing.
            float len = Mth.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
            if (len < 1e-6f || rot.deg() == 0f) {
                return;
            }
            // Moving to the pivot, rotating, and moving back makes the rotation turn about the
            // pivot instead of the model origin.
            pose.translate(pivot[0], pivot[1], pivot[2]);
            pose.rotate(new Quaternionf().rotationAxis(rot.deg() * Mth.DEG_TO_RAD, axis[0] / len, axis[1] / len, axis[2] / len));
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
        } else if (op instanceof VehiclePartPose.Move move) {
            pose.translate(move.x(), move.y(), move.z());
        }
    }

    /** Each quad is 23 floats: four vertices of x, y, z, u, v followed by the face normal. */
    private static void emit(PoseStack.Pose entry, VertexConsumer buffer, float[] quads, int light) {
        // The quads array must be a multiple of 23 long. For the second quad, q is 23, its vertex
        // 2 starts at 33, and its normal sits at 43 to 45.
        for (int q = 0; q < quads.length; q += 23) {
            float nx = quads[q + 20], ny = quads[q + 21], nz = quads[q + 22];
            for (int vi = 0; vi < 4; vi++) {
                int i = q + vi * 5;
                // Every vertex is opaque white with no overlay tint; the shared face normal goes
                // through the same pose entry as the positions.
                buffer.addVertex(entry, quads[i], quads[i + 1], quads[i + 2])
                        .setColor(0xFFFFFFFF)
                        .setUv(quads[i + 3], quads[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(entry, nx, ny, nz);
            }
        }
    }
}
