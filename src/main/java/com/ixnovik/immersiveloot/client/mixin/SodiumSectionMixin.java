/*
 * Removes the handed-off mesh for a Sodium render section when that section is deleted. The mesh
 * is keyed by the section's position packed into a long. The hook runs at the head of delete,
 * before the section tears itself down. Remapping is off because the target lies outside the
 * game's mapped names.
 */
package com.ixnovik.immersiveloot.client.mixin;

import com.ixnovik.immersiveloot.client.MeshHandoff;

import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** As {@link RenderSectionMixin}'s reset hook, but for Sodium's {@code RenderSection} being deleted. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", remap = false)
abstract class SodiumSectionMixin {

    @Shadow(remap = false)
    public abstract SectionPos getPosition();

    @Inject(method = "delete", at = @At("HEAD"), remap = false)
    private void immersiveloot$deleted(
            CallbackInfo ci) {
        MeshHandoff.forget(getPosition().asLong());
    }
}
