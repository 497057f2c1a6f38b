/*
 * Decides which furniture profiles may run on this server: verify checks every profile from
 * ProfileRegistry and publishes the ids that pass, and supports answers from that set. A profile
 * passes when its block's namespace mod is loaded, its block and every assembly part are
 * registered, and each part with a static model meets the IntegrationRegistry conditions. Every
 * listed resource must also hash to its recorded SHA-256 fingerprint. Digests are cached across
 * profiles within one verify call, so a shared resource is read once.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Server-authoritative Addon capability; loaded presence alone is not enough. */
public final class ServerCompatibility {
    /**
     * Replaced as a whole by verify; until then supports returns false for every id.
     */
    private static volatile Set<String> allowed = Set.of();
    private ServerCompatibility() {}

    public static boolean supports(String id) { return allowed.contains(id); }

    public static void verify() {
        var ok = new HashSet<String>();
        var fingerprints = new HashMap<String, String>();
        for (var profile : ProfileRegistry.all()) try {
            var block = net.minecraft.resources.Identifier.parse(profile.blockId());
            // A profile whose namespace mod is not loaded is skipped without a warning, yet still
            // counts in the total that is logged.
            if (!net.neoforged.fml.ModList.get().isLoaded(block.getNamespace())) continue;
            if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(block)) throw new IllegalStateException("Registry ID absent");
            for (var part : profile.assembly().parts()) {
                var id = net.minecraft.resources.Identifier.parse(part.blockId());
                if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalStateException("Assembly partner registry ID absent: " + id);
                // A part with a blank staticModel skips this check; otherwise ownMechanism must be
                // true and nativeInventory false.
                if (!part.staticModel().isBlank() && (!com.ixnovik.immersiveloot.adapter.IntegrationRegistry.ownMechanism(id)
                        || com.ixnovik.immersiveloot.adapter.IntegrationRegistry.nativeInventory(id)))
                    throw new IllegalStateException("Assembly must not replace another provider mechanism/inventory: " + id);
            }
            if (profile.originalResources().isEmpty()) throw new IllegalStateException("No audited geometry fingerprint");
            // Reads the file under assets/<namespace>/<path> from the owning mod. Returns null
            // instead of throwing for minecraft models, blockstates and textures, and
            // verifyResources skips those.
            verifyResources(profile.originalResources(), fingerprints, resource -> {
                var mod = net.neoforged.fml.ModList.get().getModFileById(resource.getNamespace());
                if (mod == null) { if (clientOnlyVanillaAsset(resource)) return null; throw new IllegalStateException("Missing resource owner " + resource.getNamespace()); }
                var path = "assets/" + resource.getNamespace() + "/" + resource.getPath();
                if (!mod.getFile().getContents().containsFile(path)) {
                    if (clientOnlyVanillaAsset(resource)) return null;
                    throw new IllegalStateException("Missing resource " + resource); }
                return mod.getFile().getContents().readFile(path);
            });
            ok.add(profile.id());
        } catch (Exception error) {
            LogUtils.getLogger()
                    .warn("DTC Immersive Loot disabled {}: {}. Stored contents retained.", profile.blockId(), error.getMessage());
        }
        allowed = Set.copyOf(ok);
        LogUtils.getLogger().info("DTC Immersive Loot: {}/{} audited furniture profiles compatible",
                allowed.size(), ProfileRegistry.all().size());
    }

    private static boolean clientOnlyVanillaAsset(net.minecraft.resources.Identifier resource) {
        var path = resource.getPath();
        return resource.getNamespace().equals("minecraft")
                && (path.startsWith("models/") || path.startsWith("blockstates/") || path.startsWith("textures/"));
    }

    @FunctionalInterface interface ResourceReader { byte[] read(net.minecraft.resources.Identifier resource) throws Exception; }

    /**
     * Each fingerprint must be exactly 64 hex digits; the computed digest is lowercase hex, and
     * the comparison ignores case. A null read throws unless the resource is exempt; exempt ones
     * are not cached and are re-read for every profile that lists them.
     */
    static void verifyResources(java.util.Map<String, String> expected, java.util.Map<String, String> computed, ResourceReader reader) throws Exception {
        for (var entry : expected.entrySet()) {
            var resource = net.minecraft.resources.Identifier.parse(entry.getKey());
            if (entry.getValue() == null || !entry.getValue().matches("[0-9a-fA-F]{64}"))
                throw new IllegalStateException("Invalid resource fingerprint " + resource);
            var hash = computed.get(entry.getKey());
            if (hash == null) {
                var bytes = reader.read(resource);
                if (bytes == null) { if (clientOnlyVanillaAsset(resource)) continue; throw new IllegalStateException("Missing resource " + resource); }
                hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
                computed.put(entry.getKey(), hash);
            }
            if (!hash.equalsIgnoreCase(entry.getValue())) throw new IllegalStateException("Changed resource " + resource);
        }
    }
}
