package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.FurnitureMenu;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.MachineLoot;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.math.Quadrant;

import java.io.BufferedReader;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.slf4j.Logger;

/**
 * The empty-compartment preview of furniture windows.
 *
 * <p>Preview lists under {@code gui_leer} map, per profile and compartment, the {@code leer} value of
 * the opened block to a model. A list whose pinned source model no longer matches its SHA-256 is
 * skipped, and windows without a usable variant keep the complete preview of {@link FurnitureClient}.</p>
 *
 * <p>Machine profiles get the {@code _l1} to {@code _l3} siblings of their compartment models,
 * selected by the {@code leer} value of the part cell behind the compartment.</p>
 */
public final class GuiLeer {
    private static final Logger LOG = LogUtils.getLogger();
    // /p<TOKEN>, the part cell behind a machine's proxy GUI models.
    private static final Pattern PART = Pattern.compile("/p(\\d+)$");
    /** profileId -> family with its per-compartment leer value -> model id. */
    private static volatile Map<String, Fam> RUIN = Map.of();

    private GuiLeer() {
    }

    /** The preview list of one profile: its mode and, per compartment, leer value -> model id. */
    private record Fam(String mode, Map<Integer, Map<Integer, String>> models) {
    }

    /** model id -> standalone key registered for it. */
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> KEYS = new HashMap<>();
    /** model id -> baked part, filled every resource reload. */
    private static volatile Map<String, BlockStateModelPart> BAKED = Map.of();

    // Diagnostics: set at (re)load.
    public static volatile int registered;
    public static volatile int baked;
    public static volatile int skippedFamilies;
    /** How often a leer variant was returned instead of the full preview. */
    public static volatile int shown;

    /** Registers the model registration and baking listeners on the mod bus. */
    public static void install(IEventBus bus) {
        // Both listeners run at the lowest priority of their events.
        bus.addListener(EventPriority.LOWEST, GuiLeer::register);
        bus.addListener(EventPriority.LOWEST, GuiLeer::bake);
    }

    private static void register(ModelEvent.RegisterStandalone event) {
        // Each reload starts over: keys and baked parts of the previous load are dropped before
        // anything is read.
        KEYS.clear();
        BAKED = Map.of();
        ResourceManager resources = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        Map<String, Fam> families = new HashMap<>();
        Set<String> models = new java.util.LinkedHashSet<>();
        int skipped = 0;
        // Only JSON files of the b7_loot namespace under gui_leer are read.
        for (var entry : resources.listResources("gui_leer", id -> id.getNamespace().equals("b7_loot") && id.getPath().endsWith(".json")).entrySet()) {
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                // Expected layout: profiles → profile id → source, source_sha256, mode and
                // compartments (compartment index → leer value → model id).
                JsonObject lists = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("profiles");
                for (var profile : lists.entrySet()) {
                    JsonObject family = profile.getValue().getAsJsonObject();
                    // Verify every source: a mismatch means the preview no longer fits the model.
                    String source = family.get("source").getAsString();
                    String sha = family.get("source_sha256").getAsString();
                    // HexFormat.of() writes lowercase hex, so a pinned hash must be lowercase to
                    // match.
                    if (!sha.equals(sha256(resources, source))) {
                        skipped++;
                        LOG.warn("B7_LOOT window preview {}: source model {} changed, the preview stays full", profile.getKey(), source);
                        continue;
                    }
                    Map<Integer, Map<Integer, String>> compartments = new HashMap<>();
                    for (var compartment : family.getAsJsonObject("compartments").entrySet()) {
                        Map<Integer, String> values = new HashMap<>();
                        for (var value : compartment.getValue().getAsJsonObject().entrySet()) {
                            // A non-numeric key throws, and the catch below drops the rest of this
                            // file. Families already put from it stay, and models already added
                            // are still registered.
                            values.put(Integer.parseInt(value.getKey()), value.getValue().getAsString());
                            models.add(value.getValue().getAsString());
                        }
                        compartments.put(Integer.parseInt(compartment.getKey()), Map.copyOf(values));
                    }
                    families.put(profile.getKey(), new Fam(family.get("mode").getAsString(), Map.copyOf(compartments)));
                }
            } catch (Exception e) {
                LOG.warn("B7_LOOT window preview list {} unreadable ({})", entry.getKey(), e.toString());
            }
        }
        // Machine windows: register the existing leer siblings (_l1 to _l3) of each compartment model.
        for (FurnitureProfile profile : ProfileRegistry.clientAll()) {
            if (!profile.id().startsWith("b7_furniture/machine/")) continue;
            for (FurnitureProfile.Compartment compartment : profile.compartments()) {
                String base = compartment.guiModel();
                if (base.isBlank() || base.startsWith("b7_loot:")) continue;
                for (int level = 1; level <= 3; level++) {
                    net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(base + "_l" + level);
                    // A sibling is registered only if its model JSON exists.
                    if (id != null && resources.getResource(net.minecraft.resources.Identifier.fromNamespaceAndPath(
                            id.getNamespace(), "models/" + id.getPath() + ".json")).isPresent())
                        models.add(id.toString());
                }
            }
        }
        // Identity rotation without uv lock, shared by every registered model.
        ModelState state = new Variant.SimpleModelState(Quadrant.R0, Quadrant.R0, Quadrant.R0, false).asModelState();
        // Key and baked result are matched by identity in bake(), and a model may sit several times
        // in the lists: equal requests get ONE key.
        for (String model : models) {
            try {
                if (!RuntimeModels.available(model)) continue;
                StandaloneModelKey<BlockStateModelPart> key = new StandaloneModelKey<>(() -> "b7_loot_gui_leer/" + model);
                event.register(key, RuntimeModels.unbaked(model, state));
                KEYS.put(model, key);
            } catch (RuntimeException e) {
                LOG.warn("B7_LOOT window preview {} not registered ({})", model, e.toString());
            }
        }
        // Published in one volatile write, so readers see either the old or the new lists, never a
        // partial map.
        RUIN = Map.copyOf(families);
        registered = KEYS.size();
        skippedFamilies = skipped;
    }

    /**
     * Models missing from the baking result, or not baked as a BlockStateModelPart, are left out.
     * guiModel then falls back to the full picture for them.
     */
    private static void bake(ModelEvent.ModifyBakingResult event) {
        Map<String, BlockStateModelPart> parts = new HashMap<>();
        for (var entry : KEYS.entrySet()) {
            if (event.getBakingResult().standaloneModels().get(entry.getValue()) instanceof BlockStateModelPart part)
                parts.put(entry.getKey(), part);
        }
        BAKED = Map.copyOf(parts);
        baked = parts.size();
        LOG.info("B7_LOOT window preview: {} empty-compartment models ({} Ruinwerk families, {} skipped)",
                baked, RUIN.size(), skippedFamilies);
    }

    /** Hex SHA-256 of the model's JSON, or an empty string if it is missing or unreadable. */
    private static String sha256(ResourceManager resources, String model) {
        try {
            net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.parse(model);
            Optional<net.minecraft.server.packs.resources.Resource> resource = resources.getResource(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "models/" + id.getPath() + ".json"));
            if (resource.isEmpty()) return "";
            try (InputStream stream = resource.get().open()) {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The picture of the opened furniture compartment: its baked leer variant where one applies,
     * otherwise the full model of {@link FurnitureClient#guiModel(String, int)}.
     */
    public static BlockStateModelPart guiModel(String profileId, int compartment) {
        // Fetched first so every exit, including a failure, has the full model to return.
        BlockStateModelPart full = FurnitureClient.guiModel(profileId, compartment);
        try {
            String id = variant(profileId, compartment);
            if (id == null) return full;
            BlockStateModelPart empty = BAKED.get(id);
            if (empty == null) return full;
            shown++;
            return empty;
        } catch (LinkageError | RuntimeException e) {
            return full;
        }
    }

    /** The model id wanted by the open window, {@code null} means the full preview. */
    static @org.jspecify.annotations.Nullable String variant(String profileId, int compartment) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return null;
        // Only the window actually open for this profile gets a variant.
        if (!(minecraft.player.containerMenu instanceof FurnitureMenu menu)
                || !menu.profileId().equals(profileId)) return null;
        BlockPos position = menu.position();
        BlockState state = minecraft.level.getBlockState(position);
        Fam family = RUIN.get(profileId);
        if (family != null) {
            if (!(state.getBlock().getStateDefinition().getProperty("leer") instanceof IntegerProperty leer))
                return null;
            int value = state.getValue(leer);
            Map<Integer, String> slots = family.models().get(compartment);
            if (slots == null) return null;
            // "fuell" uses the leer value itself; otherwise each compartment has its own leer bit.
            int wanted = "fuell".equals(family.mode()) ? value
                    : compartment < 31 ? (value >> compartment) & 1 : 0;
            // 0 keeps the full picture, and a value without a listed model also yields null.
            return wanted == 0 ? null : slots.get(wanted);
        }
        // Machine modules: the compartment model ends in /p<n>, and the leer value of the n-th
        // cell of the opened machine selects the variant.
        if (profileId.startsWith("b7_furniture/machine/")) {
            FurnitureProfile profile = ProfileRegistry.clientGet(profileId);
            if (profile == null || compartment < 0 || compartment >= profile.compartments().size()) return null;
            String base = profile.compartments().get(compartment).guiModel();
            java.util.regex.Matcher hit = PART.matcher(base);
            if (!hit.find()) return null;
            // A token too large for int throws, and guiModel then shows the full model.
            int token = Integer.parseInt(hit.group(1));
            List<BlockPos> cells = MachineLoot.cells(minecraft.level, position);
            // Fewer cells than the token: fall through to the full picture.
            if (token >= cells.size()) return null;
            BlockState part = minecraft.level.getBlockState(cells.get(token));
            if (!(part.getBlock().getStateDefinition().getProperty("leer") instanceof IntegerProperty leer))
                return null;
            int value = part.getValue(leer);
            // Example: leer 2 selects base + "_l2". Only _l1 to _l3 with an existing JSON were
            // registered, so any other value finds no baked part and the full model stays.
            return value == 0 ? null : base + "_l" + value;
        }
        return null;
    }

}
