/*
 * Lets other code call two private CreateWorldScreen methods by casting a screen instance to this
 * interface.
 */
package com.ixnovik.prologue.mixin.client;

import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelDataAndDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Ruft private Methoden von CreateWorldScreen auf. */
@Mixin(CreateWorldScreen.class)
public interface CreateWorldScreenInvoker {
    /**
     * The call runs the transformed method, so the HEAD injection in
     * CreateWorldScreenDeferredMixin is consulted again.
     */
    @Invoker("createWorldAndCleanup")
    void dtc$createWorldAndCleanup(LayeredRegistryAccess<RegistryLayer> access,
            LevelDataAndDimensions.WorldDataAndGenSettings settings, Optional<GameRules> rules);

    /**
     * Exposes the private temporary data pack cleanup on its own.
     */
    @Invoker("removeTempDataPackDir")
    void dtc$removeTempDataPackDir();
}
