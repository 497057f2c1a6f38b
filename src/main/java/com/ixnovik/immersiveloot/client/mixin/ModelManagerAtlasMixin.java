/*
 * Hooks the start and the return of ModelManager's m_245476_ method so that the atlas map passed
 * to it is published through BakeAtlases1201 only while that method runs. The head hook has to run
 * before any texture lookup, because BakeAtlases1201.textureGetter throws while no map is held.
 * The return hook empties the slot again.
 */
package com.ixnovik.immersiveloot.client.mixin;

import com.ixnovik.immersiveloot.client.f201.BakeAtlases1201;

import java.util.Map;

import net.minecraft.client.resources.model.AtlasSet;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the stitched atlases passed to {@code ModelManager}'s model bake and publishes them
 * via {@link BakeAtlases1201} for the duration of that bake.
 */
@Mixin(ModelManager.class)
abstract class ModelManagerAtlasMixin {

    @Inject(method = "m_245476_", at = @At("HEAD"))
    private void b7loot$captureAtlases(ProfilerFiller profiler,
            Map<ResourceLocation, AtlasSet.StitchResult> results, ModelBakery bakery,
            CallbackInfoReturnable<Object> cir) {
        // The map passed in is stored as is, and textureGetter reads from it for as long as the
        // slot holds it.
        BakeAtlases1201.begin(results);
    }

    @Inject(method = "m_245476_", at = @At("RETURN"))
    private void b7loot$releaseAtlases(ProfilerFiller profiler,
            Map<ResourceLocation, AtlasSet.StitchResult> results, ModelBakery bakery,
            CallbackInfoReturnable<Object> cir) {
        // Once the slot is cleared, later textureGetter calls throw instead of resolving against
        // the atlases of a finished bake.
        BakeAtlases1201.end();
    }
}
