/*
 * Registers the mod's payloads under one protocol version: five server-to-client types, each
 * forwarded to a replaceable receiver, and one client-to-server compatibility report. Every
 * handler queues its work with enqueueWork, so receivers run on the main thread rather than the
 * network thread.
 */
package com.ixnovik.immersiveloot;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class Network {
    /**
     * Every registrar below uses this version string, so client and server must match.
     */
    private static final String VERSION = "4";

    /**
     * Each receiver starts as a no-op. Handlers read the field at delivery time, so a receiver
     * assigned later applies to every later payload, and payloads that arrive earlier are dropped.
     */
    public static Consumer<FurnitureStatePayload> clientReceiver = p -> {};
    public static Consumer<FurnitureSwitchPayload> switchReceiver = p -> {};
    public static Consumer<ProfileRevisionPayload> revisionReceiver = p -> {};
    public static Consumer<ExternalFurnitureContextPayload> externalContextReceiver = p -> {};
    public static Consumer<ExternalFurnitureDeclinePayload> externalDeclineReceiver = p -> {};

    private Network() {}

    public static void register(RegisterPayloadHandlersEvent e) {
        e.registrar(VERSION).playToClient(FurnitureStatePayload.TYPE, FurnitureStatePayload.STREAM_CODEC,
                (FurnitureStatePayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> clientReceiver.accept(payload)));
        e.registrar(VERSION).playToClient(FurnitureSwitchPayload.TYPE, FurnitureSwitchPayload.STREAM_CODEC,
                (FurnitureSwitchPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> switchReceiver.accept(payload)));
        e.registrar(VERSION).playToClient(ProfileRevisionPayload.TYPE, ProfileRevisionPayload.STREAM_CODEC,
                (ProfileRevisionPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> revisionReceiver.accept(payload)));
        e.registrar(VERSION).playToClient(ExternalFurnitureContextPayload.TYPE, ExternalFurnitureContextPayload.STREAM_CODEC,
                (ExternalFurnitureContextPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> externalContextReceiver.accept(payload)));
        e.registrar(VERSION).playToClient(ExternalFurnitureDeclinePayload.TYPE, ExternalFurnitureDeclinePayload.STREAM_CODEC,
                (ExternalFurnitureDeclinePayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> externalDeclineReceiver.accept(payload)));
        e.registrar(VERSION).playToServer(ClientCompatibilityPayload.TYPE, ClientCompatibilityPayload.STREAM_CODEC,
                (ClientCompatibilityPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    // Reports from a context whose player is not a ServerPlayer are ignored.
                    if (ctx.player() instanceof ServerPlayer player)
                        ClientCompatibility.accept(player, payload);
                }));
    }
}
