package com.ixnovik.immersiveloot.client.mixin;

import com.ixnovik.immersiveloot.client.MeshHandoff;

import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Publishes each per-section chunk mesh for the custom-geometry pass, and
 * clears the published mesh when a section is reset so a section that has
 * stopped rendering shows no stale loot.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
abstract class RenderSectionMixin {

    /**
     * The section node is the key under which the mesh is published and later forgotten; both
     * hooks must use it.
     */
    @Shadow
    public abstract long getSectionNode();

    /**
     * At RETURN, so the mesh is published only after setSectionMesh has finished storing it.
     */
    @Inject(method = "setSectionMesh", at = @At("RETURN"))
    private void immersiveloot$publish(SectionMesh mesh,
            CallbackInfoReturnable<SectionMesh> cir) {
        MeshHandoff.publish(getSectionNode(), mesh);
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void immersiveloot$clear(
            CallbackInfo ci) {
        // At HEAD, before the rest of reset() runs, so no stale mesh is handed
        // to the draw pass.
        MeshHandoff.forget(getSectionNode());
    }
}
