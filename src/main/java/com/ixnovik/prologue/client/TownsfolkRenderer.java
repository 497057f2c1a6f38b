/*
 * Renders the townsfolk entity with a humanoid model built from the player mesh and a skin chosen
 * by the entity's look value. register must be attached to the mod event bus so the layer
 * definition and the renderer factory get registered. Each frame, extractRenderState copies look
 * into the State, and getTextureLocation maps it onto a fixed table of 32 skin identifiers that is
 * built once when the class loads.
 */
package com.ixnovik.prologue.client;

import com.ixnovik.prologue.DtcPrologue;
import com.ixnovik.prologue.town.Townsfolk;
import com.ixnovik.prologue.town.TownsfolkSkinPaths;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** 用玩家模型和按 look 选择的皮肤渲染镇民。 */
public final class TownsfolkRenderer
        extends HumanoidMobRenderer<Townsfolk, TownsfolkRenderer.State, HumanoidModel<TownsfolkRenderer.State>> {
    static final ModelLayerLocation LAYER =
            new ModelLayerLocation(DtcPrologue.id("townsfolk"), "main");
    /**
     * Indexed by look value 0 to 31 and filled once in the static block, so identifiers are not
     * rebuilt every frame.
     */
    private static final Identifier[] SKINS = new Identifier[32];

    static {
        for (int look = 0; look < SKINS.length; look++) {
            SKINS[look] = DtcPrologue.id(TownsfolkSkinPaths.texture(look));
        }
    }

    public TownsfolkRenderer(EntityRendererProvider.Context context) {
        // The 0.5f is the shadow radius passed to the mob renderer.
        super(context, new HumanoidModel<>(context.bakeLayer(LAYER)), 0.5f);
    }

    static void register(IEventBus bus) {
        // The layer uses the non-slim player mesh on a 64 by 64 texture, which is the standard
        // player skin layout.
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) ->
                event.registerLayerDefinition(LAYER, () ->
                        LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64)));
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(DtcPrologue.TOWNSFOLK.get(), TownsfolkRenderer::new));
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(Townsfolk entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // look has to be copied here because getTextureLocation only receives the render state,
        // not the entity.
        state.look = entity.look();
    }

    @Override
    public Identifier getTextureLocation(State state) { return SKINS[Math.floorMod(state.look, SKINS.length)]; }

    public static final class State extends HumanoidRenderState { int look; }
}
