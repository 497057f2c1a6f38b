/*
 * Hooks the client's section mesh compilation so that furniture data gathered during compilation
 * is tied to the mesh it belongs to. At the start of compile it opens a collection in MeshHandoff
 * and samples the section's watched native block states. At the end it closes that collection
 * under the returned mesh. begin and finish must stay paired around the same compile call.
 */
package com.ixnovik.immersiveloot.client.mixin;

import com.ixnovik.immersiveloot.client.MeshHandoff;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Collects the furniture parts that the block models note while a section is compiled, and the watched native
 * states inside it, under the compiled mesh; {@link RenderSectionMixin} publishes them when the section takes
 * that mesh.
 */
@Mixin(SectionCompiler.class)
abstract class SectionCompileMixin {

    /**
     * Injected at HEAD, so collection starts before any block model in the section is built.
     */
    @Inject(method = "compile", at = @At("HEAD"))
    private void immersiveloot$begin(SectionPos section, BlockAndTintGetter level,
            CallbackInfoReturnable<SectionMesh> cir) {
        MeshHandoff.begin();
        // Block states are read through the compile's own level view, the snapshot the mesh is
        // built from.
        MeshHandoff.sampleNative(section, level::getBlockState);
    }

    /** The mesh is the owner that the section later publishes. */
    @Inject(method = "compile", at = @At("RETURN"))
    private void immersiveloot$finish(SectionPos section, BlockAndTintGetter level,
            CallbackInfoReturnable<SectionMesh> cir) {
        // RETURN covers every normal return of compile. If compile throws, this finish is not
        // reached.
        MeshHandoff.finish(cir.getReturnValue());
    }
}
