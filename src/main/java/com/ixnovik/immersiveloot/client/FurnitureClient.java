/*
 * Replaces the baked block-state models of configured furniture with models that leave animated
 * compartments out of the chunk mesh, then draws those compartments every frame with an eased open
 * or close transform. Server state packets create Motion entries in ACTIVE. The tick handler
 * starts a motion only once MeshHandoff or AssemblyRenderState reports that the static mesh no
 * longer holds the part, and it removes the motion when a close finishes so the part returns to
 * the mesh. Extraction turns absent parts into Draw records and hands them to submission through
 * DRAW_DATA; submission feeds frame timestamps back into the visibility and closing gates. Model
 * registration must run before baking. A fingerprint manifest built at bake time is compared with
 * the server's revision payload to decide which profiles may animate at all.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.ClientCompatibility;
import com.ixnovik.immersiveloot.ClientCompatibilityPayload;
import com.ixnovik.immersiveloot.FurnitureAssembly;
import com.ixnovik.immersiveloot.FurnitureMenu;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.FurnitureStatePayload;
import com.ixnovik.immersiveloot.FurnitureSwitchPayload;
import com.ixnovik.immersiveloot.ImmersiveLootMod;
import com.ixnovik.immersiveloot.MachineClient;
import com.ixnovik.immersiveloot.MotionAxis;
import com.ixnovik.immersiveloot.Network;
import com.ixnovik.immersiveloot.ProfileAgreement;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.ProfileRevisionPayload;
import com.ixnovik.immersiveloot.SoundProfiles;
import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureClient;
import com.ixnovik.immersiveloot.client.mixin.OptionalRenderersPlugin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.mojang.math.Quadrant;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * All state lives in static fields shared by event handlers, network receivers and the model
 * records below. Runtime entries are keyed by packed block position plus compartment index. A
 * level change or a resource reload clears them together, so stale motions never outlive the
 * models they refer to.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "b7_loot")
public final class FurnitureClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maps the profile/index/rotation string built by key() to the standalone model key registered
     * for it. Several lookups share one key when their geometry and rotation match.
     */
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> KEYS = new HashMap<>();
    /**
     * Deduplicates standalone registrations by geometry fingerprint plus rotation, for example
     * "<geometryKey>/y=90". Two profiles or parts reusing the same model at the same yaw are
     * therefore registered and baked once.
     */
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> PHYSICAL_KEYS = new HashMap<>();
    /**
     * Replacement models per block state, rebuilt at bake time and swapped in as one immutable
     * map. Because the field is volatile, a reader sees either the previous complete map or the
     * new one.
     */
    private static volatile Map<BlockState, BoundModel> models = Map.of();
    /**
     * Combined GUI models keyed "profile/compartment"; entries exist only for compartments whose
     * base GUI model baked.
     */
    private static volatile Map<String, BlockStateModelPart> guiModels = Map.of();
    /**
     * Models exactly as baked before either replaceAll pass. AssemblyModel wraps these, and
     * extractAssembly draws them when a position is not a valid assembly member.
     */
    private static volatile Map<BlockState, BlockStateModel> originalModels = Map.of();
    /**
     * Static bodies of assembled furniture keyed "profile/anchor" for the anchor block and
     * "profile/partId" for each partner block, all baked at rotation 0.
     */
    private static volatile Map<String, Piece> assemblyBodies = Map.of();
    /**
     * Zero translation, zero pivot and angle 0, so a draw using it stays where the model puts it;
     * submit skips the pivot rotation because the angle is 0.
     */
    private static final FurnitureProfile.Joint STATIC_JOINT = new FurnitureProfile.Joint("", new double[3],
            new double[3], "y", 0);
    /**
     * Visibility gates keyed by packed anchor position. Submit feeds them for anchor body draws
     * once the assembly is ready. compartmentReady waits on them for open-mechanism compartments
     * of assemblies, and tick drops the ones AssemblyRenderState no longer wants.
     */
    private static final java.util.Map<Long, VisiblePoseGate> ASSEMBLY_VISIBLE = new java.util.HashMap<>();
    private static volatile Set<String> registeredProfiles = Set.of();
    /**
     * Fingerprints of profiles this client can actually render. The field is emptied at the start
     * of a reload and refilled at bake, so agreesWithServer is false for every profile in between.
     */
    private static volatile Map<String, String> compatibilityManifest = Map.of();
    /**
     * Connection and manifest last reported to the server by tick. The manifest is compared by
     * reference, which works because bake always installs a new map.
     */
    private static Object acknowledgedConnection;
    private static Map<String, String> acknowledgedManifest;
    /**
     * -1 means no revision payload is known for the current connection; agreesWithServer then
     * refuses every profile.
     */
    private static long requestedRevision = -1;
    private static long acknowledgedRevision = -1;
    /**
     * Connection on which the last revision arrived. Tick drops the revision once the client's
     * connection differs from it.
     */
    private static Object revisionConnection;
    private static Map<String, String> serverManifest = Map.of();
    /**
     * Motions keyed by block and presentation compartment. The presence of an entry alone makes
     * BoundModel leave that compartment out of the chunk mesh. It is read by the mesh-building
     * models and meshPublished as well as by tick, hence the concurrent map and the
     * compare-and-remove calls used elsewhere.
     */
    private static final ConcurrentHashMap<PartPos, Motion> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Sound instances playing per compartment, tagged with the profile that started them so that a
     * foreign profile's cleanup leaves them alone.
     */
    private static final Map<PartPos, PlayingSound> SOUNDS = new HashMap<>();
    /**
     * Gates fed by submit while an opening motion is drawn; compartmentReady requires the gate to
     * report ready before an inventory view counts as shown.
     */
    private static final Map<PartPos, VisibleMotionGate> VISIBLE_OPEN = new HashMap<>();
    private static final ClosingInventoryGate CLOSING = new ClosingInventoryGate();
    /**
     * Open packets that arrived while a close still blocked the compartment; tick replays them
     * once CLOSING stops blocking.
     */
    private static final Map<PartPos, PendingOpen> PENDING_OPEN = new HashMap<>();
    /**
     * nanoTime deadline of the next forced chunk rebuild for motions still waiting for the mesh to
     * drop their part. Deadlines are spaced 250 ms apart.
     */
    private static final Map<PartPos, Long> MESH_RETRY = new HashMap<>();
    /**
     * Carries the Draw list built in extract through the level render state to submit in the same
     * frame.
     */
    private static final ContextKey<List<Draw>> DRAW_DATA = new ContextKey<>(
            Identifier.parse("b7_loot:furniture"));
    /**
     * Compared by identity with the client's level; any difference triggers resetLevel.
     */
    private static Object previousLevel;
    /**
     * Makes the receiver and listener wiring in registerScreens happen at most once, even if the
     * event fires again.
     */
    private static boolean installed;

    private FurnitureClient() {
    }

    /** True when the client renderer actually has a committed model for that inventory. */
    public static boolean compartmentReady(
            BlockPos pos,
            String profileId,
            int compartment) {
        // Any unknown profile, out-of-range compartment or unsupported position is not ready.
        // Provider-owned mechanisms return true right after these checks, because this class
        // animates nothing for them.
        var profile = ProfileRegistry.clientGet(profileId);
        if (profile == null || compartment < 0
                || compartment >= profile.compartments().size()
                || !supports(pos, profileId)) {
            return false;
        }
        if (providerMechanism(profile)) {
            return true;
        }
        // Readiness is judged on the presentation compartment, the one whose model is shown, which
        // the profile may map to a different index than the inventory compartment.
        int presentationCompartment =
                profile.presentationCompartment(compartment);
        // While a close animation still holds this compartment, a new inventory view is not ready
        // yet.
        if (CLOSING.blocks(pos.asLong(), profile.id(),
                presentationCompartment, System.nanoTime())) {
            return false;
        }
        FurnitureProfile.Compartment configured =
                profile.compartments().get(presentationCompartment);
        // Assembled furniture first needs AssemblyRenderState to report the whole assembly as
        // rendered dynamically.
        if (!profile.assembly().parts().isEmpty()
                && !AssemblyRenderState.ready(pos, profile)) {
            return false;
        }
        // Compartments with no animated model have nothing to wait for. The one exception is an
        // assembly, where the anchor body must have been seen on screen through ASSEMBLY_VISIBLE.
        if (configured.mechanism().equals("open")
                || configured.model().isBlank()) {
            var visibleAssembly =
                    ASSEMBLY_VISIBLE.get(pos.asLong());
            return profile.assembly().parts().isEmpty()
                    || visibleAssembly != null
                    && visibleAssembly.ready(System.nanoTime());
        }
        var motion = ACTIVE.get(new PartPos(
                pos.asLong(), presentationCompartment));
        var visible = VISIBLE_OPEN.get(new PartPos(
                pos.asLong(), presentationCompartment));
        // An animated compartment is ready only when an opening motion (target 1) has actually
        // started (began non-zero) and reached its end, the static mesh has dropped the part, and
        // submit has fed its visibility gate.
        return motion != null && motion.target == 1F
                && motion.began != 0
                && motion.finished(System.nanoTime())
                && meshReady(pos.asLong(), presentationCompartment, profile)
                && visible != null
                && visible.ready();
    }

    public static BlockStateModelPart guiModel(String profile, int compartment) {
        // Returns null for profiles or compartments whose GUI model did not bake.
        return guiModels.get(profile + "/" + compartment);
    }

    /**
     * The compartment 0 GUI entry serves as the marker that the profile's GUI models baked. The
     * profile must also be the one bound to the current block state, the assembly must be valid,
     * and the server fingerprint must agree.
     */
    public static boolean guiSupports(BlockPos pos, String profileId) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        FurnitureProfile profile =
                ProfileRegistry.clientForState(
                        level.getBlockState(pos));
        return profile != null
                && profile.id().equals(profileId)
                && FurnitureAssembly.valid(level, pos, profile)
                && agreesWithServer(profileId)
                && guiModels.containsKey(profileId + "/0");
    }

    /**
     * True when the integration registry reports that the block's mechanism is not this mod's own.
     * Such profiles get only GUI models here, with no replacement block models and no motions.
     */
    private static boolean providerMechanism(
            FurnitureProfile profile) {
        return !IntegrationRegistry.ownMechanism(
                Identifier.parse(profile.blockId()));
    }

    /**
     * Registers the picture-in-picture renderer that draws InteriorView.State entries.
     */
    @SubscribeEvent
    public static void registerInteriorRenderer(
            RegisterPictureInPictureRenderersEvent event) {
        event.register(
                InteriorView.State.class,
                InteriorView.Renderer::new
        );
    }

    /**
     * The final answer always comes from MachineClient.ownSupports, which receives this class's
     * own verdict as its first argument. That verdict is false without a level. It is the
     * provider-animated check when no baked model is bound to the state. Otherwise it requires the
     * bound profile to match, the assembly to be valid and the server to agree.
     */
    public static boolean supports(BlockPos pos, String profileId) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return MachineClient.ownSupports(
                    false, pos, profileId);
        }
        BoundModel model = models.get(level.getBlockState(pos));
        return model == null
                ? MachineClient.ownSupports(
                        providerAnimated(pos, profileId),
                        pos, profileId)
                : MachineClient.ownSupports(model.profile.id().equals(profileId)
                        && FurnitureAssembly.valid(level, pos, model.profile)
                        && agreesWithServer(profileId), pos, profileId);
    }

    /**
     * Reads the level without a null check; supports calls it only after confirming that a level
     * exists. It accepts provider-owned, non-assembled profiles with a saved inventory whose GUI
     * is supported.
     */
    private static boolean providerAnimated(
            BlockPos pos, String profileId) {
        var profile = ProfileRegistry.clientForState(
                        Minecraft.getInstance().level
                                .getBlockState(pos));
        return profile != null
                && profile.id().equals(profileId)
                && providerMechanism(profile)
                && profile.assembly().parts().isEmpty()
                && IntegrationRegistry.savedInventory(
                        Identifier.parse(profile.blockId()))
                && guiSupports(pos, profileId);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        SurvivalBulkControlsBridge.install();
        event.register(ImmersiveLootMod.MENU.get(), (menu, playerInventory, title) -> new FurnitureScreen(menu, playerInventory, title));
        if (installed) {
            return;
        }
        installed = true;
        // The Network receivers are plain static hooks, so assigning them here routes incoming
        // state, switch and revision payloads to this class.
        Network.clientReceiver = FurnitureClient::receive;
        Network.switchReceiver = FurnitureClient::switchCompartment;
        Network.revisionReceiver = FurnitureClient::revision;
        MeshHandoff.onPublish(FurnitureClient::meshPublished);
        NeoForge.EVENT_BUS.addListener(FurnitureClient::tick);
        NeoForge.EVENT_BUS.addListener(FurnitureClient::extract);
        NeoForge.EVENT_BUS.addListener(FurnitureClient::submit);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterStandalone event) {
        // Emptying the manifest first makes agreesWithServer refuse every profile until bake
        // produces the new fingerprints.
        compatibilityManifest = Map.of();
        var client = Minecraft.getInstance();
        // Queued onto the client thread: stops all sounds, drops every motion, gate and pending
        // open, closes an open furniture screen, and, when a revision is known, sends the server
        // an empty agreement. Tick later sends the real agreement once bake installs a new
        // manifest.
        client.execute(() -> {
            for (var playing : SOUNDS.values()) {
                client.getSoundManager().stop(playing.instance);
            }
            SOUNDS.clear();
            ACTIVE.clear();
            VISIBLE_OPEN.clear();
            CLOSING.clear();
            PENDING_OPEN.clear();
            MESH_RETRY.clear();
            AssemblyRenderState.clear();
            ASSEMBLY_VISIBLE.clear();
            if (client.gui.screen() instanceof FurnitureScreen open) {
                open.onClose();
            }
            NativeFurnitureClient.profilesReloaded();
            if (client.player != null
                    && client.getConnection() != null
                    && requestedRevision >= 0) {
                ClientPacketDistributor.sendToServer(
                        new ClientCompatibilityPayload(requestedRevision, Map.of()));
            }
        });
        // Profiles and resource equivalences are reloaded before the loop because compatible()
        // relies on both.
        ProfileRegistry.reloadClient(client.getResourceManager());
        ResourceEquivalences.reload(client.getResourceManager());
        KEYS.clear();
        PHYSICAL_KEYS.clear();
        InteriorView.clearCache();
        RuntimeModels.reloadRecipes();
        Set<String> registered = new HashSet<>();
        for (FurnitureProfile profile : ProfileRegistry.clientAll()) {
            Identifier block = Identifier.parse(profile.blockId());
            // Profiles whose integration namespace is inactive or whose audited resources do not
            // verify are skipped, so their blocks keep the vanilla model.
            if (!IntegrationRegistry.active(block.getNamespace())
                    || !compatible(profile)) {
                continue;
            }
            boolean delegated = providerMechanism(profile);
            // When Sodium is loaded without the selected renderer hooks, own-mechanism profiles
            // are disabled; delegated profiles do not depend on those hooks and continue.
            if (!delegated
                    && ModList.get().isLoaded("sodium")
                    && !OptionalRenderersPlugin
                            .sodiumHooksSelected()) {
                LOGGER.warn(
                        "Disabled animated furniture {}: renderer upload hooks unavailable",
                        profile.id());
                continue;
            }
            // Every referenced model must be available and the recipes must match. Otherwise
            // nothing is registered for the profile and it stays unanimated.
            if (!RuntimeModels.recipesMatch(profile)
                    || modelReferences(profile).stream()
                            .anyMatch(reference ->
                                    !RuntimeModels.available(
                                            reference))) {
                continue;
            }
            registered.add(profile.id());
            // Delegated profiles register only their per-compartment GUI model, at index
            // compartment*100+99 and rotation 0.
            if (delegated) {
                for (
                        int compartment = 0;
                        compartment < profile.compartments().size();
                        compartment++
                ) {
                    registerPart(
                            event,
                            profile.id(),
                            compartment * 100 + 99,
                            profile.compartments()
                                    .get(compartment)
                                    .guiModel(),
                            0
                    );
                }
                continue;
            }
            // Collects every yaw the block's variants use. For example, variants with y=90 and
            // y=-90 give {0, 90, 270} after floorMod. Rotation 0 is always added because bake
            // reads the unrotated copies for bounds and dynamic drawing.
            var rotations = new java.util.HashSet<Integer>();
            rotations.add(0);
            profile.variants().forEach(variant ->
                    rotations.add(
                            Math.floorMod(variant.y(), 360)
                    )
            );
            // Index scheme: -1 is the static model, compartment*100 is the compartment body and
            // compartment*100+joint+1 is each joint. Compartment 2 joint 0 is therefore 201. The
            // ranges stay apart only while a compartment has fewer than 98 joints.
            for (int rotation : rotations) {
                registerPart(event, profile.id(), -1, profile.staticModel(), rotation);
                for (int index = 0; index < profile.compartments().size(); index++) {
                    var compartment = profile.compartments().get(index);
                    registerPart(event, profile.id(), index * 100, compartment.model(), rotation);
                    for (int joint = 0; joint < compartment.joints().size(); joint++) {
                        registerPart(event, profile.id(),
                                index * 100 + joint + 1,
                                compartment.joints().get(joint).model(), rotation);
                    }
                }
            }
            // GUI models use compartment*100+99 and GUI parts use 1_000_000+compartment*100+part,
            // so compartment 1 part 3 is 1_000_103. All are baked at rotation 0 because GUI
            // rendering does not follow the block's yaw.
            for (int index = 0; index < profile.compartments().size(); index++) {
                registerPart(event, profile.id(), index * 100 + 99,
                        profile.compartments().get(index).guiModel(), 0);
                for (int part = 0;
                        part < profile.compartments().get(index)
                                .guiParts().size();
                        part++) {
                    registerPart(
                            event,
                            profile.id(),
                            1_000_000
                                    + index * 100
                                    + part,
                            profile.compartments().get(index)
                                    .guiParts().get(part).model(),
                            0
                    );
                }
            }
            // Assembly part i uses -100-i, so part 0 is -100 and part 2 is -102. Only rotation 0
            // is baked because extractAssembly applies the assembly yaw at draw time.
            for (int part = 0; part < profile.assembly().parts().size(); part++) {
                registerPart(event, profile.id(), -100 - part, profile.assembly().parts().get(part).staticModel(), 0);
            }
        }
        registeredProfiles = Set.copyOf(registered);
    }

    /**
     * Lists the same models that registerModels registers for each profile kind. The availability
     * check before registration and the failure check in bake therefore cover exactly the
     * registered set.
     */
    private static List<String> modelReferences(
            FurnitureProfile profile) {
        if (providerMechanism(profile)) {
            return profile.compartments().stream()
                    .map(FurnitureProfile.Compartment::guiModel)
                    .toList();
        }
        List<String> references = new ArrayList<>();
        references.add(profile.staticModel());
        for (var compartment : profile.compartments()) {
            references.add(compartment.model());
            references.add(compartment.guiModel());
            compartment.joints().forEach(joint ->
                    references.add(joint.model()));
            compartment.guiParts().forEach(part ->
                    references.add(part.model()));
        }
        profile.assembly().parts().forEach(part ->
                references.add(part.staticModel()));
        return references;
    }

    /**
     * Blank model ids register nothing, which later makes part() return null for that index.
     */
    private static void registerPart(ModelEvent.RegisterStandalone event, String profile, int index,
            String modelId, int rotation) {
        if (modelId.isBlank()) {
            return;
        }
        String lookup = key(profile, index, rotation);
        String fingerprint = RuntimeModels.geometryKey(modelId)
                + "/y=" + rotation;
        StandaloneModelKey<BlockStateModelPart> key =
                PHYSICAL_KEYS.get(fingerprint);
        // A geometry already registered at this rotation just gains another lookup pointing at the
        // existing key.
        if (key != null) {
            KEYS.put(lookup, key);
            return;
        }
        key = new StandaloneModelKey<>(() -> fingerprint);
        PHYSICAL_KEYS.put(fingerprint, key);
        KEYS.put(lookup, key);
        // Only 90, 180 and 270 map to a quarter turn; any other value, such as 0 or 45, bakes
        // unrotated.
        Quadrant horizontal = switch (rotation) {
            case 90 -> Quadrant.R90;
            case 180 -> Quadrant.R180;
            case 270 -> Quadrant.R270;
            default -> Quadrant.R0;
        };
        // The standalone model is baked with a Y-only rotation and no uv lock.
        event.register(key, RuntimeModels.unbaked(modelId, new Variant.SimpleModelState(Quadrant.R0, horizontal, Quadrant.R0, false).asModelState()));
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        var result = new java.util.HashMap<BlockState, BoundModel>();
        // Captured before either replaceAll pass, so these stay the unmodified baked models.
        originalModels = Map.copyOf(event.getBakingResult().blockStateModels());
        var bakeable = new java.util.HashSet<String>();
        // A profile is bakeable only if it was registered and none of its referenced models failed
        // to bake.
        for (FurnitureProfile profile : ProfileRegistry.clientAll()) {
            if (registeredProfiles.contains(profile.id())
                    && modelReferences(profile).stream()
                            .noneMatch(RuntimeModels::failed)) {
                bakeable.add(profile.id());
            }
        }
        // Each state of a bakeable own-mechanism profile becomes a BoundModel if some variant
        // matches and the static model baked. Every other state keeps its original model.
        event.getBakingResult().blockStateModels().replaceAll((state, original) -> {
            FurnitureProfile profile = ProfileRegistry.clientForState(state);
            if (profile == null
                    || providerMechanism(profile)
                    || !bakeable.contains(profile.id())) {
                return original;
            }
            var variant = findVariant(profile, state);
            if (variant == null) {
                return original;
            }
            // Example: a variant with y=-90 yields 270, which selects the copies registered at
            // rotation 270.
            int y = Math.floorMod(variant.y(), 360);
            var staticModel = part(event, profile.id(), -1, y);
            if (staticModel == null) {
                return original;
            }
            List<List<Piece>> compartments = new ArrayList<>();
            for (int index = 0; index < profile.compartments().size(); index++) {
                var compartment = profile.compartments().get(index);
                List<Piece> joints = new ArrayList<>();
                // Each Piece pairs a rotated copy, which goes into the chunk mesh, with an
                // unrotated copy that is drawn dynamically and from which the bounds are measured.
                var mainJoint = compartment.mainJoint();
                var rotatedBody = part(event, profile.id(),
                        index * 100, y);
                var localBody = part(event, profile.id(),
                        index * 100, 0);
                // The body piece is added only when both copies exist, so a compartment with a
                // blank body model contributes only its joint pieces.
                if (rotatedBody != null && localBody != null) {
                    joints.add(new Piece(mainJoint,
                            rotatedBody, localBody,
                            modelBounds(localBody)));
                }
                for (int joint = 0; joint < compartment.joints().size(); joint++) {
                    var rotated = part(event, profile.id(),
                            index * 100 + joint + 1, y);
                    var local = part(event, profile.id(),
                            index * 100 + joint + 1, 0);
                    if (rotated != null && local != null) {
                        joints.add(new Piece(compartment.joints()
                                .get(joint), rotated, local,
                                modelBounds(local)));
                    }
                }
                compartments.add(List.copyOf(joints));
            }
            // The original is kept only to supply the particle material.
            BoundModel model = new BoundModel(profile, y, staticModel, List.copyOf(compartments), original);
            result.put(state, model);
            return model;
        });
        // Collects the block ids of assembled profiles and their partner parts and bakes their
        // static bodies at rotation 0; partner parts with blank static models are left out.
        var assemblyBlocks = new java.util.HashSet<String>();
        var bodies = new java.util.HashMap<String, Piece>();
        for (FurnitureProfile profile : ProfileRegistry.clientAll()) {
            if (!bakeable.contains(profile.id())
                    || profile.assembly().parts().isEmpty()) {
                continue;
            }
            assemblyBlocks.add(profile.blockId());
            bodies.put(profile.id() + "/anchor",
                    staticPiece(part(event, profile.id(),
                            -1, 0)));
            for (
                    int index = 0;
                    index < profile.assembly().parts().size();
                    index++
            ) {
                var part = profile.assembly().parts().get(index);
                if (part.staticModel().isBlank()) {
                    continue;
                }
                assemblyBlocks.add(part.blockId());
                bodies.put(profile.id() + "/" + part.id(),
                        staticPiece(part(event, profile.id(),
                                -100 - index, 0)));
            }
        }
        // Every state of every assembly block is wrapped over its unmodified original, including
        // anchor states that the first pass turned into a BoundModel. That BoundModel stays in
        // models, where extractAssembly reads its compartments.
        event.getBakingResult().blockStateModels().replaceAll((state, baked) ->
                assemblyBlocks.contains(
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                        ? new AssemblyModel(originalModels.get(state)) : baked);
        assemblyBodies = Map.copyOf(bodies);
        models = Map.copyOf(result);
        // For each compartment whose base GUI model baked, its GUI parts are combined with it,
        // each part carrying its own translation and yaw.
        var guis = new java.util.HashMap<String, BlockStateModelPart>();
        for (FurnitureProfile profile : ProfileRegistry.clientAll()) {
            if (!bakeable.contains(profile.id())) {
                continue;
            }
            for (
                    int compartment = 0;
                    compartment < profile.compartments().size();
                    compartment++
            ) {
                var gui = part(event, profile.id(),
                        compartment * 100 + 99, 0);
                if (gui != null) {
                    List<AssemblyGuiModel.Part> parts =
                            new java.util.ArrayList<>();
                    for (
                            int index = 0;
                            index < profile.compartments()
                                    .get(compartment).guiParts().size();
                            index++
                    ) {
                        var def = profile.compartments()
                                .get(compartment)
                                .guiParts().get(index);
                        var model = part(event, profile.id(),
                                1_000_000
                                        + compartment * 100
                                        + index,
                                0);
                        parts.add(new AssemblyGuiModel.Part(
                                model,
                                def.translation(),
                                def.yaw()
                        ));
                    }
                    guis.put(
                            profile.id() + "/" + compartment,
                            AssemblyGuiModel.combine(
                                    gui, parts
                            )
                    );
                }
            }
        }
        guiModels = Map.copyOf(guis);
        // Each profile with at least one BoundModel is fingerprinted; duplicates collapse into one
        // entry. Other profiles are added when MachineClient accepts them and they are bakeable
        // with a compartment 0 GUI model.
        var manifest = new java.util.HashMap<String, String>();
        result.values().forEach(model ->
                manifest.put(model.profile.id(),
                        ClientCompatibility.fingerprint(model.profile)));
        for (FurnitureProfile profile : ProfileRegistry.clientAll()) {
            if (MachineClient.ownManifest(
                    providerMechanism(profile),
                    profile) && bakeable.contains(profile.id())
                    && guis.containsKey(profile.id() + "/0")) {
                manifest.put(profile.id(),
                        ClientCompatibility.fingerprint(profile));
            }
        }
        compatibilityManifest = Map.copyOf(manifest);
        LOGGER.info("DTC Immersive Loot: {} audited block-state models adapted ({} compatible profiles)",
                result.size(), bakeable.size());
    }

    /**
     * Returns null when nothing was registered under that lookup, as happens for blank models, or
     * when no baked model exists for the key.
     */
    private static BlockStateModelPart part(ModelEvent.ModifyBakingResult event, String profile, int index, int rotation) {
        var key = KEYS.get(key(profile, index, rotation));
        return key == null ? null : event.getBakingResult().standaloneModels().get(key);
    }

    /**
     * Example: profile "chest", compartment 2 joint 0, yaw 90 gives "chest/201/90".
     */
    private static String key(String profile, int index, int rotation) {
        return profile + "/" + index + "/" + rotation;
    }

    private static boolean compatible(FurnitureProfile profile) {
        // Provider-owned mechanisms cannot be combined with an assembly.
        if (providerMechanism(profile)
                && !profile.assembly().parts().isEmpty()) {
            return false;
        }
        // Every partner block must be registered. A partner carrying a static model must also use
        // this mod's own mechanism without a native inventory.
        for (var assemblyPart : profile.assembly().parts()) {
            var id = Identifier.parse(assemblyPart.blockId());
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                return false;
            }
            if (!assemblyPart.staticModel().isBlank()
                    && (!IntegrationRegistry.ownMechanism(id)
                            || IntegrationRegistry.nativeInventory(id))) {
                return false;
            }
        }
        // A profile without resource fingerprints is never enabled.
        if (profile.originalResources().isEmpty()) {
            LOGGER.warn("Disabled unverified furniture profile {} (no resource fingerprints)", profile.id());
            return false;
        }
        // Each listed resource is hashed with SHA-256 into hex and compared case-insensitively
        // with the expected value. A mismatch passes only through an accepted equivalence that
        // itself verifies. Any exception along the way disables the profile.
        try {
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            for (var entry : profile.originalResources().entrySet()) {
                var resource = resources.getResource(Identifier.parse(entry.getKey()));
                if (resource.isEmpty()) {
                    LOGGER.warn("Disabled furniture {}: missing {}", profile.id(), entry.getKey());
                    return false;
                }
                try (var stream = resource.get().open()) {
                    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
                    if (!hash.equalsIgnoreCase(entry.getValue())) {
                        var changed = entry;
                        var accepted = ResourceEquivalences.accepted(
                                changed.getKey(), changed.getValue(), hash
                        );
                        if (accepted.isEmpty() || !ResourceEquivalences.verify(accepted.get(), resources)) {
                            LOGGER.warn("Disabled furniture {}: changed resource {}", profile.id(), entry.getKey());
                            return false;
                        }
                        LOGGER.debug(
                                "Furniture {}: accepted audited {} replacement of {}",
                                profile.id(), accepted.get().kind(),
                                entry.getKey());
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.warn("Disabled furniture {}: resource verification failed", profile.id(), exception);
            return false;
        }
        return true;
    }

    /**
     * Returns the first variant, in declared order, whose listed properties all match the state's
     * serialized values. A variant with no properties matches every state, and naming a property
     * the block lacks fails the match.
     */
    private static FurnitureProfile.Variant findVariant(FurnitureProfile profile, BlockState state) {
        for (var variant : profile.variants()) {
            boolean matched = true;
            for (var property : variant.properties().entrySet()) {
                var block = state.getBlock().getStateDefinition().getProperty(property.getKey());
                if (block == null || !propertyValue(state, block).equals(property.getValue())) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return variant;
            }
        }
        return null;
    }

    /**
     * The type parameter ties the value to its property so that getName compiles; the result is
     * the serialized form such as "north" or "true".
     */
    private static <T extends Comparable<T>> String propertyValue(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    public static void receive(FurnitureStatePayload payload) {
        receiveNative(payload, true);
    }

    private static void switchCompartment(
            FurnitureSwitchPayload payload) {
        var client = Minecraft.getInstance();
        if (client.player == null
                || !(client.player.containerMenu
                        instanceof FurnitureMenu menu)
                || menu.containerId != payload.containerId()) {
            return;
        }
        boolean matches =
                menu.position().equals(payload.pos())
                        && menu.profileId().equals(
                                payload.profileId());
        if (!matches
                || !menu.validSwitchSpec(
                        payload.compartment(),
                        payload.slots(),
                        payload.digest())) {
            client.player.closeContainer();
        } else if (payload.accepted()
                && !menu.switchClient(
                        payload.compartment(),
                        payload.slots(),
                        payload.digest())) {
            client.player.closeContainer();
        } else if (client.gui.screen()
                instanceof FurnitureScreen screen
                && screen.getMenu() == menu) {
            screen.compartmentSwitchFinished(
                    payload.accepted());
        }
    }

    public static void receiveNative(
            FurnitureStatePayload payload,
            boolean playOwnSound
    ) {
        var client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        // A level switch discards all state first so that motions from the old level cannot apply
        // to positions in the new one.
        if (previousLevel != client.level) {
            resetLevel(client.level);
        }
        FurnitureProfile profile = ProfileRegistry.clientGet(payload.profileId());
        // Unknown profiles, out-of-range compartments, provider-owned mechanisms and profiles the
        // server does not agree on are ignored.
        if (profile == null || payload.compartment() >= profile.compartments().size()
                || payload.compartment() < 0
                || providerMechanism(profile)
                || !agreesWithServer(profile.id())) {
            return;
        }
        boolean assembled = !profile.assembly().parts().isEmpty();
        int visualCompartment =
                profile.presentationCompartment(
                        payload.compartment());
        PartPos key = new PartPos(payload.pos().asLong(), visualCompartment);
        // If the block state at the position is no longer bound to this profile, only this
        // profile's state there is dropped.
        BoundModel bound = models.get(client.level.getBlockState(payload.pos()));
        if (bound == null || !bound.profile.id().equals(profile.id())) {
            discardProfileState(key, profile.id());
            return;
        }
        discardForeignState(key, profile.id());
        // An open asks AssemblyRenderState to render the assembly unless the assembly is invalid;
        // waiting for partners is allowed. Any other case that is not fully valid drops this
        // profile's state and stops.
        if (assembled) {
            var state = FurnitureAssembly.availability(
                    client.level, payload.pos(), profile);
            if (payload.open()
                    && state != FurnitureAssembly.Availability.INVALID) {
                AssemblyRenderState.request(
                        payload.pos(), profile.id(),
                        visualCompartment);
            } else if (state
                    != FurnitureAssembly.Availability.VALID) {
                discardProfileState(
                        key, profile.id());
                return;
            }
        }
        Motion current = ACTIVE.get(key);
        // A snapshot repeating the target the running motion already has changes nothing, so
        // resyncs do not restart animations.
        if (payload.snapshot() && current != null
                && current.profile.equals(profile.id())
                && current.target
                        == (payload.open() ? 1F : 0F)) {
            return;
        }
        // An open arriving while a close still blocks is queued. A live packet replaces a queued
        // snapshot; otherwise the first queued open is kept.
        if (payload.open() && CLOSING.blocks(
                key.pos, profile.id(), key.part,
                System.nanoTime())) {
            PENDING_OPEN.merge(
                    key,
                    new PendingOpen(payload, playOwnSound),
                    (existing, incoming) ->
                            existing.payload.snapshot()
                                    && !incoming.payload.snapshot()
                                    ? incoming : existing
            );
            return;
        }
        PendingOpen pending = PENDING_OPEN.remove(key);
        // A close arriving while an open was pending and the running motion already closes just
        // cancels the pending open.
        if (!payload.open() && pending != null && current != null
                && current.target == 0F) {
            return;
        }
        // Clearing the visible gate makes compartmentReady wait for fresh frames of the new
        // motion.
        VISIBLE_OPEN.remove(key);
        if (payload.open()) {
            CLOSING.cancel(key.pos, profile.id(), key.part);
        }
        FurnitureProfile.Compartment compartment =
                profile.compartments().get(visualCompartment);
        // Snapshots leave the current sound alone; live packets restart it.
        if (!payload.snapshot()) {
            stopSound(key);
        }
        // Compartments with no animated model only release the assembly on close and play sound;
        // no Motion is created.
        if (compartment.model().isBlank()
                || compartment.mechanism().equals("open")) {
            if (assembled && !payload.open()) {
                AssemblyRenderState.release(payload.pos(), profile.id(), visualCompartment);
            }
            if (!payload.snapshot() && playOwnSound) {
                playSound(key, profile, payload.open());
            }
            return;
        }
        long now = System.nanoTime();
        // A reversal continues from the current eased value; a close at value 0.7 animates from
        // 0.7 down to 0.
        float start = current == null ? 0F : current.value(now);
        // Snapshots jump straight to their end state, and their duration of 0 below makes them
        // finished as soon as they start.
        if (payload.snapshot()) {
            start = payload.open() ? 1F : 0F;
        }
        // A close with no running motion has nothing shown open, so it only clears the retry
        // deadline and releases the assembly.
        if (!payload.open() && current == null) {
            MESH_RETRY.remove(key);
            if (assembled) {
                AssemblyRenderState.release(
                        payload.pos(), profile.id(),
                        payload.compartment());
            }
            return;
        }
        // If the mesh still holds the part, the motion is stored with began 0 and waits.
        // pendingAudio then defers the sound until tick starts it.
        boolean meshReady =
                meshReady(
                        key.pos,
                        key.part,
                        profile
                );
        boolean playIntent = !payload.snapshot() && playOwnSound;
        // The sound profile duration is in milliseconds and is multiplied into nanoseconds, so 400
        // becomes 400_000_000.
        ACTIVE.put(key, new Motion(profile.id(), start, payload.open() ? 1F : 0F,
                meshReady ? now : 0L,
                payload.snapshot() ? 0L : SoundProfiles.duration(compartment.soundProfile(), payload.open()) * 1_000_000L,
                playIntent && !meshReady));
        if (meshReady) {
            MESH_RETRY.remove(key);
        } else {
            // The first forced rebuild for a waiting motion is scheduled 250 ms ahead.
            MESH_RETRY.put(
                    key,
                    now + 250_000_000L
            );
        }
        if (!payload.open()) {
            // A close also registers with CLOSING; when the mesh is not ready its start time is 0
            // until tick reports the real start through started().
            CLOSING.begin(key.pos, profile.id(), key.part, meshReady ? now : 0L,
                    payload.snapshot()
                            ? 0L
                            : SoundProfiles.duration(
                                            compartment.soundProfile(),
                                            false)
                                    * 1_000_000L);
        }
        if (meshReady && playIntent) {
            playSound(key, profile, payload.open());
        }
        // Only a new entry needs a rebuild, which is what removes the part from the chunk mesh; an
        // existing entry means the part is already absent.
        if (current == null) {
            dirty(payload.pos());
        }
    }

    /**
     * Plain furniture is ready when MeshHandoff reports the compartment absent from the published
     * mesh; assembled furniture relies on AssemblyRenderState instead.
     */
    private static boolean meshReady(
            long position,
            int compartment,
            FurnitureProfile profile
    ) {
        return profile.assembly().parts().isEmpty()
                ? MeshHandoff.absent(
                        position, compartment
                )
                : AssemblyRenderState.ready(
                        BlockPos.of(position), profile
                );
    }

    private static void stopSound(PartPos key) {
        PlayingSound playing = SOUNDS.remove(key);
        if (playing != null) {
            Minecraft.getInstance().getSoundManager().stop(playing.instance);
        }
    }

    /**
     * Stops the sound only if it belongs to the given profile, and uses a conditional remove so a
     * sound replaced in the meantime keeps playing.
     */
    private static void stopSound(
            PartPos key, String profile) {
        PlayingSound current = SOUNDS.get(key);
        if (current != null && current.profile.equals(profile)
                && SOUNDS.remove(key, current)) {
            Minecraft.getInstance().getSoundManager()
                    .stop(current.instance);
        }
    }

    /**
     * Drops any motion, pending open or sound at this key that belongs to a profile other than the
     * allowed one.
     */
    private static void discardForeignState(
            PartPos key, String allowedProfile) {
        Motion current = ACTIVE.get(key);
        if (current != null
                && !current.profile.equals(allowedProfile)) {
            discardProfileState(
                    key, current.profile);
        }
        PendingOpen pending = PENDING_OPEN.get(key);
        if (pending != null
                && !pending.payload.profileId()
                        .equals(allowedProfile)) {
            discardProfileState(
                    key,
                    pending.payload.profileId()
            );
        }
        PlayingSound playing = SOUNDS.get(key);
        if (playing != null
                && !playing.profile.equals(allowedProfile)) {
            stopSound(key, playing.profile);
        }
    }

    /**
     * Removes only what belongs to the given profile. Retry, visible gate and chunk rebuild are
     * handled only when this call actually removed that profile's motion.
     */
    private static void discardProfileState(
            PartPos key, String profile) {
        Motion current = ACTIVE.get(key);
        boolean removed = current != null
                && current.profile.equals(profile)
                && ACTIVE.remove(key, current);
        if (removed) {
            MESH_RETRY.remove(key);
        }
        stopSound(key, profile);
        CLOSING.cancel(key.pos, profile, key.part);
        PendingOpen pending = PENDING_OPEN.get(key);
        if (pending != null
                && pending.payload.profileId()
                        .equals(profile)) {
            PENDING_OPEN.remove(key, pending);
        }
        if (removed) {
            VISIBLE_OPEN.remove(key);
        }
        releaseAssembly(key, profile);
        if (removed) {
            dirty(BlockPos.of(key.pos));
        }
    }

    /**
     * The sound event is looked up as soundProfile plus "_open" or "_close". A missing event
     * leaves the compartment silent, and any previous sound for the key is stopped first.
     */
    private static void playSound(PartPos key, FurnitureProfile profile, boolean open) {
        if (providerMechanism(profile)) {
            return;
        }
        stopSound(key);
        var event = ImmersiveLootMod.SOUND_EVENTS.get(profile.compartments().get(key.part).soundProfile() + "_" + (open ? "open" : "close"));
        if (event == null) {
            return;
        }
        // Plays at volume 0.65 and pitch 1 at the block's position in the block sound category.
        var instance = new SimpleSoundInstance(event.get(), SoundSource.BLOCKS, 0.65F, 1F,
                SoundInstance.createUnseededRandom(), BlockPos.of(key.pos));
        SOUNDS.put(key, new PlayingSound(profile.id(), instance));
        Minecraft.getInstance().getSoundManager().play(instance);
    }

    /**
     * Besides the runtime maps, this also clears MeshHandoff and forgets the last acknowledgement
     * so that tick reports the manifest again for the new level.
     */
    private static void resetLevel(Object level) {
        for (var playing : SOUNDS.values()) {
            Minecraft.getInstance().getSoundManager().stop(playing.instance);
        }
        SOUNDS.clear();
        ACTIVE.clear();
        VISIBLE_OPEN.clear();
        CLOSING.clear();
        PENDING_OPEN.clear();
        MESH_RETRY.clear();
        AssemblyRenderState.clear();
        ASSEMBLY_VISIBLE.clear();
        MeshHandoff.clear();
        previousLevel = level;
        acknowledgedConnection = null;
        acknowledgedManifest = null;
    }

    static void meshPublished(
            long sectionPos,
            Map<MeshHandoff.Part, Boolean> parts) {
        HashSet<Long> changed = new HashSet<>();
        parts.forEach((part, present) -> {
            // compartment -2 marks an assembly body
            boolean wanted = part.compartment() == -2
                    ? AssemblyRenderState.wants(part.position())
                    : ACTIVE.containsKey(
                            new PartPos(
                                    part.position(),
                                    part.compartment()));
            if (present != wanted) {
                changed.add(part.position());
            }
        });
        // Plain motions in this section whose part was not reported with a true flag are also
        // rebuilt, which covers parts missing from the report.
        ACTIVE.forEach((key, motion) -> {
            var profile = ProfileRegistry.clientGet(
                    motion.profile);
            if (profile != null
                    && profile.assembly().parts().isEmpty()
                    && SectionPos.asLong(
                            BlockPos.of(key.pos)) == sectionPos
                    && !Boolean.TRUE.equals(parts.get(new MeshHandoff.Part(key.pos, key.part)))) {
                changed.add(key.pos);
            }
        });
        // The same check applies to positions AssemblyRenderState tracks, using the assembly body
        // code -2.
        AssemblyRenderState.positions().forEach(position -> {
            if (SectionPos.asLong(BlockPos.of(position))
                    == sectionPos
                    && !Boolean.TRUE.equals(
                            parts.get(new MeshHandoff.Part(
                                    position,
                                    -2)))) {
                changed.add(position);
            }
        });
        // The rebuild requests go through Minecraft.execute so they run on the client thread.
        if (!changed.isEmpty()) {
            Minecraft.getInstance().execute(() ->
                    changed.forEach(position ->
                            dirty(BlockPos.of(position))));
        }
    }

    private static void assemblyInvalidated(
            BlockPos position,
            String profile) {
        long pos = position.asLong();
        ASSEMBLY_VISIBLE.remove(pos);
        AssemblyRenderState.release(position, profile);
        var stale = new java.util.HashSet<PartPos>();
        ACTIVE.forEach((key, motion) -> {
            if (key.pos == pos
                    && motion.profile.equals(profile)) {
                stale.add(key);
            }
        });
        SOUNDS.forEach((key, playing) -> {
            if (key.pos == pos
                    && playing.profile.equals(profile)) {
                stale.add(key);
            }
        });
        PENDING_OPEN.forEach((key, pending) -> {
            if (key.pos == pos
                    && pending.payload.profileId()
                            .equals(profile)) {
                stale.add(key);
            }
        });
        stale.forEach(key -> discardProfileState(key, profile));
    }

    /**
     * Marks the 3×3×3 block box around the position dirty so the chunk mesh is rebuilt with or
     * without the animated parts.
     */
    private static void dirty(BlockPos pos) {
        var client = Minecraft.getInstance();
        if (client.level != null) {
            client.levelExtractor.setBlocksDirty(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                    pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        }
    }

    /**
     * Both sides must have a fingerprint for the profile and the two must be equal, and a revision
     * must be known.
     */
    private static boolean agreesWithServer(String profile) {
        String local = compatibilityManifest.get(profile);
        return requestedRevision >= 0
                && local != null
                && local.equals(serverManifest.get(profile));
    }

    private static void revision(ProfileRevisionPayload payload) {
        // The connection is remembered so tick can drop this revision after a reconnect. Clearing
        // acknowledgedManifest forces tick to answer with a fresh agreement.
        requestedRevision = payload.revision();
        serverManifest = payload.profiles();
        revisionConnection = Minecraft.getInstance().getConnection();
        acknowledgedManifest = null;
        // An open furniture screen whose profile the server no longer agrees on is closed at once.
        if (Minecraft.getInstance().gui.screen()
                instanceof FurnitureScreen open
                && !agreesWithServer(open.getMenu().profileId())) {
            open.onClose();
        }
        NativeFurnitureClient.profilesReloaded();
    }

    private static void tick(ClientTickEvent.Post event) {
        // Runs the per-tick lifecycle: connection and revision bookkeeping, the agreement report,
        // assembly work, motion state changes, replay of queued opens and sound cleanup, in that
        // order.
        var client = Minecraft.getInstance();
        if (previousLevel != client.level) {
            resetLevel(client.level);
        }
        // A different connection invalidates the revision, so every profile stops agreeing until a
        // new payload arrives.
        if (revisionConnection != null
                && revisionConnection != client.getConnection()) {
            requestedRevision = -1;
            serverManifest = Map.of();
            revisionConnection = null;
        }
        if (client.level == null) {
            return;
        }
        // The agreed intersection is sent again whenever the connection, the manifest instance or
        // the revision changed since the last report.
        if (client.player != null
                && client.getConnection() != null
                && requestedRevision >= 0
                && (acknowledgedConnection != client.getConnection()
                        || acknowledgedManifest != compatibilityManifest
                        || acknowledgedRevision != requestedRevision)) {
            Map<String, String> agreed = ProfileAgreement.intersect(
                    requestedRevision, requestedRevision,
                    serverManifest, compatibilityManifest);
            ClientPacketDistributor.sendToServer(
                    new ClientCompatibilityPayload(requestedRevision, agreed));
            acknowledgedConnection = client.getConnection();
            acknowledgedManifest = compatibilityManifest;
            acknowledgedRevision = requestedRevision;
        }
        if (AssemblyRenderState.hasWork()) {
            AssemblyRenderState.tick(client.level,
                    FurnitureClient::agreesWithServer,
                    FurnitureClient::dirty,
                    FurnitureClient::assemblyInvalidated);
            ASSEMBLY_VISIBLE.keySet().removeIf(
                    position -> !AssemblyRenderState
                            .wants(position));
        }
        long now = System.nanoTime();
        if (AssemblyRenderState.hasWork()) {
            AssemblyRenderState.retryUnpublished(
                    client.level, now,
                    FurnitureClient::dirty);
        }
        // Each motion is checked in turn: it is dropped when its block is unloaded, rebound,
        // disagreed on or part of an invalid assembly; otherwise the code pauses, starts or
        // finishes it as the case requires.
        ACTIVE.forEach((key, motion) -> {
            BlockPos pos = BlockPos.of(key.pos);
            var state = client.level.getBlockState(pos);
            BoundModel model = models.get(state);
            boolean managed = model != null
                    && !model.profile
                            .assembly().parts().isEmpty();
            var assembly = managed
                    ? FurnitureAssembly.availability(
                            client.level, pos,
                            model.profile)
                    : FurnitureAssembly.Availability.VALID;
            if (!client.level.hasChunkAt(pos)
                    || model == null
                    || !model.profile.id()
                            .equals(motion.profile)
                    || !agreesWithServer(
                            motion.profile)
                    || assembly
                            == FurnitureAssembly.Availability
                                    .INVALID) {
                // Conditional remove: the sound and gates are cleared either way, but the retry,
                // assembly release and rebuild happen only if this exact motion was still stored.
                stopSound(key, motion.profile);
                VISIBLE_OPEN.remove(key);
                CLOSING.cancel(
                        key.pos, motion.profile, key.part);
                if (ACTIVE.remove(key, motion)) {
                    MESH_RETRY.remove(key);
                    releaseAssembly(key, motion.profile);
                    dirty(pos);
                }
                return;
            }
            // While an assembly waits for partners, closes do not animate. A queued open replaces
            // the close and is replayed at once; otherwise the close is discarded.
            if (assembly
                    == FurnitureAssembly.Availability
                            .WAITING_FOR_PARTNERS) {
                if (motion.target == 0F) {
                    PendingOpen pending = PENDING_OPEN.get(key);
                    if (pending != null
                            && pending.payload.profileId()
                                    .equals(motion.profile)
                            && PENDING_OPEN.remove(key, pending)) {
                        if (ACTIVE.remove(key, motion)) {
                            MESH_RETRY.remove(key);
                            stopSound(key, motion.profile);
                            VISIBLE_OPEN.remove(key);
                            CLOSING.cancel(key.pos,
                                    motion.profile, key.part);
                            dirty(pos);
                        }
                        receiveNative(
                                pending.payload,
                                pending.playOwnSound);
                    } else {
                        discardProfileState(
                                key, motion.profile);
                    }
                } else if (motion.began != 0
                        && motion.duration > 0) {
                    // A running open is paused as a motion with began 0 that starts from its
                    // current value and keeps the remaining time.
                    VISIBLE_OPEN.remove(key);
                    if (motion.finished(now)) {
                        return;
                    }
                    float current = motion.value(now);
                    // Example: duration 400 ms with 100 ms elapsed gives value 0.15625 and 300 ms
                    // remaining. The remaining time is at least 1 ns so the motion cannot count as
                    // instant.
                    long elapsed = Math.max(
                            0L,
                            Math.min(
                                    motion.duration,
                                    now - motion.began));
                    long remaining = Math.max(
                            1L,
                            motion.duration - elapsed);
                    Motion paused = new Motion(
                            motion.profile,
                            current,
                            motion.target,
                            0L,
                            remaining,
                            false);
                    if (ACTIVE.replace(
                            key, motion, paused)) {
                        MESH_RETRY.put(
                                key,
                                now + 250_000_000L
                        );
                        stopSound(
                                key, motion.profile
                        );
                    }
                }
                return;
            }
            // A waiting motion starts with began=now once the mesh no longer holds the part. A
            // close also reports its real start to CLOSING, and a deferred sound plays now.
            if (motion.began == 0) {
                if (meshReady(key.pos, key.part, model.profile)) {
                    Motion ready = new Motion(motion.profile, motion.start, motion.target, now, motion.duration, false);
                    if (ACTIVE.replace(key, motion, ready)) {
                        MESH_RETRY.remove(key);
                        if (motion.target == 0F) {
                            CLOSING.started(key.pos, motion.profile, key.part, now);
                        }
                        if (motion.pendingAudio) {
                            playSound(key, model.profile, motion.target > 0F);
                        }
                    }
                } else if (now >= MESH_RETRY.getOrDefault(
                        key, 0L
                )) {
                    // While still waiting, the chunk is rebuilt again every 250 ms in case the
                    // earlier rebuild did not drop the part.
                    MESH_RETRY.put(key, now + 250_000_000L);
                    dirty(pos);
                }
                return;
            }
            // A finished close is held until CLOSING reports ready, then removed and rebuilt so
            // the part returns to the static mesh.
            if (motion.target == 0F && motion.finished(now)) {
                if (!CLOSING.ready(key.pos, motion.profile, key.part, now)) {
                    return;
                }
                if (ACTIVE.remove(key, motion)) {
                    MESH_RETRY.remove(key);
                    CLOSING.cancel(key.pos, motion.profile, key.part);
                    releaseAssembly(key, motion.profile);
                    dirty(pos);
                }
            }
        });
        // Iterates a copy because receiveNative can modify PENDING_OPEN while replaying an open.
        for (var entry : new ArrayList<>(PENDING_OPEN.entrySet())) {
            PartPos key = entry.getKey();
            var pending = entry.getValue();
            if (!CLOSING.blocks(key.pos,
                            pending.payload.profileId(), key.part, now)
                    && PENDING_OPEN.remove(key, pending)) {
                receiveNative(pending.payload, pending.playOwnSound);
            }
        }
        // Sounds are stopped and dropped when their block is gone or rebound, the server disagrees
        // or the assembly is invalid; finished sounds are simply dropped.
        SOUNDS.entrySet().removeIf(entry -> {
            BlockPos pos = BlockPos.of(entry.getKey().pos);
            BoundModel model = models.get(client.level.getBlockState(pos));
            if (!client.level.hasChunkAt(pos) || model == null
                    || !entry.getValue().profile.equals(model.profile.id())
                    || !agreesWithServer(model.profile.id())
                    || !FurnitureAssembly.valid(
                            client.level, pos, model.profile)) {
                client.getSoundManager().stop(entry.getValue().instance);
                return true;
            }
            return !client.getSoundManager().isActive(entry.getValue().instance);
        });
    }

    private static void extract(
            ExtractLevelRenderStateEvent event) {
        var draws = new ArrayList<Draw>();
        long now = System.nanoTime();
        event.getCamera().position();
        MeshHandoff.absentParts().forEach(part -> {
            if (part.compartment() == -2) {
                extractAssembly(event, draws,
                        part.position(), now);
                return;
            }
            // Parts absent from the mesh are drawn even without a motion, at amount 0, so the
            // compartment never leaves a gap.
            PartPos key = new PartPos(
                    part.position(), part.compartment()
            );
            Motion motion = ACTIVE.get(key);
            BlockPos pos = BlockPos.of(key.pos);
            BoundModel model = models.get(
                    event.getLevel().getBlockState(pos)
            );
            // Parts whose model is missing, whose index is out of range or whose motion belongs to
            // another profile are skipped.
            if (model == null || key.part < 0
                    || key.part >= model.parts.size()
                    || motion != null && !model.profile
                            .id().equals(motion.profile)) {
                return;
            }
            // Light is sampled from the block above, since the furniture's own position may be
            // solid and report no light.
            int light = LightCoordsUtil.pack(
                    event.getLevel()
                            .getBrightness(
                                    LightLayer.BLOCK,
                                    pos.above()),
                    event.getLevel()
                            .getBrightness(
                                    LightLayer.SKY,
                                    pos.above()));
            float amount =
                    motion == null ? 0F : motion.value(now);
            for (Piece piece : model.parts.get(key.part)) {
                if (event.getFrustum().isVisible(
                        movingBounds(
                                piece,
                                model.y,
                                amount
                        ).move(pos)
                )) {
                    draws.add(new Draw(
                            pos,
                            key.part,
                            model.y,
                            piece.joint,
                            piece.local,
                            amount,
                            light
                    ));
                }
            }
        });
        // An immutable list is stored so submit reads exactly what this frame extracted.
        event.getRenderState().setRenderData(DRAW_DATA, List.copyOf(draws));
    }

    /**
     * Wraps a static model with STATIC_JOINT and bounds measured from the model, using the same
     * model as both copies.
     */
    private static Piece staticPiece(
            BlockStateModelPart model) {
        return new Piece(STATIC_JOINT, model, model,
                modelBounds(model));
    }

    private static void extractAssembly(
            ExtractLevelRenderStateEvent event,
            List<Draw> draws,
            long packedPosition,
            long now) {
        BlockPos pos =
                BlockPos.of(packedPosition);
        var state =
                event.getLevel().getBlockState(pos);
        var member =
                AssemblyRenderState.member(
                        packedPosition);
        int light = LightCoordsUtil.pack(
                event.getLevel().getBrightness(
                        LightLayer.BLOCK,
                        pos.above()),
                event.getLevel().getBrightness(
                        LightLayer.SKY,
                        pos.above()));
        if (member != null
                && member.state() == state
                && FurnitureAssembly.valid(
                        event.getLevel(),
                        member.assembly().anchor(),
                        member.assembly().profile())
                && agreesWithServer(
                        member.assembly().profile().id())) {
            var assembly = member.assembly();
            FurnitureProfile profile =
                    assembly.profile();
            // The anchor block uses the "anchor" body; partner blocks use their own part id.
            Piece body = assemblyBodies.get(
                    profile.id() + "/"
                            + (member.part() == null
                                    ? "anchor"
                                    : member.part().id()));
            // Example: assembly yaw 90 with a part relativeY of 270 gives (90+270) mod 360 = 0.
            int y = Math.floorMod(
                    assembly.yaw()
                            + (member.part() == null
                                    ? 0
                                    : member.part()
                                            .relativeY()),
                    360);
            if (body != null
                    && event.getFrustum().isVisible(
                            movingBounds(body, y, 0F)
                                    .move(pos))) {
                // compartment -2 marks the assembly body
                draws.add(new Draw(
                        pos,
                        -2,
                        y,
                        STATIC_JOINT,
                        body.local,
                        0F,
                        light));
            }
            // Partner blocks draw only their body; compartments belong to the anchor.
            if (member.part() != null) {
                return;
            }
            BoundModel interior =
                    models.get(state);
            if (interior == null) {
                return;
            }
            boolean ready = AssemblyRenderState.ready(
                    pos, profile);
            for (
                    int compartment = 0;
                    compartment
                            < interior.parts.size();
                    compartment++
            ) {
                Motion motion = ACTIVE.get(
                        new PartPos(
                                packedPosition,
                                compartment));
                // Compartments stay closed, at amount 0, until the whole assembly is ready, even
                // if a motion is already running.
                float amount =
                        ready && motion != null
                                ? motion.value(now)
                                : 0F;
                for (Piece piece :
                        interior.parts.get(compartment)) {
                    if (event.getFrustum()
                            .isVisible(
                                    movingBounds(
                                                    piece,
                                                    y,
                                                    amount)
                                            .move(pos))) {
                        draws.add(new Draw(
                                pos,
                                compartment,
                                y,
                                piece.joint,
                                piece.local,
                                amount,
                                light));
                    }
                }
            }
            return;
        }
        // The fallback draws every part of the original model at rotation 0, seeded with the same
        // random source the chunk mesh uses for this position.
        var fallback =
                originalModels.get(state);
        if (fallback == null) {
            return;
        }
        var parts = new ArrayList<
                BlockStateModelPart>();
        fallback.collectParts(
                RandomSource.create(
                        state.getSeed(pos)),
                parts);
        for (var part : parts) {
            if (event.getFrustum().isVisible(
                    modelBounds(part).move(pos))) {
                // compartment -3 marks the unmodified original model
                draws.add(new Draw(
                        pos,
                        -3,
                        0,
                        STATIC_JOINT,
                        part,
                        0F,
                        light));
            }
        }
    }

    /**
     * Draws each extracted piece relative to the camera and feeds the gates that compartmentReady
     * and CLOSING rely on.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<Draw> draws = event.getLevelRenderState().getRenderData(DRAW_DATA);
        if (draws == null) {
            return;
        }
        var camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        for (Draw draw : draws) {
            PartPos partKey = new PartPos(draw.pos.asLong(), draw.compartment);
            var motion = ACTIVE.get(partKey);
            long now = System.nanoTime();
            // A ready anchor body draw records a frame in the assembly visibility gate, which must
            // see 200 ms of frames before compartmentReady accepts the assembly.
            if (draw.compartment == -2) {
                var assemblyMember =
                        AssemblyRenderState.member(draw.pos.asLong());
                if (assemblyMember != null
                        && assemblyMember.part() == null
                        && AssemblyRenderState.ready(
                                draw.pos,
                                assemblyMember.assembly().profile()
                        )) {
                    ASSEMBLY_VISIBLE.computeIfAbsent(
                            draw.pos.asLong(),
                            key -> new VisiblePoseGate(
                                    200_000_000L))
                            .frame(now);
                }
            }
            // An opening motion that has started records a frame in its 200 ms visibility gate.
            if (motion != null && motion.target == 1F
                    && motion.began != 0) {
                VISIBLE_OPEN.computeIfAbsent(
                                partKey,
                                ignored ->
                                        new VisibleMotionGate(
                                                200_000_000L)
                        )
                        .frame(now);
            }
            // A closing motion reports each frame to CLOSING, along with whether the part is shown
            // fully closed.
            if (motion != null && motion.target == 0F) {
                CLOSING.frame(
                        partKey.pos,
                        motion.profile,
                        partKey.part,
                        now,
                        motion.finished(now)
                                && draw.amount <= 0F
                );
            }
            pose.pushPose();
            // Moves to the block's corner relative to the camera, then rotates by the block yaw
            // about the block centre.
            pose.translate(draw.pos.getX() - camera.x, draw.pos.getY() - camera.y, draw.pos.getZ() - camera.z);
            pose.translate(0.5, 0.5, 0.5);
            pose.rotate(Axis.YP.rotationDegrees(-draw.y));
            pose.translate(-0.5, -0.5, -0.5);
            double[] translation = draw.joint.translation();
            double[] pivot = draw.joint.pivot();
            float amount = draw.amount;
            // Joint translation is in 1/16 block units and scaled by the amount; a z of 8 at
            // amount 0.5 moves the part 4/16 = 0.25 block.
            pose.translate(translation[0] * amount / 16.0, translation[1] * amount / 16.0, translation[2] * amount / 16.0);
            // Rotating joints turn about their pivot, also in 1/16 units, by the angle MotionAxis
            // gives for the amount.
            if (draw.joint.angle() != 0) {
                pose.translate(pivot[0] / 16.0, pivot[1] / 16.0, pivot[2] / 16.0);
                pose.rotate(MotionAxis.rotation(draw.joint, amount));
                pose.translate(-pivot[0] / 16.0, -pivot[1] / 16.0, -pivot[2] / 16.0);
            }
            event.getSubmitNodeCollector().submitMultiLayerBlockModel(pose, List.of(draw.model),
                    (draw.model.materialFlags() & 1) != 0,
                    new int[0], draw.light, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    /**
     * Only assembled profiles hold an AssemblyRenderState request per compartment to release.
     */
    private static void releaseAssembly(PartPos key, String profileId) {
        FurnitureProfile profile = ProfileRegistry.clientGet(profileId);
        if (profile != null && !profile.assembly().parts().isEmpty()) {
            AssemblyRenderState.release(BlockPos.of(key.pos), profileId, key.part);
        }
    }

    /**
     * Takes the min and max over all four corners of every quad, face-culled or not. A model
     * without quads gets the full unit block.
     */
    private static AABB modelBounds(BlockStateModelPart model) {
        var minimum = new Vector3f(Float.POSITIVE_INFINITY);
        var maximum = new Vector3f(Float.NEGATIVE_INFINITY);
        List<BakedQuad> quads = new ArrayList<>(model.getQuads(null));
        for (Direction direction : Direction.values()) {
            quads.addAll(model.getQuads(direction));
        }
        for (var quad : quads) {
            for (int corner = 0; corner < 4; corner++) {
                minimum.min(quad.position(corner));
                maximum.max(quad.position(corner));
            }
        }
        return quads.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1)
                : new AABB(minimum.x, minimum.y, minimum.z,
                        maximum.x, maximum.y, maximum.z);
    }

    /**
     * Mirrors the transform in submit so that culling matches what is drawn. The matrix transforms
     * all eight corners of the unrotated bounds, and their min and max form the box.
     */
    private static AABB movingBounds(Piece piece, int y, float amount) {
        FurnitureProfile.Joint joint = piece.joint;
        double[] translation = joint.translation();
        double[] pivot = joint.pivot();
        Matrix4f transform = new Matrix4f()
                .translate(0.5F, 0.5F, 0.5F)
                .rotateY((float) Math.toRadians(-y))
                .translate(-0.5F, -0.5F, -0.5F)
                .translate((float) translation[0] * amount / 16F,
                        (float) translation[1] * amount / 16F,
                        (float) translation[2] * amount / 16F)
                .translate((float) pivot[0] / 16F,
                        (float) pivot[1] / 16F,
                        (float) pivot[2] / 16F);
        transform.rotate(MotionAxis.rotation(joint, amount));
        transform.translate(-(float) pivot[0] / 16F,
                -(float) pivot[1] / 16F,
                -(float) pivot[2] / 16F);
        AABB local = piece.bounds;
        var minimum = new Vector3f(Float.POSITIVE_INFINITY);
        var maximum = new Vector3f(Float.NEGATIVE_INFINITY);
        // Each bit of the corner index picks min or max per axis; corner 5 (binary 101) is maxX,
        // minY, maxZ.
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = new Vector3f(
                    (float) ((corner & 1) == 0 ? local.minX : local.maxX),
                    (float) ((corner & 2) == 0 ? local.minY : local.maxY),
                    (float) ((corner & 4) == 0 ? local.minZ : local.maxZ));
            point = transform.transformPosition(point);
            minimum.min(point);
            maximum.max(point);
        }
        // Inflated by 0.01 so that thin or flat pieces still have a box the frustum test can see.
        return new AABB(minimum.x, minimum.y, minimum.z, maximum.x, maximum.y, maximum.z).inflate(0.01);
    }

    /**
     * Pairs a joint with its yaw-baked copy, which goes into the chunk mesh, and its unrotated
     * copy, which is drawn dynamically; bounds come from the unrotated copy.
     */
    private record Piece(FurnitureProfile.Joint joint, BlockStateModelPart rotated,
            BlockStateModelPart local, AABB bounds) {
    }

    /**
     * Times are System.nanoTime values. began 0 means the motion has not started and holds its
     * start value, so value() returns start until tick sets a real start time.
     */
    private record Motion(String profile, float start, float target, long began, long duration,
            boolean pendingAudio) {
        /**
         * Eases with smoothstep. From 0 to 1 over 400 ms, 100 ms elapsed gives p=0.25 and
         * 0.0625*(3-0.5)=0.15625, and 200 ms gives exactly 0.5. A duration of 0 jumps straight to
         * the target.
         */
        float value(long now) {
            if (began == 0) {
                return start;
            }
            float progress = duration == 0 ? 1F : Math.min(1F, Math.max(0F,
                    (float) (now - began) / (float) duration));
            progress = progress * progress * (3F - 2F * progress);
            return start + (target - start) * progress;
        }

        /**
         * A motion that has not started is never finished, even with a duration of 0.
         */
        boolean finished(long now) {
            return began != 0 && (duration == 0 || now - began >= duration);
        }
    }

    private record PlayingSound(String profile, SoundInstance instance) {
    }

    private record Draw(BlockPos pos, int compartment, int y, FurnitureProfile.Joint joint,
            BlockStateModelPart model, float amount, int light) {
    }

    /**
     * Block-state model for an own-mechanism profile: the static body plus every compartment's
     * rotated pieces, except compartments with a running motion.
     */
    private record BoundModel(FurnitureProfile profile, int y, BlockStateModelPart body,
            List<List<Piece>> parts, BlockStateModel original) implements BlockStateModel {
        /**
         * The variant without a position has no motion to consult, so it always includes every
         * piece.
         */
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> result) {
            result.add(body);
            parts.forEach(compartment -> compartment.forEach(joint -> result.add(joint.rotated)));
        }

        @Override
        public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                RandomSource random, List<BlockStateModelPart> result) {
            result.add(body);
            for (int index = 0; index < parts.size(); index++) {
                boolean animated = ACTIVE.containsKey(
                        new PartPos(pos.asLong(), index)
                );
                // Each compartment's animated flag is reported to MeshHandoff so that
                // meshPublished and meshReady can tell whether the mesh dropped it.
                MeshHandoff.note(
                        pos.asLong(), index, animated
                );
                if (!animated) {
                    for (Piece piece : parts.get(index)) {
                        result.add(piece.rotated);
                    }
                }
            }
        }

        @Override
        public Material.Baked particleMaterial() {
            return original.particleMaterial();
        }

        /**
         * Combines the flags of the body and every piece so the mesh is built for the union of
         * their needs.
         */
        @Override
        public int materialFlags() {
            int flags = body.materialFlags();
            for (var compartment : parts) {
                for (Piece piece : compartment) {
                    flags |= piece.rotated.materialFlags();
                }
            }
            return flags;
        }
    }

    /**
     * Wraps assembly blocks: while AssemblyRenderState manages a position with a matching state,
     * the block contributes nothing to the chunk mesh and extractAssembly draws it instead.
     */
    private record AssemblyModel(BlockStateModel original)
            implements BlockStateModel {
        @Override
        public void collectParts(
                RandomSource random,
                List<BlockStateModelPart> result) {
            original.collectParts(random, result);
        }

        @Override
        public void collectParts(
                BlockAndTintGetter level,
                BlockPos pos,
                BlockState state,
                RandomSource random,
                List<BlockStateModelPart> result) {
            var member =
                    AssemblyRenderState.member(
                            pos.asLong());
            // The member's state is compared by identity, so a changed block state returns the
            // block to the normal mesh.
            boolean managed =
                    member != null
                            && member.state() == state;
            MeshHandoff.note(
                    pos.asLong(),
                    -2,
                    managed);
            if (!managed) {
                original.collectParts(
                        level, pos, state, random,
                        result);
            }
        }

        @Override
        public Material.Baked particleMaterial() {
            return original.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return original.materialFlags();
        }
    }

    /**
     * Packed block position plus compartment index, or -2 for an assembly body in mesh reports.
     */
    private record PartPos(long pos, int part) {
    }

    /**
     * A queued open payload together with whether its own sound should play when it is replayed.
     */
    private record PendingOpen(FurnitureStatePayload payload,
                               boolean playOwnSound) {
    }
}
