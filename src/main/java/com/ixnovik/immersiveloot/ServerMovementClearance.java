/*
 * Decides on the server whether a compartment may open without its moving parts cutting into a
 * neighbouring block's collision shape. During a reload, prepare compiles each profile's moving
 * models through the per-reload Models cache into sweeps by compartment and yaw, and publish then
 * swaps the finished map in at once; clear empties it. blocked reads only the published map, so it
 * needs prepare and publish to have run for the same profile instances the registry hands out. The
 * bundled recipe files are read once per process into a separate static cache that no reload
 * clears. Any missing plan, compartment or yaw reads as not blocked.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Server-side check that a compartment's opening motion has room: the swept volume of its moving
 * models (see {@link MovementGeometry}) must not cut into the collision shape of a neighbouring
 * block. Plans are built off-thread during a reload and published together with the profiles.
 *
 * <p>Fail-open: a profile whose models cannot be read or swept gets no plan, and its compartments
 * are never reported blocked.
 */
final class ServerMovementClearance {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Parent chains longer than this, or cyclic ones, are rejected. */
    private static final int MAX_PARENTS = 32;
    /** Volatile: publish swaps the whole map, so a check never sees half of two reloads. */
    private static volatile Map<String, ProfilePlan> published = Map.of();
    /**
     * Null until recipes() first runs; no reload or clear resets it afterwards.
     */
    private static volatile Map<String, JsonObject> recipes;

    private ServerMovementClearance() {
    }

    /**
     * One profile's swept volumes: for each moving presentation compartment (followers of a shared
     * group have no motion of their own), one sweep per variant yaw. Sweeps are in block space
     * relative to the anchor's lower corner.
     *
     * @param profile the exact profile instance the plan was built from
     */
    record ProfilePlan(FurnitureProfile profile, Map<Integer, Map<Integer, MovementGeometry.Sweep>> sweeps) {
        ProfilePlan {
            // The outer map is copied here; plan already copies each inner map, so the whole plan
            // is immutable once built.
            sweeps = Map.copyOf(sweeps);
        }
    }

    /** Builds plans for every profile of the snapshot. Never throws: a failing profile is left out. */
    static Map<String, ProfilePlan> prepare(ResourceManager resources, ProfileRegistry.Snapshot snapshot) {
        // A fresh Models per call, so model files are reread on every reload while each model is
        // read at most once within it.
        Models models = new Models(resources);
        Map<String, ProfilePlan> plans = new HashMap<>();
        for (FurnitureProfile profile : snapshot.profiles().values()) {
            try {
                ProfilePlan plan = plan(profile, models);
                // A null plan means nothing in the profile moves, so that profile gets no entry at
                // all and is treated like a failed one.
                if (plan != null) plans.put(profile.id(), plan);
            } catch (RuntimeException failure) {
                // RuntimeException covers a missing or unreadable model, a broken parent chain and
                // bad recipe JSON, so one broken profile leaves the rest of the reload intact.
                LOGGER.warn("DTC Immersive Loot: no clearance plan for {} ({}); its compartments open unchecked",
                        profile.id(), failure.getMessage());
            }
        }
        return Map.copyOf(plans);
    }

    static void publish(Map<String, ProfilePlan> plans) {
        published = Map.copyOf(plans);
    }

    static void clear() {
        published = Map.of();
    }

    /**
     * True when the opening motion of the compartment at the anchor would pass through a solid
     * neighbour. The furniture's own cells (the anchor and its assembly partners) never block,
     * nor do cells in unloaded chunks.
     */
    static boolean blocked(ServerLevel level, BlockPos anchor, FurnitureProfile profile, int compartment) {
        // The map is read once into a local, so a publish that lands mid-check cannot mix two
        // plans.
        ProfilePlan plan = published.get(profile.id());
        // Compared by identity: a plan built from another profile set than the one in use is
        // never applied.
        if (plan == null || plan.profile() != profile) return false;
        Map<Integer, MovementGeometry.Sweep> byYaw = plan.sweeps().get(compartment);
        if (byYaw == null) return false;
        // The yaw comes from the placed block state, so the sweep matches the variant actually
        // shown.
        MovementGeometry.Sweep sweep = byYaw.get(FurnitureService.rotation(profile, level.getBlockState(anchor)));
        if (sweep == null || sweep.bounds() == null) return false;
        // Only an assembly anchored at this very cell counts as the furniture's own; a match with
        // another anchor adds no cells.
        Set<BlockPos> own = new HashSet<>(FurnitureAssembly.resolve(level, anchor)
                .filter(match -> match.anchor().equals(anchor))
                .map(FurnitureAssembly.Match::positions)
                .orElse(List.of()));
        // The anchor is added even when no assembly matches, so a single-block piece never blocks
        // itself.
        own.add(anchor);
        AABB bounds = sweep.bounds();
        // The swept box is relative to the anchor. A cell the box only touches cannot be cut, so
        // the upper end rounds down past a whole number. Example: bounds x -0.6..1.0 at anchor x
        // 10 cover cells 9 and 10; a box reaching to 1.2 would add cell 11.
        int x0 = anchor.getX() + (int) Math.floor(bounds.minX);
        int x1 = anchor.getX() + (int) Math.ceil(bounds.maxX) - 1;
        int y0 = anchor.getY() + (int) Math.floor(bounds.minY);
        int y1 = anchor.getY() + (int) Math.ceil(bounds.maxY) - 1;
        int z0 = anchor.getZ() + (int) Math.floor(bounds.minZ);
        int z1 = anchor.getZ() + (int) Math.ceil(bounds.maxZ) - 1;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cell.set(x, y, z);
                    // Cells in unloaded chunks are skipped before getBlockState, so the check
                    // never touches them.
                    if (own.contains(cell) || !level.hasChunkAt(cell)) continue;
                    BlockState state = level.getBlockState(cell);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(level, cell);
                    if (shape.isEmpty()) continue;
                    // A shape with several boxes, such as stairs, is tested box by box, and the
                    // first hit ends the search.
                    for (AABB box : shape.toAabbs()) {
                        // Collision boxes are relative to their own cell; moved into the anchor's
                        // frame they meet the sweep on equal terms.
                        if (sweep.intersects(box.move(x - anchor.getX(), y - anchor.getY(), z - anchor.getZ()))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Null when no compartment of the profile moves. */
    private static ProfilePlan plan(FurnitureProfile profile, Models models) {
        Map<Integer, Map<Integer, MovementGeometry.Sweep>> sweeps = new HashMap<>();
        for (int index = 0; index < profile.compartments().size(); index++) {
            // A follower points to another compartment as its presentation, so only the leader of
            // a group gets a sweep.
            if (profile.presentationCompartment(index) != index) continue;
            FurnitureProfile.Compartment compartment = profile.compartments().get(index);
            List<MovementGeometry.Piece> pieces = new ArrayList<>();
            // The compartment's own model moves on its main joint; each extra joint moves its own
            // model, as the client draws them.
            if (!compartment.model().isBlank()) {
                // models.elements throws when the model cannot be found or has no elements, and
                // prepare then drops the whole profile.
                pieces.add(new MovementGeometry.Piece(models.elements(compartment.model()), compartment.mainJoint()));
            }
            for (FurnitureProfile.Joint joint : compartment.joints()) {
                if (!joint.model().isBlank()) {
                    pieces.add(new MovementGeometry.Piece(models.elements(joint.model()), joint));
                }
            }
            if (pieces.isEmpty()) continue;
            Map<Integer, MovementGeometry.Sweep> byYaw = new HashMap<>();
            for (FurnitureProfile.Variant variant : profile.variants()) {
                // Keyed by the raw variant y, the value FurnitureService.rotation returns.
                if (byYaw.containsKey(variant.y())) continue;
                MovementGeometry.Sweep sweep = MovementGeometry.sweep(pieces, variant.y());
                // A null bound means nothing moves, so there is nothing to check.
                if (sweep.bounds() != null) byYaw.put(variant.y(), sweep);
            }
            // A compartment whose pieces never move at any yaw gets no entry, and blocked then
            // returns false for it.
            if (!byYaw.isEmpty()) sweeps.put(index, Map.copyOf(byYaw));
        }
        return sweeps.isEmpty() ? null : new ProfilePlan(profile, sweeps);
    }

    /**
     * The bundled runtime recipes by model id, read once from the same files as
     * ProfileRegistry.bundledRecipes. A missing file is skipped; a failing one is logged.
     */
    private static Map<String, JsonObject> recipes() {
        // Read into a local once, so the null test and the return see the same map even while
        // another thread publishes.
        Map<String, JsonObject> loaded = recipes;
        if (loaded != null) return loaded;
        Map<String, JsonObject> next = new HashMap<>();
        // The files are read in this order into one map, so a model id found in more than one file
        // takes the entry of the last file that has it.
        for (String name : List.of("model_recipes", "model_recipes_zcraft", "model_recipes_refurbished")) {
            try (InputStream input = ServerMovementClearance.class
                    .getResourceAsStream("/assets/b7_loot/" + name + ".json")) {
                // A file missing from the class path is skipped without a warning.
                if (input == null) continue;
                JsonObject document = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Each file must hold a "models" object; a file without one throws and is reported
                // by the catch below while the other files still load.
                for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("models").entrySet()) {
                    next.put(entry.getKey(), entry.getValue().getAsJsonObject());
                }
            } catch (Exception failure) {
                LOGGER.warn("DTC Immersive Loot could not read {} for clearance plans: {}", name, failure.getMessage());
            }
        }
        // Two threads may both load; they store equal maps.
        loaded = Map.copyOf(next);
        recipes = loaded;
        return loaded;
    }

    /** Model geometry for one prepare, each model read and compiled at most once. */
    private static final class Models {
        /**
         * The cache maps below are plain HashMaps, so a Models instance must stay with the single
         * thread that runs one prepare.
         */
        private final ResourceManager resources;
        private final Map<String, List<MovementGeometry.Element>> elements = new HashMap<>();
        private final Map<String, JsonObject> files = new HashMap<>();

        Models(ResourceManager resources) {
            this.resources = resources;
        }

        /**
         * A runtime recipe is compiled from its source model, as the client does; any other id is
         * read as a model file. Either way the parent chain supplies the elements when the model
         * has none of its own.
         */
        List<MovementGeometry.Element> elements(String model) {
            // Only successful results are stored, so a failing model is tried again and fails
            // again for each profile that names it.
            List<MovementGeometry.Element> cached = elements.get(model);
            if (cached != null) return cached;
            // The recipe is looked up by the same string the compartment gives, so a model id is
            // treated as a recipe whenever a bundled file lists it.
            JsonObject recipe = recipes().get(model);
            JsonObject geometry = recipe != null
                    ? ModelRecipeCompiler.compile(recipe,
                            withElements(Identifier.parse(recipe.get("source_model").getAsString())))
                    : withElements(Identifier.parse(model));
            List<MovementGeometry.Element> result = MovementGeometry.elements(geometry);
            elements.put(model, result);
            return result;
        }

        /** The model itself, or the nearest parent that declares elements. */
        private JsonObject withElements(Identifier model) {
            Identifier current = model;
            Set<Identifier> visited = new HashSet<>();
            // Ends on the first repeated id or once more than MAX_PARENTS files have been read.
            // Example: a model whose parent is itself is read once, its repeat fails visited.add,
            // and the method throws.
            while (visited.add(current) && visited.size() <= MAX_PARENTS) {
                JsonObject json = file(current);
                // The first file that declares elements wins, so a child's own elements hide those
                // of every parent.
                if (json.has("elements")) return json;
                // Reaching a file with neither elements nor a parent ends the chain and leads to
                // the throw below.
                if (!json.has("parent")) break;
                current = Identifier.parse(json.get("parent").getAsString());
            }
            throw new IllegalArgumentException("No cuboid elements in " + model);
        }

        private JsonObject file(Identifier model) {
            // Cached by the identifier's string form, so the model's own id and a parent naming
            // the same id share one read.
            String key = model.toString();
            JsonObject cached = files.get(key);
            if (cached != null) return cached;
            JsonObject json = read(model);
            files.put(key, json);
            return json;
        }

        /**
         * Looks in the reload's resources first, then in the owning mod's file, then on the class
         * path; a dedicated server's resources hold no assets, so the later two usually answer.
         */
        private JsonObject read(Identifier model) {
            // A model id maps to models/<path>.json in its own namespace, the layout of
            // resource-pack model files.
            Identifier file = Identifier.fromNamespaceAndPath(model.getNamespace(),
                    "models/" + model.getPath() + ".json");
            String path = "assets/" + file.getNamespace() + "/" + file.getPath();
            try {
                Optional<Resource> resource = resources.getResource(file);
                if (resource.isPresent()) {
                    try (Reader reader = resource.get().openAsReader()) {
                        return JsonParser.parseReader(reader).getAsJsonObject();
                    }
                }
                // The namespace is used as a mod id, so this step only finds a model whose
                // namespace is the id of a loaded mod.
                var mod = ModList.get().getModFileById(file.getNamespace());
                if (mod != null && mod.getFile().getContents().containsFile(path)) {
                    byte[] bytes = mod.getFile().getContents().readFile(path);
                    if (bytes != null) {
                        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    }
                }
                // The class-path lookup is the last resort and finds only files on this mod's own
                // class path.
                try (InputStream input = ServerMovementClearance.class.getResourceAsStream("/" + path)) {
                    if (input != null) {
                        return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                    }
                }
            } catch (RuntimeException failure) {
                // Runtime failures such as malformed JSON pass through unchanged, so only checked
                // I/O failures are wrapped below.
                throw failure;
            } catch (Exception failure) {
                throw new IllegalStateException("Unreadable model " + model, failure);
            }
            // Reached only when all three places come up empty; a file that exists but fails to
            // read throws above instead.
            throw new IllegalArgumentException("Missing model " + model);
        }
    }
}
