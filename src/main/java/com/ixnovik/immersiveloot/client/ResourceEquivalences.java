/*
 * Reads JSON declarations from the b7_loot namespace under resource_equivalences, turns each into
 * an Entry keyed by resource plus both SHA-256 digests, and publishes the merged set through
 * volatile fields. accepted only looks up a declared triple. verify re-reads the active resource
 * and its resource stack, checks both digests, then judges the declared class: images by comparing
 * alpha, blockstates by comparing variants and the models they point to. Lookups find nothing
 * until reload or install has run; clear empties the set again.
 */
package com.ixnovik.immersiveloot.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Audited, package-declared acceptance of resources that were intentionally changed.
 *
 * <p>A declaration is inert data. Every verification re-reads active and original bytes and must
 * prove the declared class.</p>
 *
 * <pre>{@code
 * { "schema": 1, "entries": [{
 *   "resource": "minecraft:textures/block/bush.png",
 *   "original_sha256": "01...64 hex...", "accepted_sha256": "abab...64 hex...",
 *   "class": "TEXTURE_ONLY" }] }
 * }</pre>
 */
public final class ResourceEquivalences {
    /**
     * Each kind is limited to one path prefix in parse and is judged by its own check in verify.
     */
    public enum Kind { TEXTURE_ONLY, BLOCKSTATE_TEXTURE_SWAP }

    public record Entry(String resource, String originalSha256, String acceptedSha256,
                        Kind kind, String source) {
        /**
         * Identical triples share one key, so repeated declarations of the same change collapse
         * into one entry.
         */
        String key() { return key(resource, originalSha256, acceptedSha256); }

        /**
         * Only the digests are lowercased; the resource must already be in canonical
         * namespace:path form, which parse ensures by round-tripping it through Identifier.
         */
        static String key(String resource, String before, String after) {
            return resource + '|' + before.toLowerCase(Locale.ROOT) + '|'
                    + after.toLowerCase(Locale.ROOT);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps both the array of a single file and the total merged across all files.
     */
    private static final int MAX_ENTRIES = 65_536;
    /** Bound on models fetched to classify one blockstate. */
    private static final int MAX_MODELS = 64;
    /**
     * Replaced as a whole and never mutated, so a reader holding the old map still sees a complete
     * set.
     */
    private static volatile Map<String, Entry> entries = Map.of();
    private static volatile int declaringFiles;

    private ResourceEquivalences() {}

    public static void reload(ResourceManager resources) {
        Map<String, Entry> replacement = new LinkedHashMap<>();
        int files = 0;
        // Sorting by identifier fixes the file order, so which file's entry wins a duplicate key,
        // and the source it reports, stays the same across reloads.
        for (Map.Entry<Identifier, Resource> file : new TreeMap<>(resources.listResources(
                "resource_equivalences", path -> path.getNamespace().equals("b7_loot")
                        && path.getPath().endsWith(".json"))).entrySet()) {
            try (BufferedReader reader = file.getValue().openAsReader()) {
                // Any malformed JSON or rule violation throws here and is caught below; the file
                // is not counted.
                Map<String, Entry> parsed = parse(JsonParser.parseReader(reader), file.getKey().toString());
                for (Entry entry : parsed.values()) {
                    // The earliest file keeps the key; a later duplicate of the same kind is
                    // dropped silently, while a different kind for the same triple throws.
                    Entry existing = replacement.putIfAbsent(entry.key(), entry);
                    if (existing != null && existing.kind() != entry.kind()) {
                        throw new IllegalArgumentException("Conflicting class for " + entry.resource()
                                + " between " + existing.source() + " and " + entry.source());
                    }
                }
                // Checked after merging, because each file alone may hold up to MAX_ENTRIES.
                if (replacement.size() > MAX_ENTRIES) throw new IllegalArgumentException("Equivalence limit exceeded");
                files++;
            } catch (RuntimeException | IOException exception) {
                LOGGER.warn("Ignored invalid resource equivalence file {}", file.getKey(), exception);
            }
        }
        // Assigned only after every file is read, so lookups made during a reload still see the
        // previous set.
        entries = Map.copyOf(replacement);
        declaringFiles = files;
        // Reported once per (re)load, never per entry or per lookup.
        if (!replacement.isEmpty()) {
            LOGGER.info("DTC Immersive Loot: {} audited resource equivalences declared by {} pack file(s)",
                    replacement.size(), files);
        }
    }

    static void clear() {
        entries = Map.of();
        declaringFiles = 0;
    }

    /** Installs a parsed set without a resource reload, diagnostics included. */
    static void install(Map<String, Entry> parsed) {
        entries = Map.copyOf(parsed);
        // A non-empty installed set is reported as coming from one file.
        declaringFiles = parsed.isEmpty() ? 0 : 1;
    }

    public static int declaredCount() { return entries.size(); }
    public static int declaringFileCount() { return declaringFiles; }

    static Map<String, Entry> parse(JsonElement root, String source) {
        JsonObject object = root.getAsJsonObject();
        // The schema must be present and numerically 1; a non-numeric value throws from getAsInt.
        if (object.get("schema") == null || object.get("schema").getAsInt() != 1)
            throw new IllegalArgumentException("Unsupported resource equivalence schema");
        JsonArray array = object.getAsJsonArray("entries");
        if (array == null || array.isEmpty()) throw new IllegalArgumentException("No entries");
        if (array.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many entries");
        LinkedHashMap<String, Entry> parsed = new LinkedHashMap<>();
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            // Identifier paths cannot contain a colon, so the prefix checks below on ":textures/"
            // and ":blockstates/" match only paths that start with those folders.
            String resource = Identifier.parse(item.get("resource").getAsString()).toString();
            String original = digest(item, "original_sha256");
            String accepted = digest(item, "accepted_sha256");
            // A declaration whose two digests are equal would accept no change, so it is rejected.
            if (original.equals(accepted)) throw new IllegalArgumentException("Equivalence without change for " + resource);
            // valueOf is case-sensitive and throws for any name other than the two Kind constants.
            Kind kind = Kind.valueOf(item.get("class").getAsString());
            // Syntactically bound what an entry may even claim, independently of what the bytes prove.
            if (kind == Kind.TEXTURE_ONLY && !resource.contains(":textures/"))
                throw new IllegalArgumentException("TEXTURE_ONLY outside textures/: " + resource);
            if (kind == Kind.BLOCKSTATE_TEXTURE_SWAP && !resource.contains(":blockstates/"))
                throw new IllegalArgumentException("BLOCKSTATE_TEXTURE_SWAP outside blockstates/: " + resource);
            Entry entry = new Entry(resource, original, accepted, kind, source);
            // Duplicates inside one file follow the same rule as across files: the same kind is
            // ignored, a different kind throws.
            Entry existing = parsed.putIfAbsent(entry.key(), entry);
            if (existing != null && existing.kind() != kind)
                throw new IllegalArgumentException("Conflicting class for " + resource);
        }
        return parsed;
    }

    private static String digest(JsonObject item, String field) {
        String value = item.get(field).getAsString();
        // Exactly 64 hex digits in either case; lowercasing makes the value comparable with the
        // lowercase output of sha256.
        if (!value.matches("[0-9a-fA-F]{64}")) throw new IllegalArgumentException("Invalid " + field);
        return value.toLowerCase(Locale.ROOT);
    }

    public static Optional<Entry> accepted(String resource, String original, String accepted) {
        // Null arguments give an empty result rather than a key containing "null".
        if (resource == null || original == null || accepted == null) return Optional.empty();
        return Optional.ofNullable(entries.get(Entry.key(resource, original, accepted)));
    }

    /**
     * Re-proves an accepted divergence. The active bytes must be the accepted bytes, some installed
     * original must be the original bytes, and the declared class must hold between them; for
     * blockstates the referenced models are re-read and judged.
     */
    public static boolean verify(Entry entry, ResourceManager resources) {
        try {
            Identifier id = Identifier.parse(entry.resource());
            Optional<Resource> active = resources.getResource(id);
            if (active.isEmpty()) return false;
            byte[] acceptedBytes = read(active.get());
            // Hashing the bytes actually served rules out a declaration whose accepted digest
            // belongs to a file that is no longer active.
            if (!sha256(acceptedBytes).equals(entry.acceptedSha256())) {
                LOGGER.warn("Equivalence for {} does not match the active file", entry.resource());
                return false;
            }
            // The whole resource stack is searched, so masked originals are found too.
            byte[] originalBytes = null;
            // The first resource in the stack whose digest matches is used; the rest are not read.
            for (Resource candidate : resources.getResourceStack(id)) {
                byte[] bytes = read(candidate);
                if (sha256(bytes).equals(entry.originalSha256())) { originalBytes = bytes; break; }
            }
            if (originalBytes == null) {
                LOGGER.warn("Equivalence for {} names an original that is not installed", entry.resource());
                return false;
            }
            // Exhaustive over Kind; each branch takes the original bytes found above and the
            // active bytes.
            return switch (entry.kind()) {
                case TEXTURE_ONLY -> textureOnly(originalBytes, acceptedBytes);
                case BLOCKSTATE_TEXTURE_SWAP -> blockstateTextureSwap(parseJson(originalBytes),
                        parseJson(acceptedBytes), model -> loadJson(resources, model));
            };
        } catch (RuntimeException | IOException exception) {
            // Any missing field, bad identifier or read failure counts as unproven rather than
            // propagating.
            LOGGER.warn("Equivalence verification failed for {}", entry.resource(), exception);
            return false;
        }
    }

    /** A texture may freely change its hue but never its alpha shape. */
    static boolean textureOnly(byte[] originalBytes, byte[] acceptedBytes) throws IOException {
        // ImageIO.read returns null for bytes it cannot decode, which the next check treats as
        // unproven.
        BufferedImage before = ImageIO.read(new ByteArrayInputStream(originalBytes));
        BufferedImage after = ImageIO.read(new ByteArrayInputStream(acceptedBytes));
        if (before == null || after == null) return false;
        if (before.getWidth() != after.getWidth() || before.getHeight() != after.getHeight()) return false;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                // Shifting the ARGB value right by 24 keeps only alpha: 0x80FF0000 and 0x8000FF00
                // both give 0x80 and pass, even though their colours differ.
                if ((before.getRGB(x, y) >>> 24) != (after.getRGB(x, y) >>> 24)) return false;
            }
        }
        return true;
    }

    /**
     * A blockstate swap is equivalent only if every active variant carries the original
     * rotation and uvlock and its model is either identical or a texture-only derivative —
     * one flat parent declaring only textures. A single unproven pair rejects the whole change.
     */
    static boolean blockstateTextureSwap(JsonObject original, JsonObject active,
                                         Function<Identifier, Optional<JsonObject>> models) {
        // Malformed input may throw inside verification; a throw reads as "not proven".
        try {
            return blockstateTextureSwapUnchecked(original, active, models);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean blockstateTextureSwapUnchecked(JsonObject original, JsonObject active,
                                         Function<Identifier, Optional<JsonObject>> models) {
        // Multipart blockstates are never judged, so they always fail.
        if (original.has("multipart") || active.has("multipart")) return false;
        JsonObject originalVariants = original.getAsJsonObject("variants");
        JsonObject activeVariants = active.getAsJsonObject("variants");
        // The two blockstates must define the same variant keys; order is ignored because keySet
        // equality is set equality.
        if (originalVariants == null || activeVariants == null
                || !originalVariants.keySet().equals(activeVariants.keySet())) return false;
        // fetched counts distinct model loads across the whole blockstate, and the cache keeps the
        // same model from being fetched or counted twice.
        int fetched = 0;
        HashMap<Identifier, Optional<JsonObject>> cache = new HashMap<>();
        for (String key : originalVariants.keySet()) {
            List<JsonObject> before = entriesOf(originalVariants.get(key));
            List<JsonObject> after = entriesOf(activeVariants.get(key));
            if (before.isEmpty() || after.isEmpty()) return false;
            // Every active entry needs its own proof; for example, original {model:
            // minecraft:block/bush} and active {model: pack:block/bush_blue}, whose model file
            // holds only parent minecraft:block/bush plus textures, is proven.
            for (JsonObject candidate : after) {
                boolean proven = false;
                for (JsonObject previous : before) {
                    if (!sameRotation(previous, candidate)) continue;
                    Identifier previousModel = Identifier.parse(previous.get("model").getAsString());
                    Identifier candidateModel = Identifier.parse(candidate.get("model").getAsString());
                    if (previousModel.equals(candidateModel)) { proven = true; break; }
                    Optional<JsonObject> model = cache.get(candidateModel);
                    if (model == null) {
                        // The sixty-fifth distinct model request ends the check as unproven
                        // instead of loading more.
                        if (++fetched > MAX_MODELS) return false;
                        model = models.apply(candidateModel);
                        // Covers a supplied function that returns null; it is cached as absent,
                        // and an absent model never proves a pair.
                        if (model == null) model = Optional.empty();
                        cache.put(candidateModel, model);
                    }
                    // One cached active model is tested against each original model that matches
                    // its rotation, until one accepts it as parent.
                    if (model.map(parent -> textureOnlyChild(parent, previousModel)).orElse(false)) {
                        proven = true;
                        break;
                    }
                }
                if (!proven) return false;
            }
        }
        return true;
    }

    /** Normalizes the single-variant and weighted-list shapes into their individual entries. */
    private static List<JsonObject> entriesOf(JsonElement variant) {
        List<JsonObject> entries = new ArrayList<>();
        if (variant.isJsonArray()) {
            for (JsonElement element : variant.getAsJsonArray()) entries.add(element.getAsJsonObject());
        } else entries.add(variant.getAsJsonObject());
        // If any entry lacks a model the whole variant becomes empty, which the caller rejects.
        return entries.stream().allMatch(entry -> entry.has("model")) ? entries : List.of();
    }

    private static boolean sameRotation(JsonObject before, JsonObject after) {
        return rotation(before, "x") == rotation(after, "x")
                && rotation(before, "y") == rotation(after, "y")
                && uvlock(before) == uvlock(after);
    }

    private static int rotation(JsonObject variant, String axis) {
        // floorMod keeps rotations comparable: -90 becomes 270 and 450 becomes 90, and a missing
        // axis counts as 0.
        return variant.has(axis) ? Math.floorMod(variant.get(axis).getAsInt(), 360) : 0;
    }

    private static boolean uvlock(JsonObject variant) {
        // A missing uvlock counts as false, matching an explicit false.
        return variant.has("uvlock") && variant.get("uvlock").getAsBoolean();
    }

    static boolean textureOnlyChild(JsonObject child, Identifier expectedParent) {
        try {
            // Any key other than parent and textures, such as elements or display, could change
            // geometry and fails the check.
            for (String field : child.keySet()) {
                if (!field.equals("parent") && !field.equals("textures")) return false;
            }
            if (!child.has("parent") || !child.has("textures")) return false;
            if (!Identifier.parse(child.get("parent").getAsString()).equals(expectedParent)) return false;
            JsonObject textures = child.getAsJsonObject("textures");
            if (textures == null) return false;
            for (Map.Entry<String, JsonElement> texture : textures.entrySet()) {
                if (!texture.getValue().isJsonPrimitive()) return false;
                String value = texture.getValue().getAsString();
                // Texture values starting with # refer to other texture variables; any other value
                // must parse as an identifier, and Identifier.parse throws otherwise, which the
                // catch turns into false.
                if (!value.startsWith("#")) Identifier.parse(value);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static Optional<JsonObject> loadJson(ResourceManager resources, Identifier id) {
        // A model identifier maps to its JSON file in the same namespace: minecraft:block/bush
        // becomes minecraft:models/block/bush.json.
        return resources.getResource(Identifier.fromNamespaceAndPath(id.getNamespace(),
                "models/" + id.getPath() + ".json")).map(resource -> {
            // Returning null inside Optional.map yields an empty Optional, so an unreadable model
            // counts as absent.
            try { return parseJson(read(resource)); }
            catch (RuntimeException | IOException ignored) { return null; }
        });
    }

    private static JsonObject parseJson(byte[] bytes) {
        // Decoded as UTF-8; JSON that is not an object throws from getAsJsonObject.
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] read(Resource resource) throws IOException {
        try (InputStream stream = resource.open()) { return stream.readAllBytes(); }
    }

    static String sha256(byte[] bytes) {
        // Produces 64 lowercase hex characters, the same form digest stores, so plain string
        // equality works.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }
}
