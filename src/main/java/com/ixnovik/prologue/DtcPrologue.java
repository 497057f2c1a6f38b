/*
 * Sets up the mod when it loads. It queues a chunk generator codec, three sound events and the
 * townsfolk entity type on deferred registers, then attaches those registers to the mod event bus.
 * It also supplies townsfolk attributes, the synced config and the network payloads, and runs the
 * client setup only on a physical client. Payloads sent to the server reach PrologueDirector on
 * the main thread; payloads sent to the client are registered here with their codecs only.
 */
package com.ixnovik.prologue;

import com.ixnovik.prologue.client.PrologueClient;
import com.ixnovik.prologue.game.PrologueConfig;
import com.ixnovik.prologue.game.PrologueDirector;
import com.ixnovik.prologue.game.PrologueEvents;
import com.ixnovik.prologue.net.PrologueChoiceOfferPayload;
import com.ixnovik.prologue.net.PrologueChoiceReplyPayload;
import com.ixnovik.prologue.net.PrologueCinematicPayload;
import com.ixnovik.prologue.net.PrologueHudPayload;
import com.ixnovik.prologue.net.PrologueReadyPayload;
import com.ixnovik.prologue.town.Townsfolk;
import com.ixnovik.prologue.world.PrologueChunkGenerator;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcPrologue.MOD_ID)
public final class DtcPrologue {
    public static final String MOD_ID = "b7_prologue";

    /**
     * Holds the codec for the "town" generator, queued in the static block below; no holder is
     * kept for it.
     */
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, MOD_ID);

    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);

    /**
     * Each sound's registry name and its event id are the same mod-namespaced path, built through
     * id().
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_STATIC =
            SOUNDS.register("radio_static", () -> SoundEvent.createVariableRangeEvent(id("radio_static")));

    public static final DeferredHolder<SoundEvent, SoundEvent> FLOOR_BREAK =
            SOUNDS.register("floor_break", () -> SoundEvent.createVariableRangeEvent(id("floor_break")));

    public static final DeferredHolder<SoundEvent, SoundEvent> FLOOR_IMPACT =
            SOUNDS.register("floor_impact", () -> SoundEvent.createVariableRangeEvent(id("floor_impact")));

    private static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities(MOD_ID);

    /**
     * The hitbox is 0.6 wide and 1.8 tall, and clients track the entity within a range of 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Townsfolk>> TOWNSFOLK = ENTITIES.registerEntityType(
            "townsfolk",
            Townsfolk::new,
            MobCategory.MISC,
            builder -> builder.sized(0.6f, 1.8f).clientTrackingRange(10));

    static {
        // Queued in the static initializer, so the entry is in place before the constructor hooks
        // GENERATORS to the bus and the registry event fires.
        GENERATORS.register("town", () -> PrologueChunkGenerator.CODEC);
    }

    public DtcPrologue(IEventBus modBus, ModContainer container) {
        GENERATORS.register(modBus);
        SOUNDS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(DtcPrologue::payloads);
        // A living entity type needs an attribute set. This event fires after registration, so
        // TOWNSFOLK.get() resolves here.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(TOWNSFOLK.get(), Townsfolk.attributes().build()));
        // SYNCED config values are sent from the server to connected clients.
        container.registerConfig(ModConfig.Type.SYNCED, PrologueConfig.SPEC);

        PrologueEvents.register();

        // PrologueClient is only referenced on the physical client.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            PrologueClient.init(modBus);
        }
    }

    /**
     * Builds identifiers in the mod namespace: for example, id("radio_static") gives
     * b7_prologue:radio_static.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Network protocol version.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToClient(PrologueHudPayload.TYPE, PrologueHudPayload.STREAM_CODEC);
        registrar.playToClient(PrologueCinematicPayload.TYPE, PrologueCinematicPayload.STREAM_CODEC);
        registrar.playToClient(PrologueChoiceOfferPayload.TYPE, PrologueChoiceOfferPayload.STREAM_CODEC);
        // Payload handlers run off the main thread, so enqueueWork moves the work onto the server
        // thread before any game state is touched. The instanceof check skips contexts whose
        // player is not a ServerPlayer.
        registrar.playToServer(PrologueReadyPayload.TYPE, PrologueReadyPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        PrologueDirector.clientReady(player);
                    }
                }));
        registrar.playToServer(PrologueChoiceReplyPayload.TYPE, PrologueChoiceReplyPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The reply's token and start flag are passed straight through; checking
                        // them is left to PrologueDirector.choose.
                        PrologueDirector.choose(player, payload.token(), payload.start());
                    }
                }));
    }
}
