// Stand-in for the host's HumanoidMobRenderer, written from the project's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/** Draws a humanoid mob: its posed model, with the texture the renderer picks from the render state. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model);
        this.shadowRadius = shadowRadius;
    }

    public abstract Identifier getTextureLocation(S state);

    /** The model, posed by the superclass, is submitted with the render type of the state's texture. */
    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        // Writes no vertices in this stub; the game submits the model itself, plus layers such as
        // held items.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(getTextureLocation(state)), (at, vertices) -> {
        });
    }
}
