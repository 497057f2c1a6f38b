// Stand-in for the host's RenderLivingEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted on the game bus around the drawing of a living entity. */
public abstract class RenderLivingEvent<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends EntityModel<? super S>> extends Event {
    private final S renderState;
    private final PoseStack poseStack;

    /**
     * The renderer and partial tick are dropped, unlike NeoForge, which exposes them; Pre below
     * cannot be cancelled either, as NeoForge's can be to skip the drawing.
     */
    protected RenderLivingEvent(S renderState, LivingEntityRenderer<T, S, M> renderer, float partialTick,
            PoseStack poseStack) {
        this.renderState = renderState;
        this.poseStack = poseStack;
    }

    public S getRenderState() {
        return renderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** Before the entity is drawn; changes to the pose stack apply to the drawing. */
    public static class Pre<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
            extends RenderLivingEvent<T, S, M> {
        public Pre(S renderState, LivingEntityRenderer<T, S, M> renderer, float partialTick, PoseStack poseStack) {
            super(renderState, renderer, partialTick, poseStack);
        }
    }
}
