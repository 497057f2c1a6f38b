/*
 * Reshapes the wait loop in doWorldLoad through three redirects: server readiness is gated by the
 * prologue choice, the loading-screen tick can be held back, and the loading frame can be swapped
 * for a full runTick. The tick redirect stores the held-back screen in dtc$skippedLoadingTick and
 * the frame redirect consumes it, so within one loop pass the tick redirect runs before the frame
 * redirect. VrLoadingFrameGuard brackets each full tick so that a second one cannot start while
 * one is running.
 */
package com.ixnovik.prologue.mixin.client;

import com.ixnovik.prologue.client.PrologueChoiceClient;
import com.ixnovik.prologue.client.PrologueWorldEntryGate;
import com.ixnovik.prologue.client.VrLoadPoll;
import com.ixnovik.prologue.client.VrLoadingFrameGuard;
import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Verzögert den Welteintritt bis zur Prolog-Entscheidung.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftLoadingChoiceMixin {
    /**
     * One guard per client; its running state is fed into the allowance check, and tryEnter/exit
     * wrap every substituted normal frame.
     */
    @Unique
    private final VrLoadingFrameGuard dtc$loadFrameGuard = new VrLoadingFrameGuard();

    /**
     * Needed to poll window events while the loop waits for the prologue choice.
     */
    @Shadow @Final private SDLEventHandler sdlEventHandler;
    /**
     * Checked together with getConnection so normal frames run only before any connection exists.
     */
    @Shadow private Connection pendingConnection;

    /**
     * Null means no tick is pending; otherwise the next frame redirect either replaces it with a
     * normal tick or ticks it itself.
     */
    @Unique
    private LevelLoadingScreen dtc$skippedLoadingTick;

    /**
     * Runs a full client loop pass in place of the plain loading frame.
     */
    @Invoker("runTick")
    protected abstract void dtc$runNormalLoadingFrame(boolean active);

    /**
     * The untouched loading frame, used whenever a normal frame is refused.
     */
    @Invoker("renderFrame")
    protected abstract void dtc$renderOriginalLoadingFrame(boolean draw);

    @Redirect(method = "doWorldLoad",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/server/IntegratedServer;isReady()Z"),
            require = 1)
    private boolean dtc$readyAfterChoice(IntegratedServer server,
            LevelStorageSource.LevelStorageAccess storage, PackRepository packs,
            WorldStem stem, Optional<GameRules> rules, boolean worldCreation) {
        // doWorldLoad keeps looping while this returns false; the result comes from mayConnect,
        // given the real readiness, the worldCreation flag and whether PrologueChoiceClient still
        // waits before entry.
        return PrologueWorldEntryGate.mayConnect(server.isReady(), worldCreation,
                PrologueChoiceClient.waitingBeforeWorldEntry((Minecraft) (Object) this));
    }

    @Unique
    private boolean dtc$normalLoadingFrameAllowed(Minecraft minecraft, boolean worldCreation) {
        // A normal frame needs a fresh world creation with input pumping wanted, a current
        // LevelLoadingScreen, no overlay, player, level or connection, plus the guard state; the
        // VR runtime check is combined afterward.
        return VrLoadingFrameGuard.allows(
                worldCreation,
                PrologueChoiceClient.shouldPumpInput(minecraft),
                minecraft.gui.screen() instanceof LevelLoadingScreen,
                minecraft.gui.overlay() == null,
                minecraft.player == null,
                minecraft.level == null,
                pendingConnection == null && minecraft.getConnection() == null,
                true, dtc$loadFrameGuard.running())
                && VrLoadPoll.hasInitializedVrRuntime();
    }

    @Redirect(method = "doWorldLoad",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/LevelLoadingScreen;tick()V"),
            require = 1)
    private void dtc$tickLoadingScreenOnce(LevelLoadingScreen loadingScreen,
            LevelStorageSource.LevelStorageAccess storage, PackRepository packs,
            WorldStem stem, Optional<GameRules> rules, boolean worldCreation) {
        // Cleared first so a screen held back in an earlier pass can never be ticked later by
        // mistake.
        dtc$skippedLoadingTick = null;
        Minecraft minecraft = (Minecraft) (Object) this;
        // Any other screen, or a refused normal frame, is ticked immediately as the original loop
        // does.
        if (loadingScreen != minecraft.gui.screen()
                || !dtc$normalLoadingFrameAllowed(minecraft, worldCreation)) {
            loadingScreen.tick();
            return;
        }
        // Der Tick wird aufgeschoben; der folgende Frame führt ihn aus oder holt ihn nach.
        dtc$skippedLoadingTick = loadingScreen;
    }

    /**
     * Ersetzt den Ladeframe durch einen normalen Spieltick, sofern erlaubt;
     * sonst wird der ursprüngliche Ladeframe gezeichnet.
     */
    @Redirect(method = "doWorldLoad",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/Minecraft;renderFrame(Z)V"),
            require = 1)
    private void dtc$normalFrameDuringLoading(Minecraft minecraft, boolean guiOnly,
            LevelStorageSource.LevelStorageAccess storage, PackRepository packs,
            WorldStem stem, Optional<GameRules> rules, boolean worldCreation) {
        // Events are polled only while a world creation wants input for the choice, keeping the
        // window responsive during the wait.
        if (worldCreation && PrologueChoiceClient.shouldPumpInput(minecraft)) {
            RenderSystem.pollEvents(sdlEventHandler);
        }

        // Evaluated again because screen, overlay or connection may have changed since the tick
        // redirect.
        boolean allowed = dtc$normalLoadingFrameAllowed(minecraft, worldCreation);
        LevelLoadingScreen skippedTick = dtc$skippedLoadingTick;
        // Taken and cleared in one step so a held-back tick is handled at most once.
        dtc$skippedLoadingTick = null;
        // If the guard is already taken, this falls through to the original frame path.
        if (allowed && dtc$loadFrameGuard.tryEnter()) {
            try {
                dtc$runNormalLoadingFrame(true);
            } finally {
                dtc$loadFrameGuard.exit();
            }
        } else {
            // A refused normal frame would otherwise drop the held-back tick, so it is run here
            // before drawing.
            if (skippedTick != null) skippedTick.tick();
            dtc$renderOriginalLoadingFrame(guiOnly);
        }
    }
}
