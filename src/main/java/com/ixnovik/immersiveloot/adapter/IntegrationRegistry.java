/*
 * Keeps an immutable map from provider namespace to adapter, and every query looks up a block's
 * namespace in it, falling back to false or to the clicked position when no adapter is installed.
 * initialize builds the map from the providers that are loaded. register adds to it by copying the
 * map, changing the copy and swapping it in, and the volatile field lets readers see a complete
 * snapshot without a lock. initialize replaces the whole map, so adapters registered before it are
 * lost and register must be called after it. anchor first asks the provider adapter, then lets
 * FurnitureAssembly move the result to an assembly anchor when the getter is a full Level.
 */
package com.ixnovik.immersiveloot.adapter;

import com.ixnovik.immersiveloot.FurnitureAssembly;
import com.ixnovik.immersiveloot.adapter.doomsday.DoomsdayAdapter;
import com.ixnovik.immersiveloot.adapter.zcraft.ZcraftAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Installs only adapters whose namespace is present.
 * Queries are map lookups keyed by namespace.
 */
public final class IntegrationRegistry {
    /**
     * Empty until initialize runs, so every query before that answers false or returns the clicked
     * position.
     */
    private static volatile Map<String, ContentAdapter> adapters = Map.of();

    private IntegrationRegistry() {
    }

    public static void initialize() {
        HashMap<String, ContentAdapter> installed = new HashMap<>();
        if (ModList.get().isLoaded("doomsday_decoration")) {
            installed.put("doomsday_decoration", new DoomsdayAdapter());
        }
        // Both decoration namespaces share DoomsdayAdapter; passing the namespace makes its
        // native-inventory check match "b7_decor:acrate" instead of the default id.
        if (ModList.get().isLoaded("b7_decor")) {
            installed.put("b7_decor", new DoomsdayAdapter("b7_decor"));
        }
        if (ModList.get().isLoaded("zcraft_decorations")) {
            installed.put("zcraft_decorations", new ZcraftAdapter());
        }
        adapters = Map.copyOf(installed);
    }

    /**
     * Synchronized so two concurrent registrations cannot both copy the old map and drop each
     * other's entry; a second adapter with the same modId replaces the first.
     */
    public static synchronized void register(ContentAdapter adapter) {
        if (!ModList.get().isLoaded(adapter.modId())) {
            return;
        }
        HashMap<String, ContentAdapter> next = new HashMap<>(adapters);
        next.put(adapter.modId(), adapter);
        adapters = Map.copyOf(next);
    }

    public static boolean active(String modId) {
        return adapters.containsKey(modId);
    }

    public static boolean savedInventory(Identifier id) {
        ContentAdapter adapter = adapters.get(id.getNamespace());
        // For a known namespace this and nativeInventory are opposites, but both are false for an
        // unknown namespace, so one cannot be derived by negating the other.
        return adapter != null && !adapter.usesNativeInventory(id);
    }

    public static boolean nativeInventory(Identifier id) {
        ContentAdapter adapter = adapters.get(id.getNamespace());
        return adapter != null && adapter.usesNativeInventory(id);
    }

    public static boolean ownMechanism(Identifier id) {
        ContentAdapter adapter = adapters.get(id.getNamespace());
        return adapter != null && adapter.ownMechanism(id);
    }

    public static Set<String> activeMods() {
        // The key set belongs to the current snapshot, so a later register does not change a set
        // already returned.
        return adapters.keySet();
    }

    public static BlockPos anchor(BlockGetter level, BlockPos clicked) {
        BlockPos provider = providerAnchor(level, clicked);
        if (level instanceof Level world) {
            return FurnitureAssembly.resolve(world, provider)
                    .map(FurnitureAssembly.Match::anchor)
                    .orElse(provider);
        }
        return provider;
    }

    public static BlockPos providerAnchor(BlockGetter level, BlockPos clicked) {
        // The namespace comes from the block actually at the clicked position, not from a
        // caller-supplied id.
        String namespace = BuiltInRegistries.BLOCK.getKey(level.getBlockState(clicked).getBlock()).getNamespace();
        ContentAdapter adapter = adapters.get(namespace);
        return adapter == null ? clicked : adapter.anchor(level, clicked);
    }
}
