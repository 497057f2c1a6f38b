// Stand-in for the host's EntityRenderer, written from the project's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Draws one entity type: first takes a render state from the entity, then submits what to draw. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Full light, sky and block, packed as the game packs it. */
    public static final int FULL_BRIGHT = 0xF000F0;

    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        state.partialTick = partialTick;
        // Always full light in this stub; the game reads the block and sky light at the entity.
        state.lightCoords = FULL_BRIGHT;
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
