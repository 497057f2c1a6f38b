package com.ixnovik.immersiveloot.client.mixin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Chooses the Sodium chunk-rebuild hooks to apply, by the presence of the
 * Sodium classes they target. The probe looks the class files up through the
 * plugin's class loader instead of relying on {@code @Pseudo} target filtering.
 *
 * {@code getMixins()} runs while the mixin list is resolved, so the choice is
 * made once at startup.
 */
public final class OptionalRenderersPlugin implements IMixinConfigPlugin {

    /**
     * Written only from getMixins and only ever set to true; volatile so threads that read it
     * later see the write.
     */
    private static volatile boolean sodiumHooksSelected;

    /**
     * True once every Sodium target class was found and the Sodium hooks were
     * selected.
     */
    public static boolean sodiumHooksSelected() {
        return sodiumHooksSelected;
    }

    /** mixin class -> the Sodium class it targets; all must be present. */
    private static final Map<String, String> SODIUM = Map.of(
            "SodiumMeshingMixin", "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask",
            "SodiumUploadMixin", "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager",
            "SodiumSectionMixin", "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection");

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // All filtering happens in getMixins, so every mixin listed there is applied
        // unconditionally.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // The Sodium hooks are client-only; a dedicated server selects none.
        if (MixinEnvironment.getCurrentEnvironment().getSide() != MixinEnvironment.Side.CLIENT) {
            return List.of();
        }
        // The probe looks up class files as resources instead of loading them, because a target
        // class loaded this early could no longer be transformed.
        ClassLoader loader = OptionalRenderersPlugin.class.getClassLoader();
        // Select the hooks only when every target class file is present.
        boolean sodiumPresent = SODIUM.values().stream()
                .allMatch(c -> loader.getResource(c.replace('.', '/') + ".class") != null);
        if (!sodiumPresent) return List.of();
        // Set only when the full hook list is returned, so the flag never reports a partial
        // selection.
        sodiumHooksSelected = true;
        // Map.of has no defined iteration order; sorting keeps the mixin order the same on every
        // start.
        return SODIUM.keySet().stream().sorted().toList();
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
