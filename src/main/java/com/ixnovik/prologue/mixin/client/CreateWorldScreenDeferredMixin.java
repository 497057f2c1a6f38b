/*
 * Intercepts the start of world creation on the create-world screen and lets PrologueChoiceClient
 * decide whether it runs now or is held back.
 */
package com.ixnovik.prologue.mixin.client;

import com.ixnovik.prologue.client.PrologueChoiceClient;

import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelDataAndDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Verschiebt die Welterstellung, solange PrologueChoiceClient es verlangt. */
@Mixin(CreateWorldScreen.class)
public abstract class CreateWorldScreenDeferredMixin {

    /**
     * require = 1 makes mixin application fail outright if createWorldAndCleanup cannot be
     * matched, instead of silently losing the deferral.
     */
    @Inject(method = "createWorldAndCleanup", at = @At("HEAD"), cancellable = true, require = 1)
    private void dtc$deferChoiceLoad(LayeredRegistryAccess<RegistryLayer> access,
            LevelDataAndDimensions.WorldDataAndGenSettings settings,
            Optional<GameRules> rules, CallbackInfo info) {
        // The screen and all three original arguments are handed over, so a later call can reuse
        // the same registry access, settings and rules; a true result cancels the method before
        // any of its body runs.
        if (PrologueChoiceClient.deferCreation(
                (CreateWorldScreen) (Object) this, access, settings, rules)) {
            info.cancel();
        }
    }
}
