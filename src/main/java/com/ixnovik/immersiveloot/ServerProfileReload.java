/*
 * Loads furniture profiles and movement plans on each server resource reload but only stages them.
 * They go live in commit, which runs at server start and on a datapack sync aimed at all players.
 * commit closes open FurnitureMenu screens and cancels pending PreOpen state, publishes profiles
 * and then movement plans, reruns the compatibility audit and invalidates client compatibility.
 * Server stop drops the staged data and resets what was published.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

final class ServerProfileReload extends SimplePreparableReloadListener<ServerProfileReload.Prepared> {
    record Prepared(ProfileRegistry.Snapshot profiles,
            Map<String, ServerMovementClearance.ProfilePlan> movement) {}
    private static final StagedProfiles<Prepared> STAGED = new StagedProfiles<>();
    static void install(IEventBus bus) {
        bus.addListener(AddServerReloadListenersEvent.class, event ->
                event.addListener(Identifier.fromNamespaceAndPath("b7_loot", "furniture_profiles"),
                        new ServerProfileReload()));
        bus.addListener(ServerStartedEvent.class, event -> {
            commit(event.getServer());
            ServerCompatibility.verify();
            ClientCompatibility.invalidate();
        });
        bus.addListener(OnDatapackSyncEvent.class, event -> {
            // A null player means the sync goes to everyone, as after a reload; a sync for one
            // joining player only requests compatibility.
            if (event.getPlayer() == null) commit(event.getPlayerList().getServer());
            event.getRelevantPlayers().forEach(ClientCompatibility::request);
        });
        bus.addListener(ServerStoppedEvent.class, ignored -> { STAGED.clear(); ServerMovementClearance.clear();
            ProfileRegistry.resetServer(); ClientCompatibility.invalidate(); });
    }
    @Override protected Prepared prepare(ResourceManager manager, ProfilerFiller profiler) {
        var snapshot = ProfileRegistry.prepare(manager, false);
        // Movement plans are built from the same snapshot, so both halves describe one profile
        // set.
        return new Prepared(snapshot, ServerMovementClearance.prepare(manager, snapshot));
    }
    @Override protected void apply(Prepared prepared, ResourceManager manager, ProfilerFiller profiler) {
        STAGED.stage(prepared);
    }
    private static void commit(MinecraftServer server) {
        // With nothing staged, commit returns and the published state stays as it was.
        var prepared = STAGED.takeOnSuccess();
        if (prepared == null) return;
        for (var player : server.getPlayerList().getPlayers())
            if (player.containerMenu instanceof FurnitureMenu) player.closeContainer();
        PreOpen.cancelAddonForProfileReload(server);
        ProfileRegistry.publishServer(prepared.profiles());
        ServerMovementClearance.publish(prepared.movement());
        ServerCompatibility.verify(); ClientCompatibility.invalidate();
        LogUtils.getLogger().info(
                "DTC Immersive Loot published server profile revision {} ({} profiles; existing inventories preserved)",
                ClientCompatibility.revision(), prepared.profiles().profiles().size());
    }
}
