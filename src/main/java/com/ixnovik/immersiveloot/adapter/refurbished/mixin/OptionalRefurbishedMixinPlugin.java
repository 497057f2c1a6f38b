/*
 * Ties every mixin in its config to whether at least one of four storage block entity classes can
 * be found when the config loads. onLoad probes each class name through the Mixin bytecode
 * provider and records the result once. shouldApplyMixin then gives that same answer for every
 * target and mixin pair, and the remaining plugin hooks do nothing.
 */
package com.ixnovik.immersiveloot.adapter.refurbished.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies the mixins only when one of the supported storage provider classes
 * can be resolved in the current environment.
 */
public final class OptionalRefurbishedMixinPlugin implements IMixinConfigPlugin {
    private boolean providerPresent;

    @Override
    public void onLoad(String mixinPackage) {
        // Names are tried in order and the first one that resolves ends the search. Any linkage
        // error or exception from the lookup counts as the class being absent and does not fail
        // the load.
        for (String providerClass : List.of(
                "com.mrcrayfish.furniture.refurbished.blockentity.BasicLootBlockEntity",
                "de.morau.dtcfurniture.blockentity.StorageBlockEntity",
                "net.mcreator.doomsdaydecoration.block.entity.AcrateBlockEntity",
                "de.morau.dtcdecor.block.CrateBlockEntity"
        )) {
            try {
                MixinService.getService().getBytecodeProvider().getClassNode(providerClass);
                providerPresent = true;
                return;
            } catch (LinkageError | Exception ignored) {
                // Try the next class name, or conclude no provider is present.
            }
        }
        providerPresent = false;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Target and mixin names are ignored, so either all mixins are applied or none are.
        return providerPresent;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
                                   String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass,
                                    String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public String getRefMapperConfig() { return null; }
}
