/*
 * Wraps Forge's loadLootTable so the json goes through LootTableConditions1201.filter before the
 * original method parses it, while the Gson, name and custom flag reach the original unchanged.
 */
package com.ixnovik.immersiveloot.mixin;

import com.ixnovik.immersiveloot.f201.LootTableConditions1201;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies {@link LootTableConditions1201#filter} to the json handed to
 * {@link ForgeHooks#loadLootTable} before the table is parsed.
 */
@Mixin(value = ForgeHooks.class, remap = false)
abstract class LootTableConditionsMixin {

    @WrapMethod(method = "loadLootTable", remap = false)
    private static LootTable b7loot$conditions(Gson gson, ResourceLocation name, JsonElement json,
            boolean custom, Operation<LootTable> original) {
        // filter returns the json untouched for tables outside the b7_loot namespace and for
        // tables with no forge:conditions key, so those tables load exactly as before.
        return original.call(gson, name, LootTableConditions1201.filter(name, json), custom);
    }
}
