/*
 * Client-only entry point that wires up rendering, rider posing, packet handling, input and the
 * driver HUD. Each frame, renderStates copies a Rider snapshot onto the render state of every
 * avatar riding a DtcVehicle. The RenderLivingEvent.Pre listener then reads that snapshot back
 * through RiderHooks.tilt to lean the body. The static hooks clientInput and clientSpawned on
 * DtcVehicle are filled here, so on the client the vehicle reads keys through keys and starts a
 * VehicleSound when it spawns.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.DtcVehicles;
import com.ixnovik.vehicles.network.VehiclePoseCorrectionPayload;
import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.ixnovik.vehicles.vehicle.VehiclePhysics;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

@Mod(value = DtcVehicles.MODID, dist = Dist.CLIENT)
public final class DtcVehiclesClient {

    public DtcVehiclesClient(IEventBus bus) {
        bus.addListener(EntityRenderersEvent.RegisterRenderers.class, DtcVehiclesClient::renderers);
        bus.addListener(RegisterRenderStateModifiersEvent.class, DtcVehiclesClient::renderStates);
        // Pose corrections can arrive off the main thread, so enqueueWork defers
        // VehicleCorrectionClient.apply to the client thread, where world state may be touched.
        bus.addListener(RegisterClientPayloadHandlersEvent.class, event ->
                event.register(VehiclePoseCorrectionPayload.TYPE,
                        (payload, context) -> context.enqueueWork(
                                () -> VehicleCorrectionClient.apply(payload))));

        // riders lean with their vehicle into corners
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Pre.class, event -> {
            EntityRenderState state = event.getRenderState();
            // Avatars without a captured Rider carry no render data, so tilt returns without
            // touching the pose stack.
            RiderHooks.tilt(state, event.getPoseStack());
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, DtcVehiclesClient::tick);

        DtcVehicle.clientInput = DtcVehiclesClient::keys;
        DtcVehicle.clientSpawned = vehicle -> Minecraft.getInstance().getSoundManager()
                .play(new VehicleSound(vehicle));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (VehicleKind kind : VehicleKind.values()) {
            event.registerEntityRenderer(DtcVehicles.entityType(kind),
                    context -> new VehicleRenderer(context, kind));
        }
    }

    private static void renderStates(RegisterRenderStateModifiersEvent event) {
        // Runs while each avatar's render state is extracted. Riders who are not on a DtcVehicle
        // get no data set, and tilt and pose both check for that absence.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                float partialTick = state.partialTick;
                RiderHooks.Rider rider = RiderHooks.capture(entity, partialTick);
                if (rider != null) {
                    state.setRenderData(RiderHooks.RIDER, rider);
                }
            }
        });
    }

    private static VehiclePhysics.Input keys(Player player) {
        // Only the local player's own keys are read; the entities of other players on this client
        // get NONE.
        if (!(player instanceof LocalPlayer local)) {
            return VehiclePhysics.Input.NONE;
        }
        Input k = local.input.keyPresses;
        return new VehiclePhysics.Input(k.forward(), k.backward(), k.left(), k.right(), k.jump(), k.sprint());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Updates on every fifth client tick, which is four times a second at the normal 20 ticks
        // per second. Nothing is shown while the game is paused or before a player exists.
        if (player == null || mc.isPaused() || player.tickCount % 5 != 0) {
            return;
        }
        // Only the driver sees the speed, fuel, health and tired readout; passengers get no
        // overlay. The false flag leaves the overlay text without colour animation.
        if (player.getVehicle() instanceof DtcVehicle vehicle && vehicle.isDriver(player)) {
            mc.gui.hud.setOverlayMessage(
                    VehicleHud.line(vehicle.kind(), vehicle.visualSpeed, vehicle.getFuel(),
                            vehicle.getHealth(), vehicle.isTired()), false);
        }
    }

}
