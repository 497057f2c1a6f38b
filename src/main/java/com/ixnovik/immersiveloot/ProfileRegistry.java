/*
 * Keeps furniture profiles, parsed from JSON, in two immutable snapshots, one for the server and
 * one for the client. Each snapshot is published by swapping a volatile reference, so readers see
 * an old or a new snapshot whole. Defaults are built once from bundled classpath JSON. prepare
 * copies them and lays resource-pack JSON over the copy through overlay, which parses, validates
 * and audits each entry and removes its id when it fails. Every snapshot indexes its profiles by
 * block id, and block-state lookups walk that index to the single profile whose variant properties
 * match the state.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.refurbished.RefurbishedAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Only static state and methods; the private constructor keeps the class from being instantiated.
 */
public final class ProfileRegistry {
    /**
     * Upper bound used by validateCompartmentCount, which accepts 1 to 256 compartments per
     * profile.
     */
    public static final int MAX_COMPARTMENTS = 256;
    private static final Map<String, String> BUNDLED_RECIPES = BundledDigests.lazy();
    /**
     * Built once during class initialization from the bundled classpath files. It seeds both
     * snapshots, is what resetServer restores, and is the base that prepare copies. Static fields
     * initialize in textual order, so it must stay above server and client, which start out
     * referencing it.
     */
    private static final Snapshot DEFAULTS = initialState();
    /**
     * Volatile so a thread sees a newly assigned snapshot whole. Snapshots are replaced as a unit
     * and never changed in place.
     */
    private static volatile Snapshot server = DEFAULTS;

    /**
     * Separate client-side view, assigned through publishClient; forState(Level, BlockState) picks
     * between the two views with isClientSide.
     */
    private static volatile Snapshot client = DEFAULTS;
    private ProfileRegistry() {}

    /**
     * Returns null for an id that is not in the current server snapshot.
     */
    public static FurnitureProfile get(final String id) { return server.profiles().get(id); }
    /**
     * The returned collection belongs to the snapshot current at call time, so iterating it is not
     * affected by a later swap.
     */
    public static Collection<FurnitureProfile> all() { return server.profiles().values(); }
    public static FurnitureProfile clientGet(final String id) { return client.profiles().get(id); }
    public static Collection<FurnitureProfile> clientAll() { return client.profiles().values(); }

    public static FurnitureProfile clientForState(final BlockState state) { return forState(client, state); }
    /**
     * Client-side levels read the client snapshot and all others read the server one, so both
     * sides can hold different profile sets at once.
     */
    public static FurnitureProfile forState(final Level level, final BlockState state) {
        return forState(level.isClientSide() ? client : server, state);
    }
    public static FurnitureProfile forState(final BlockState state) { return forState(server, state); }
    /**
     * Looks up the block's registry key as a string (for example "minecraft:chest") and returns
     * the first candidate with a variant whose required properties all equal the state's values. A
     * variant with no properties matches every state of its block. index rejects overlapping
     * variants across profiles, so at most one profile can match a state. Returns null when the
     * block has no candidates or none match.
     */
    private static FurnitureProfile forState(final Snapshot snapshot, final BlockState state) {
        final var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        final var candidates = snapshot.byBlock().get(blockId);
        if (candidates == null) return null;
        for (final var profile : candidates) {
            for (final var variant : profile.variants()) {
                var matches = true;
                for (final var expected : variant.properties().entrySet()) {
                    // getProperty yields null for a name the block does not define, and that
                    // counts as a mismatch rather than an error.
                    final var property = state.getBlock().getStateDefinition().getProperty(expected.getKey());
                    if (property == null || !stateValue(state, property).equals(expected.getValue())) { matches = false; break; }
                }
                if (matches) return profile;
            }
        }
        return null;
    }
    /**
     * The type parameter captures the property's value type so getName accepts the value; the
     * result is the serialized value name, such as "north", which is what the variant maps store.
     */
    private static <T extends Comparable<T>> String stateValue(final BlockState state, final Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Groups profiles by block id and rejects any two profiles of one block whose variants could
     * select the same state. Two variants overlap when every property they both name has the same
     * value. For example, {facing: north} and {facing: north, half: top} overlap, but {facing:
     * north} and {facing: south} do not. Variants of the same profile are not compared with each
     * other. The check is pairwise, so cost grows with the square of the profiles per block.
     */
    private static Map<String, List<FurnitureProfile>> index(final Collection<FurnitureProfile> profiles) {
        final var byBlock = new HashMap<String, List<FurnitureProfile>>();
        for (final var profile : profiles) {
            final var candidates = byBlock.computeIfAbsent(profile.blockId(), ignored -> new ArrayList<>());
            for (final var candidate : candidates)
                for (final var leftVariant : profile.variants()) for (final var rightVariant : candidate.variants())
                    if (leftVariant.properties().entrySet().stream().allMatch(e ->
                        !rightVariant.properties().containsKey(e.getKey()) || rightVariant.properties().get(e.getKey()).equals(e.getValue()))) {
                        throw new IllegalArgumentException("Overlapping state profiles " + profile.id() + " and " + candidate.id());
                    }
            candidates.add(profile);
        }
        // Lists and the outer map are copied into unmodifiable forms so a published snapshot
        // cannot be changed later.
        byBlock.replaceAll((id, list) -> List.copyOf(list));
        return Map.copyOf(byBlock);
    }

    /**
     * Validation and indexing both run before the assignment, so an IllegalArgumentException from
     * either leaves the current server snapshot in place.
     */
    public static void replace(final Collection<FurnitureProfile> incoming) {
        final var validated = validate(incoming);
        final var byBlock = index(validated.values());
        server = new Snapshot(validated, byBlock);
    }

    /**
     * Checks every profile in order and throws on the first broken one, which rejects the whole
     * batch. The returned map keeps input order, and profile ids must be unique across the batch.
     */
    private static Map<String, FurnitureProfile> validate(final Collection<FurnitureProfile> incoming) {
        final var next = new LinkedHashMap<String, FurnitureProfile>();
        for (final var profile : incoming) {
            // An id must hold 1 to 128 characters and must not be only whitespace.
            if (profile.id().length() > 128 || profile.id().isBlank()) throw new IllegalArgumentException("Invalid profile identity");
            // The parsed value is discarded; the call is here for the exception it raises on a
            // malformed identifier.
            Identifier.parse(profile.blockId());
            profile.originalResources().forEach((resource, digest) -> {
                Identifier.parse(resource);
                // Each digest must be exactly 64 hexadecimal digits, in either case.
                if (!digest.matches("[0-9a-fA-F]{64}")) throw new IllegalArgumentException("Invalid resource digest");
            });
            profile.recipeHashes().forEach((model, digest) -> {
                Identifier.parse(model);
                if (!digest.matches("[0-9a-fA-F]{64}")) throw new IllegalArgumentException("Invalid recipe digest");
            });
            validateCompartmentCount(profile.compartments().size(), profile.id());
            if (profile.variants().isEmpty()) throw new IllegalArgumentException("No audited orientation: " + profile.id());
            // Java's % keeps the sign of the dividend, so adding 90 and taking % again maps
            // negative remainders into range. y = -90 gives 0 and passes; y = 45 and y = -45 both
            // give 45 and fail.
            for (final var variant : profile.variants())
                if ((((variant.y() % 90) + 90) % 90) != 0)
                    throw new IllegalArgumentException("Unsupported baked rotation: " + profile.id());
            // Assembly rules are checked before compartments because validateGuiParts, called per
            // compartment, looks up assembly partners.
            validateAssembly(profile);
            final var stableIds = new HashSet<String>();
            for (final var compartment : profile.compartments()) {
                // Compartment ids must be unique within one profile.
                if (!stableIds.add(compartment.id())) throw new IllegalArgumentException("Duplicate stable compartment ID");
                if (compartment.presentationGroup().length() > 64) throw new IllegalArgumentException("Invalid presentation group");
                // The mechanism and the sound profile must each be one of a fixed set of names.
                if (!Set.of("open", "shared", "drawer", "fabric", "hinge", "lid", "lift", "rummage")
                    .contains(compartment.mechanism()))
                    throw new IllegalArgumentException("Unknown movement mechanism");
                if (!Set.of("cardboard", "fabric", "fridge", "lid", "metal_door", "metal_drawer", "metal_lid",
                    "rummage", "suitcase", "wood_door", "wooden_drawer").contains(compartment.soundProfile()))
                    throw new IllegalArgumentException("Unknown registered sound profile");
                if (!Double.isFinite(compartment.angle())) throw new IllegalArgumentException("Invalid movement");
                // An "open" compartment must be completely static: zero angle, all-zero
                // translation, and the same for every joint.
                if (compartment.mechanism().equals("open") && (compartment.angle() != 0.0
                    || Arrays.stream(compartment.translation()).anyMatch(value -> value != 0.0)
                    || compartment.joints().stream().anyMatch(joint -> joint.angle() != 0.0
                        || Arrays.stream(joint.translation()).anyMatch(value -> value != 0.0))))
                    throw new IllegalArgumentException("Permanently open compartment cannot declare movement: "
                        + profile.id() + "/" + compartment.id());
                // The return value is discarded, so only an exception from MotionAxis.resolve
                // affects validation.
                MotionAxis.resolve(compartment.axis(), compartment.axisVector());
                // Selector bounds are laid out as three minimum values followed by three maximum
                // values. Equal values are allowed, but a minimum above its maximum is rejected.
                for (var axis = 0; axis < 3; ++axis)
                    if (compartment.selectorBounds()[axis] > compartment.selectorBounds()[axis + 3])
                        throw new IllegalArgumentException("Inverted selector bounds");
                // When true, the limits below are looser: up to 18 rows instead of 6, and a
                // viewport of up to 640 by 512 instead of 216 by 136.
                final var nativeNamespace = RefurbishedAdapter.nativeNamespace(profile.blockId());
                // Row count is ceil(slots / columns), computed in integers. For example, 27 slots
                // in 9 columns make 3 rows. 54 slots in 9 columns make 6 rows, which passes either
                // way. 54 slots in 3 columns make 18 rows, which passes only in the native case.
                if (compartment.slots() < 1 || compartment.slots() > 54
                    || compartment.slotColumns() < 1 || compartment.slotColumns() > 9
                    || ((compartment.slots() + compartment.slotColumns() - 1) / compartment.slotColumns())
                        > (nativeNamespace ? 18 : 6))
                    throw new IllegalArgumentException("Invalid audited slot layout: " + profile.id() + "/" + compartment.id());
                // Above 27 slots the default grid is not accepted, and every slot must be given an
                // explicit position.
                if (compartment.slots() > 27 && compartment.slotPositions().isEmpty())
                    throw new IllegalArgumentException("Large native inventory requires explicit visible slot positions");
                final var viewport = compartment.guiViewport();
                final var camera = compartment.guiCamera();
                // The squared length of the camera vector must be at least 1e-12. The default from
                // parse, (0, 1, -0.01), passes.
                if (camera[0] * camera[0] + camera[1] * camera[1] + camera[2] * camera[2] < 1.0e-12)
                    throw new IllegalArgumentException("GUI camera needs a nonzero viewing direction");
                for (final var joint : compartment.joints()) {
                    if (!Double.isFinite(joint.angle())) throw new IllegalArgumentException("Invalid articulated movement");
                    MotionAxis.resolve(joint.axis(), joint.axisVector());
                }
                validateGuiParts(profile, compartment);
                // Focus bounds are optional: an empty array means none, and otherwise six values
                // are required.
                if (compartment.guiFocusBounds().length != 0 && compartment.guiFocusBounds().length != 6)
                    throw new IllegalArgumentException("Invalid GUI focus bounds");
                if (compartment.guiFocusBounds().length == 6) {
                    // Counts axes whose extent is strictly positive. At least two are needed, so a
                    // flat face passes while a line or a point is rejected.
                    var positiveExtent = 0;
                    for (var axis = 0; axis < 3; ++axis) {
                        if (compartment.guiFocusBounds()[axis] > compartment.guiFocusBounds()[axis + 3])
                            throw new IllegalArgumentException("Inverted GUI focus bounds");
                        if (compartment.guiFocusBounds()[axis] < compartment.guiFocusBounds()[axis + 3])
                            positiveExtent++;
                    }
                    if (positiveExtent < 2) throw new IllegalArgumentException("GUI focus must frame a surface or volume");
                }
                // The viewport is x, y, width, height. It needs x ≥ 0, y ≥ 16, width and height of
                // at least 18, and must end within 216 by 136 (640 by 512 in the native case). The
                // default {18, 42, 180, 90} ends at 198 by 132 and passes.
                if (viewport.length != 4 || viewport[0] < 0 || viewport[1] < 16
                    || viewport[2] < 18 || viewport[3] < 18
                    || viewport[0] + viewport[2] > (nativeNamespace ? 640 : 216)
                    || viewport[1] + viewport[3] > (nativeNamespace ? 512 : 136))
                    throw new IllegalArgumentException("Invalid visible compartment viewport");
                // Compartments using the default grid skip the per-slot checks below; everything
                // above has already run for them.
                if (compartment.slotPositions().isEmpty()) continue;
                // Explicit positions must list exactly one entry per slot.
                if (compartment.slotPositions().size() != compartment.slots())
                    throw new IllegalArgumentException("Slot identity/position count mismatch");
                for (var slot = 0; slot < compartment.slotPositions().size(); ++slot) {
                    final var position = compartment.slotPositions().get(slot);
                    // Each slot covers 18 pixels starting at its position, so x + 17 must stay
                    // inside the viewport. With the default viewport, x may range from 18 to 181
                    // and y from 42 to 115.
                    if (position.x() < viewport[0] || position.x() + 17 > viewport[0] + viewport[2]
                            || position.y() < viewport[1] || position.y() + 17 > viewport[1] + viewport[3])
                        throw new IllegalArgumentException("Slot outside visible compartment");
                    // Each slot is compared with every earlier one. Two slots overlap when they
                    // are less than 18 apart on both axes, so a slot one full cell to the side, 18
                    // apart, is allowed.
                    for (var earlier = 0; earlier < slot; ++earlier) {
                        final var existing = compartment.slotPositions().get(earlier);
                        if (Math.abs(position.x() - existing.x()) < 18 && Math.abs(position.y() - existing.y()) < 18)
                            throw new IllegalArgumentException("Overlapping furniture slots");
                    }
                }
            }
            // Groups compartments by presentation group, keeping the order each group first
            // appears. parse defaults the group to the compartment's own id, so compartments are
            // grouped only when they name a group explicitly. The first member of a group is its
            // owner.
            final var groups = new LinkedHashMap<String, List<FurnitureProfile.Compartment>>();
            profile.compartments().forEach(compartment -> groups.computeIfAbsent(
                compartment.presentationGroup(), ignored -> new ArrayList<>()).add(compartment));
            for (final var group : groups.entrySet()) {
                // A compartment alone in its group cannot use "shared", since there is no owner
                // for it to follow.
                if (group.getValue().size() == 1) {
                    if (group.getValue().getFirst().mechanism().equals("shared"))
                        throw new IllegalArgumentException("Shared presentation follower needs an owner: "
                                + profile.id() + "/" + group.getKey());
                    continue;
                }
                // The owner needs a model and a mechanism other than "open" or "shared". At least
                // one of its angle, translation or joint values must be nonzero.
                final var owner = group.getValue().getFirst();
                if (owner.model().isBlank() || owner.mechanism().equals("open")
                        || owner.mechanism().equals("shared")
                        || (owner.angle() == 0.0
                            && Arrays.stream(owner.translation()).allMatch(value -> value == 0.0)
                            && owner.joints().stream().allMatch(j -> j.angle() == 0.0
                                && Arrays.stream(j.translation()).allMatch(value -> value == 0.0))))
                    throw new IllegalArgumentException("Shared presentation group needs one moving owner: "
                        + profile.id() + "/" + group.getKey());
                // Followers carry no geometry or motion of their own: blank model, no joints,
                // mechanism "shared", and zero angle and translation. Each must use the owner's
                // sound profile.
                for (final var follower : group.getValue().subList(1, group.getValue().size())) {
                    if (!follower.model().isBlank() || !follower.joints().isEmpty()
                            || !follower.mechanism().equals("shared") || follower.angle() != 0.0
                            || Arrays.stream(follower.translation()).anyMatch(value -> value != 0.0))
                        throw new IllegalArgumentException("Shared presentation follower must not duplicate geometry: "
                            + profile.id() + "/" + follower.id());
                    if (!follower.soundProfile().equals(owner.soundProfile()))
                        throw new IllegalArgumentException("Shared presentation group needs one sound profile: "
                            + profile.id() + "/" + group.getKey());
                }
            }
            // put returns the previous mapping, so a non-null result means the id already appeared
            // earlier in this batch.
            if (next.put(profile.id(), profile) != null)
                throw new IllegalArgumentException("Duplicate furniture profile " + profile.id());
        }
        // Returns a read-only view that keeps input order; replace indexes it straight away.
        return Collections.unmodifiableMap(next);
    }


    /**
     * Rejects zero, negative, and anything above MAX_COMPARTMENTS; the id is used only in the
     * message.
     */
    static void validateCompartmentCount(final int compartments, final String id) {
        if (compartments < 1 || compartments > MAX_COMPARTMENTS)
            throw new IllegalArgumentException("Invalid compartment count: " + id);
    }

    /**
     * The input may be an array of profiles, an object with a "profiles" array, or a single
     * profile object. This method only parses, so callers must run validation before publishing
     * the result.
     */
    public static List<FurnitureProfile> parse(final Reader reader) {
        final var array = values(JsonParser.parseReader(reader));
        final var profiles = new ArrayList<FurnitureProfile>();
        for (final var element : array) profiles.add(parse(element.getAsJsonObject()));
        return List.copyOf(profiles);
    }

    /**
     * Builds a profile and fills absent optional keys with defaults. block_id, id, variants,
     * compartments and each compartment's slots are read without a fallback, so leaving one out
     * fails with a runtime exception. No cross-field checks run here; those are left to validate.
     */
    public static FurnitureProfile parse(final JsonObject object) {
        final var blockId = object.get("block_id").getAsString();
        final var variants = new ArrayList<FurnitureProfile.Variant>();
        for (final var element : object.getAsJsonArray("variants")) {
            final var variant = element.getAsJsonObject();
            // X rotation must be absent or zero; only Y rotation is read into the variant.
            if (variant.has("x") && variant.get("x").getAsInt() != 0)
                throw new IllegalArgumentException("Unaudited X rotation");
            // A missing properties object becomes an empty map, which makes the variant match
            // every state of the block.
            variants.add(new FurnitureProfile.Variant(strings(variant.getAsJsonObject("properties")),
                variant.has("y") ? variant.get("y").getAsInt() : 0));
        }
        final var compartments = new ArrayList<FurnitureProfile.Compartment>();
        for (final var element : object.getAsJsonArray("compartments")) {
            final var compartment = element.getAsJsonObject();
            // Defaults used when keys are absent: mechanism "open", id "main", empty model, axis
            // "y", 9 columns, loot profile "residential", sound "wooden_drawer", and a GUI model
            // equal to the model.
            final var mechanism = string(compartment, "mechanism", "open");
            compartments.add(new FurnitureProfile.Compartment(string(compartment, "id", "main"),
                string(compartment, "model", ""), array(compartment, "translation", 3), array(compartment, "pivot", 3),
                string(compartment, "axis", "y"), openingAngle(blockId, mechanism, compartment),
                compartment.get("slots").getAsInt(), compartment.has("slot_columns")
                    ? compartment.get("slot_columns").getAsInt() : 9,
                string(compartment, "gui_texture", ""),
                string(compartment, "label", "Fach"), array(compartment, "selector_bounds", 6),
                mechanism, string(compartment, "loot_profile", "residential"),
                string(compartment, "sound_profile", "wooden_drawer"), positions(compartment),
                joints(compartment, blockId, mechanism), string(compartment, "gui_model", string(compartment, "model", "")),
                compartment.has("gui_camera") && !compartment.get("gui_camera").isJsonNull()
                    ? array(compartment, "gui_camera", 3) : new double[] { 0.0, 1.0, -0.01 },
                viewport(compartment), compartment.has("gui_focus_bounds") && !compartment.get("gui_focus_bounds").isJsonNull()
                    ? array(compartment, "gui_focus_bounds", 6) : new double[0],
                axisVector(compartment), guiParts(compartment),
                string(compartment, "presentation_group", string(compartment, "id", "main"))));
        }
        // selector_required is false unless the key is present and true.
        return new FurnitureProfile(object.get("id").getAsString(), object.get("block_id").getAsString(),
            string(object, "static_model", ""), strings(object.getAsJsonObject("original_resources")),
            List.copyOf(variants), List.copyOf(compartments), recipeHashes(object), assembly(object),
            object.has("selector_required") && object.get("selector_required").getAsBoolean());
    }

    /**
     * Reads the three bundled files in a fixed order and skips any that are absent. Entries for
     * blocks whose namespace is not a loaded mod are skipped. Each remaining entry is parsed and
     * validated alone, so one broken entry is logged and dropped while the others stay. A failure
     * while reading a whole file drops the rest of that file but keeps profiles already taken from
     * earlier files.
     */
    private static Snapshot initialState() {
        final var profiles = new LinkedHashMap<String, FurnitureProfile>();
        for (final var name : List.of("furniture_profiles", "furniture_profiles_zcraft", "furniture_profiles_refurbished")) {
            final var resource = "/assets/b7_loot/" + name + ".json";
            try (final var input = ProfileRegistry.class.getResourceAsStream(resource)) {
                if (input == null) continue;
                for (final var element : values(JsonParser.parseReader(new InputStreamReader(input,
                        java.nio.charset.StandardCharsets.UTF_8)))) {
                    try {
                        final var raw = element.getAsJsonObject();
                        if (!installed(Identifier.parse(raw.get("block_id").getAsString()).getNamespace())) continue;
                        final var profile = parse(raw);
                        validate(List.of(profile));
                        // When bundled files repeat an id, the first one kept stays; a later
                        // duplicate is logged and ignored.
                        if (profiles.containsKey(profile.id()))
                            throw new IllegalArgumentException("Duplicate profile identity");
                        // Called before put; if it throws, the catch below logs the problem and
                        // the profile stays out of the map.
                        IncrementalIndex.admitNew(profiles, profile);
                        profiles.put(profile.id(), profile);
                    } catch (final RuntimeException exception) {
                        LogUtils.getLogger().warn("DTC Immersive Loot ignored invalid profile in {}: {}",
                            name, exception.getMessage());
                    }
                }
            } catch (final RuntimeException | IOException exception) {
                LogUtils.getLogger().warn("DTC Immersive Loot could not load {}: {}. Other integrations remain available.",
                    name, exception.getMessage());
            }
        }
        // Map.copyOf does not keep insertion order. The overlap check in index runs across all
        // bundled profiles only at this point.
        final var profileMap = Map.copyOf(profiles);
        return new Snapshot(profileMap, index(profileMap.values()));
    }

    /**
     * Holding the returned snapshot keeps several lookups consistent even if a publish happens
     * between them.
     */
    public static Snapshot serverSnapshot() { return server; }
    public static Snapshot clientSnapshot() { return client; }

    /**
     * Swaps the snapshot and clears ClientCompatibility's fingerprint cache. publishClient does
     * the same, while replace and resetServer only assign the reference.
     */
    static void publishServer(final Snapshot snapshot) {
        server = snapshot;
        ClientCompatibility.clearFingerprintCache();
    }

    static void publishClient(final Snapshot snapshot) {
        client = snapshot;
        ClientCompatibility.clearFingerprintCache();
    }
    /**
     * Rebuilds from the given resources with the bundled example files overlaid, then publishes to
     * the client.
     */
    public static void reloadClient(final ResourceManager resources) {
        publishClient(prepare(resources, true));
    }
    /**
     * Restores the defaults without running any overlays.
     */
    static void resetServer() { server = DEFAULTS; }

    /**
     * Starts from a mutable copy of the defaults. With deployExamples set, it overlays the three
     * bundled file names as found in the resource manager, in fixed order. Then it overlays every
     * b7_loot JSON under furniture_profiles, sorted by identifier in a TreeMap so the application
     * order is fixed. A later entry with the same id replaces an earlier one. A file that fails to
     * read is logged and skipped, and entries applied before it are kept.
     */
    static Snapshot prepare(final ResourceManager resources, final boolean deployExamples) {
        final var profiles = new LinkedHashMap<>(DEFAULTS.profiles());
        if (deployExamples) for (final var name : List.of("furniture_profiles", "furniture_profiles_zcraft", "furniture_profiles_refurbished")) {
            final var identifier = Identifier.fromNamespaceAndPath("b7_loot", name + ".json");
            resources.getResource(identifier).ifPresent(resource -> {
                try (final var reader = resource.openAsReader()) { overlay(profiles, JsonParser.parseReader(reader), identifier.toString()); }
                catch (final RuntimeException | IOException exception) { warn(identifier.toString(), exception); }
            });
        }
        new TreeMap<>(resources.listResources("furniture_profiles", id ->
                id.getNamespace().equals("b7_loot") && id.getPath().endsWith(".json")))
            .forEach((identifier, resource) -> {
                try (final var reader = resource.openAsReader()) { overlay(profiles, JsonParser.parseReader(reader), identifier.toString()); }
                catch (final RuntimeException | IOException exception) { warn(identifier.toString(), exception); }
            });
        final var profileMap = Map.copyOf(profiles);
        // index can still throw if the overlays produce overlapping variants; the exception then
        // leaves prepare, and reloadClient publishes nothing.
        return new Snapshot(profileMap, index(profileMap.values()));
    }

    /**
     * Uses the mod list to decide whether a block's namespace is installed.
     */
    static void overlay(final Map<String, FurnitureProfile> profiles, final JsonElement input, final String source) {
        overlay(profiles, input, source, ProfileRegistry::installed);
    }
    /**
     * Answers false whenever ModList.get() returns null.
     */
    private static boolean installed(final String namespace) {
        return net.neoforged.fml.ModList.get() != null && net.neoforged.fml.ModList.get().isLoaded(namespace);
    }
    /**
     * Handles each entry alone. "enabled": false, or a block namespace that the predicate rejects,
     * removes that id. Otherwise the entry is parsed, validated and audited before it replaces any
     * earlier mapping. Any runtime failure removes the id, so a broken override disables the
     * profile instead of keeping the earlier version. If the id itself cannot be read, nothing is
     * removed and only the warning is logged.
     */
    static void overlay(final Map<String, FurnitureProfile> profiles, final JsonElement input,
            final String source, final java.util.function.Predicate<String> namespaceInstalled) {
        for (final var element : values(input)) {
            String id = null;
            try {
                final var object = element.getAsJsonObject();
                id = object.get("id").getAsString();
                // Checked before block_id is read, so a disabling entry only needs its id.
                if (object.has("enabled") && !object.get("enabled").getAsBoolean()) { profiles.remove(id); continue; }
                if (!namespaceInstalled.test(Identifier.parse(object.get("block_id").getAsString()).getNamespace())) {
                    profiles.remove(id); continue;
                }
                final var parsed = parse(object);
                validate(List.of(parsed));
                // Slot regions become mandatory when no bundled default has this id, or when the
                // fingerprint differs from it. A pack that repeats a default unchanged therefore
                // passes without slot_regions.
                final var trustedDefault = DEFAULTS.profiles().get(id);
                auditSlotRegions(object, parsed, trustedDefault == null
                    || !ClientCompatibility.fingerprint(trustedDefault).equals(ClientCompatibility.fingerprint(parsed)));
                // Admitted before put; if admit throws, the catch removes the id and the entry is
                // not stored.
                IncrementalIndex.admit(profiles, id, parsed);
                profiles.put(id, parsed);
            } catch (final RuntimeException exception) {
                if (id != null) profiles.remove(id);
                warn(source + "/" + id, exception);
            }
        }
    }

    /**
     * Pairs raw JSON compartment i with parsed compartment i, which relies on parse keeping
     * compartment order. Without slot_regions, a compartment passes only when changedVisual is
     * false. With them, every slot must fit entirely inside at least one region, and every region
     * must be finite, at least 18 by 18, and inside the viewport.
     */
    static void auditSlotRegions(final JsonObject input, final FurnitureProfile profile, final boolean changedVisual) {
        final var raw = input.getAsJsonArray("compartments");
        for (var index = 0; index < raw.size(); ++index) {
            final var source = raw.get(index).getAsJsonObject();
            final var compartment = profile.compartments().get(index);
            if (!source.has("slot_regions")) {
                if (changedVisual) throw new IllegalArgumentException(
                    "Changed visual profile needs measured slot_regions: " + compartment.id());
                continue;
            }
            final var regions = source.getAsJsonArray("slot_regions");
            for (var slot = 0; slot < compartment.slots(); ++slot) {
                // Default grid layout: with 9 columns, (216 - 162) / 2 + 1 = 28, so slot 10
                // (column 1, row 1) sits at x = 46 and y = 58 + 18 = 76.
                final var x = compartment.slotPositions().isEmpty()
                    ? (216 - compartment.slotColumns() * 18) / 2 + 1 + (slot % compartment.slotColumns()) * 18
                    : compartment.slotPositions().get(slot).x();
                final var y = compartment.slotPositions().isEmpty()
                    ? 58 + (slot / compartment.slotColumns()) * 18
                    : compartment.slotPositions().get(slot).y();
                var inside = false;
                // Every region is checked for every slot, even after one already contains the
                // slot, so a bad region fails the audit. An empty regions array leaves every slot
                // outside.
                for (final var element : regions) {
                    final var region = element.getAsJsonArray();
                    if (region.size() != 4) throw new IllegalArgumentException("Interior region requires x/y/width/height");
                    final var left = region.get(0).getAsDouble();
                    final var top = region.get(1).getAsDouble();
                    final var width = region.get(2).getAsDouble();
                    final var height = region.get(3).getAsDouble();
                    final var viewport = compartment.guiViewport();
                    // A single NaN or infinite value makes the sum non-finite, so one test covers
                    // all four numbers.
                    if (!Double.isFinite(left + top + width + height) || width < 18 || height < 18
                            || left < viewport[0] || top < viewport[1]
                            || left + width > viewport[0] + viewport[2] || top + height > viewport[1] + viewport[3])
                        throw new IllegalArgumentException("Invalid measured interior region");
                    // The slot's box runs from x - 1 to x + 17 on each axis, 18 pixels, and must
                    // lie fully inside the region.
                    if (x - 1 >= left && y - 1 >= top && x + 17 <= left + width && y + 17 <= top + height) {
                        inside = true;
                    }
                }
                if (!inside) throw new IllegalArgumentException("Slot " + slot + " leaves measured interior: "
                    + compartment.id());
            }
        }
    }
    /**
     * Any top-level value that is neither an array nor an object makes getAsJsonObject throw, and
     * the caller's catch handles it.
     */
    private static JsonArray values(final JsonElement element) {
        if (element.isJsonArray()) return element.getAsJsonArray();
        final var object = element.getAsJsonObject();
        if (object.has("profiles")) return object.getAsJsonArray("profiles");
        final var array = new JsonArray();
        array.add(object);
        return array;
    }
    /**
     * Logs the source and the exception message only; the stack trace is not passed.
     */
    private static void warn(final String source, final Exception exception) {
        LogUtils.getLogger().warn("DTC Immersive Loot disabled malformed pack profile {}: {}. Stored contents retained.",
            source, exception.getMessage());
    }

    /**
     * Merges the "models" objects of the three bundled recipe files, storing ProfileDigests.json
     * of each value under its model key. A key in a later file overwrites the same key from an
     * earlier one. A missing file is skipped, and a failing file is logged and skipped.
     */
    static Map<String, String> bundledRecipes() {
        final var recipes = new HashMap<String, String>();
        for (final var name : List.of("model_recipes", "model_recipes_zcraft", "model_recipes_refurbished")) {
            try (final var input = ProfileRegistry.class.getResourceAsStream("/assets/b7_loot/" + name + ".json")) {
                if (input != null) JsonParser.parseReader(new InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("models").entrySet().forEach(entry ->
                        recipes.put(entry.getKey(), ProfileDigests.json(entry.getValue())));
            } catch (final RuntimeException | IOException exception) { warn(name, exception); }
        }
        return Map.copyOf(recipes);
    }
    /**
     * Collects every model referenced by the profile: static model, assembly part models, and each
     * compartment's model, GUI model, joint models and GUI part models. Blank ids and namespaces
     * other than b7_loot are skipped. Each remaining model must get a digest from
     * BundledDigests.explicitOr, or the profile is rejected. A model listed more than once ends up
     * as a single map entry.
     */
    private static Map<String, String> recipeHashes(final JsonObject profile) {
        final var explicit = strings(profile.getAsJsonObject("recipe_hashes"));
        final var result = new HashMap<String, String>();
        final var models = new ArrayList<String>();
        models.add(string(profile, "static_model", ""));
        if (profile.has("assembly")) for (final var part : profile.getAsJsonObject("assembly").getAsJsonArray("parts"))
            models.add(string(part.getAsJsonObject(), "static_model", ""));
        for (final var element : profile.getAsJsonArray("compartments")) {
            final var compartment = element.getAsJsonObject();
            models.add(string(compartment, "model", ""));
            models.add(string(compartment, "gui_model", string(compartment, "model", "")));
            if (compartment.has("joints")) for (final var joint : compartment.getAsJsonArray("joints"))
                models.add(joint.getAsJsonObject().get("model").getAsString());
            if (compartment.has("gui_parts")) for (final var part : compartment.getAsJsonArray("gui_parts"))
                models.add(part.getAsJsonObject().get("model").getAsString());
        }
        for (final var model : models) {
            if (model.isBlank() || !Identifier.parse(model).getNamespace().equals("b7_loot")) continue;
            final var expected = BundledDigests.explicitOr(explicit, model);
            if (expected == null) throw new IllegalArgumentException("New runtime recipe requires paired recipe_hashes: " + model);
            result.put(model, expected);
        }

        return Map.copyOf(result);
    }

    /**
     * Only a missing key uses the fallback; a key present with JSON null reaches getAsString,
     * which throws.
     */
    private static String string(final JsonObject object, final String key, final String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    /**
     * An empty list means the compartment uses the default grid; otherwise each entry must be an
     * [x, y] pair of integers.
     */
    private static List<FurnitureProfile.SlotPosition> positions(final JsonObject compartment) {
        if (!compartment.has("slot_positions")) return List.of();
        final var result = new ArrayList<FurnitureProfile.SlotPosition>();
        for (final var element : compartment.getAsJsonArray("slot_positions")) {
            final var position = element.getAsJsonArray();
            if (position.size() != 2) throw new IllegalArgumentException("Slot requires x/y");
            result.add(new FurnitureProfile.SlotPosition(position.get(0).getAsInt(), position.get(1).getAsInt()));
        }
        return List.copyOf(result);

    }

    /**
     * Joints reach this method too, with their own axis and angle but their compartment's
     * mechanism. A missing angle is passed as 0.0.
     */
    private static double openingAngle(final String block, final String mechanism, final JsonObject compartment) {
        return SwingDoorOpening.limit(block, mechanism, string(compartment, "axis", "y"), axisVector(compartment),
            compartment.has("angle") ? compartment.get("angle").getAsDouble() : 0.0);
    }

    /**
     * Each joint needs a model; translation and pivot default to zeros.
     */
    private static List<FurnitureProfile.Joint> joints(final JsonObject compartment, final String block, final String mechanism) {
        if (!compartment.has("joints")) return List.of();
        final var result = new ArrayList<FurnitureProfile.Joint>();
        for (final var element : compartment.getAsJsonArray("joints")) {
            final var joint = element.getAsJsonObject();
            result.add(new FurnitureProfile.Joint(joint.get("model").getAsString(), array(joint, "translation", 3),
                array(joint, "pivot", 3), string(joint, "axis", "y"),
                openingAngle(block, mechanism, joint), axisVector(joint)));
        }
        return List.copyOf(result);
    }

    /**
     * With no assembly the shared EMPTY value is returned. Otherwise "required" must be true and
     * at least one part must be listed.
     */
    private static FurnitureProfile.Assembly assembly(final JsonObject profile) {
        if (!profile.has("assembly")) return FurnitureProfile.Assembly.EMPTY;
        final var assembly = profile.getAsJsonObject("assembly");
        if (!assembly.has("required") || !assembly.get("required").getAsBoolean())
            throw new IllegalArgumentException("An assembly must require every declared partner");
        final var parts = new ArrayList<FurnitureProfile.AssemblyPart>();
        for (final var element : assembly.getAsJsonArray("parts")) {
            final var part = element.getAsJsonObject();
            final var offset = array(part, "offset", 3);
            // Checked on the doubles before the int cast so truncation cannot hide a fraction. 1.5
            // and 17 are rejected; 16 and -16 pass.
            for (final var value : offset)
                if (value != Math.rint(value) || Math.abs(value) > 16)
                    throw new IllegalArgumentException("Assembly offset must be integral and within16 blocks");
            parts.add(new FurnitureProfile.AssemblyPart(part.get("id").getAsString(), part.get("block_id").getAsString(),
                new BlockPos((int) offset[0], (int) offset[1], (int) offset[2]),
                quadrant(part, "relative_y"), string(part, "static_model", "")));
        }
        if (parts.isEmpty()) throw new IllegalArgumentException("Assembly needs explicit partners");
        return new FurnitureProfile.Assembly(parts);
    }
    /**
     * Accepts only 0, 90, 180 or 270. The key is read without a fallback, so relative_y must be
     * present; yaw is read here only when present.
     */
    private static int quadrant(final JsonObject object, final String key) {
        final var value = object.get(key).getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value > 270 || value % 90 != 0)
            throw new IllegalArgumentException("Assembly rotation must be 0/90/180/270");
        return (int) value;
    }
    private static List<FurnitureProfile.GuiPart> guiParts(final JsonObject compartment) {
        if (!compartment.has("gui_parts")) return List.of();
        final var parts = new ArrayList<FurnitureProfile.GuiPart>();
        for (final var element : compartment.getAsJsonArray("gui_parts")) {
            final var part = element.getAsJsonObject();
            parts.add(new FurnitureProfile.GuiPart(part.get("id").getAsString(), part.get("model").getAsString(),
                array(part, "translation", 3), part.has("yaw") ? quadrant(part, "yaw") : 0));
        }
        return List.copyOf(parts);
    }

    /**
     * Allows at most 8 parts, with ids matching the allowed pattern and unique. Offsets must be
     * non-zero, unique, and no more than 16 blocks on any axis. When parts exist, every variant
     * needs a horizontal facing whose Y rotation matches it. East pairs with 90, so y = 90 or y =
     * -270 passes (floorMod gives 90), while y = 0 or a missing facing is rejected.
     */
    private static void validateAssembly(final FurnitureProfile profile) {
        if (profile.assembly().parts().size() > 8) throw new IllegalArgumentException("Excessive assembly size");
        final var ids = new HashSet<String>();
        final var offsets = new HashSet<BlockPos>();
        for (final var part : profile.assembly().parts()) {
            if (!part.id().matches("[a-z0-9_-]{1,64}") || !ids.add(part.id()))
                throw new IllegalArgumentException("Invalid or duplicate assembly part identity");
            Identifier.parse(part.blockId());
            if (!part.staticModel().isEmpty()) Identifier.parse(part.staticModel());
            if (part.relativeY() < 0 || part.relativeY() > 270 || part.relativeY() % 90 != 0)
                throw new IllegalArgumentException("Assembly relative yaw must be a quadrant");
            if (part.offset().equals(BlockPos.ZERO) || !offsets.add(part.offset())
                    || Math.max(Math.abs(part.offset().getX()), Math.max(Math.abs(part.offset().getY()),
                    Math.abs(part.offset().getZ()))) > 16)
                throw new IllegalArgumentException("Invalid or duplicate assembly partner position");
        }
        if (profile.assembly().parts().isEmpty()) return;
        for (final var variant : profile.variants()) {
            final var expected = switch (variant.properties().getOrDefault("facing", "")) {
                case "north" -> 0; case "east" -> 90; case "south" -> 180; case "west" -> 270;
                default -> -1;
            };
            if (expected < 0 || Math.floorMod(variant.y(), 360) != expected)
                throw new IllegalArgumentException("Assembly anchor needs an exact horizontal-facing model mapping");
        }
    }

    /**
     * Every GUI part must match an assembly part by id, with yaw equal to its relative Y and
     * translation equal to its offset times 16. An offset of (1, 0, 0) requires a translation of
     * (16, 0, 0). GUI part ids must be unique within the compartment.
     */
    private static void validateGuiParts(final FurnitureProfile profile, final FurnitureProfile.Compartment compartment) {
        final var ids = new HashSet<String>();
        for (final var part : compartment.guiParts()) {
            if (!ids.add(part.id())) throw new IllegalArgumentException("Duplicate GUI assembly member");
            Identifier.parse(part.model());
            final var world = profile.assembly().parts().stream().filter(candidate -> candidate.id().equals(part.id()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("GUI part has no verified world partner"));
            if (part.yaw() != world.relativeY() || part.translation().length != 3
                    || part.translation()[0] != world.offset().getX() * 16
                    || part.translation()[1] != world.offset().getY() * 16
                    || part.translation()[2] != world.offset().getZ() * 16)
                throw new IllegalArgumentException("GUI partner transform differs from the actual assembled world");
        }
    }
    /**
     * A present vector is normalized by MotionAxis.normalize; an absent one becomes an empty
     * array, which is what MotionAxis.resolve receives in that case.
     */
    private static double[] axisVector(final JsonObject object) {
        return object.has("axis_vector") ? MotionAxis.normalize(array(object, "axis_vector", 3)) : new double[0];
    }

    /**
     * Defaults to {18, 42, 180, 90}; a given array must have exactly four integer entries.
     */
    private static int[] viewport(final JsonObject compartment) {
        final var value = new int[] { 18, 42, 180, 90 };
        if (compartment.has("gui_viewport")) {
            final var raw = compartment.getAsJsonArray("gui_viewport");
            if (raw.size() != 4) throw new IllegalArgumentException("GUI viewport requires x/y/width/height");
            for (var i = 0; i < 4; ++i) value[i] = raw.get(i).getAsInt();
        }
        return value;
    }

    /**
     * A null object yields an empty map, and each value must convert with getAsString. Map.copyOf
     * does not keep the insertion order.
     */
    private static Map<String, String> strings(final JsonObject object) {
        final var values = new LinkedHashMap<String, String>();
        if (object != null) object.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
        return Map.copyOf(values);
    }

    /**
     * An absent key yields zeros of the requested length, so a missing translation is {0, 0, 0]. A
     * missing selector_bounds becomes six zeros, which passes the inverted-bounds check. A present
     * array must have exactly that length with finite entries.
     */
    private static double[] array(final JsonObject object, final String key, final int length) {
        final var result = new double[length];
        if (!object.has(key)) return result;
        final var array = object.getAsJsonArray(key);
        if (array.size() != length) throw new IllegalArgumentException(key + " length");
        for (var i = 0; i < length; ++i) {
            result[i] = array.get(i).getAsDouble();
            if (!Double.isFinite(result[i])) throw new IllegalArgumentException("Non-finite geometry coordinate");
        }
        return result;
    }
    /** Immutable validated profiles with their per-block and assembly-part indexes. */
    public record Snapshot(Map<String, FurnitureProfile> profiles, Map<String, List<FurnitureProfile>> byBlock,
            Map<String, List<FurnitureAssembly.Candidate>> assemblyParts) {
        /**
         * Derives the assembly-part index from the profiles so callers only supply the profile map
         * and the block index.
         */
        public Snapshot(final Map<String, FurnitureProfile> profiles, final Map<String, List<FurnitureProfile>> byBlock) {
            this(profiles, byBlock, FurnitureAssembly.index(profiles.values()));
        }
    }
}
