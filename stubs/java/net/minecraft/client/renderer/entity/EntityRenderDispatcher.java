// Stand-in for the host's EntityRenderDispatcher, written from the project's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds a renderer per entity type and runs a frame over the client level: extract each entity's state,
 * let the render-state modifiers add to players' states, post the living-entity event, submit. The
 * submitted geometry is not drawn.
 */
public class EntityRenderDispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final List<AvatarRenderStateModifier> AVATAR_MODIFIERS = new ArrayList<>();

    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private AvatarRenderer playerRenderer;
    private final SubmitNodeCollector collector = (pose, renderType, geometry) -> {
    };

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static void registerAvatarModifier(AvatarRenderStateModifier modifier) {
        AVATAR_MODIFIERS.add(modifier);
    }

    /** Builds the model layers and makes the renderers anew, as the client does whenever its resources load. */
    public void onResourceManagerReload(ResourceManager resources) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(resources, EntityModelSet.load());
        renderers.clear();
        PROVIDERS.forEach((type, provider) -> {
            renderers.put(type, provider.create(context));
            LOGGER.info("Entity renderer for {}: {}", type, renderers.get(type).getClass().getName());
        });
        playerRenderer = new AvatarRenderer(context);
    }

    public EntityRenderer<?, ?> getRenderer(Entity entity) {
        // Every player gets this one wide-armed renderer here; the game picks a player renderer by
        // the skin's model, wide or slim.
        return entity instanceof AbstractClientPlayer ? playerRenderer : renderers.get(entity.getType());
    }

    public void render(ClientLevel level, float partialTick) {
        for (Entity entity : level.getAllEntities()) {
            EntityRenderer<?, ?> renderer = getRenderer(entity);
            if (renderer != null) render(entity, renderer, partialTick);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render(Entity entity, EntityRenderer renderer, float partialTick) {
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        if (entity instanceof AbstractClientPlayer player) {
            for (AvatarRenderStateModifier modifier : AVATAR_MODIFIERS) modifier.accept(player, (AvatarRenderState) state);
        }
        PoseStack pose = new PoseStack();
        if (renderer instanceof LivingEntityRenderer living) {
            // The event's cancellation is ignored, so the entity is still submitted; in NeoForge a
            // cancelled Pre event stops the entity from being rendered.
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre((LivingEntityRenderState) state, living, partialTick, pose));
        }
        renderer.submit(state, pose, collector, new CameraRenderState());
    }
}
