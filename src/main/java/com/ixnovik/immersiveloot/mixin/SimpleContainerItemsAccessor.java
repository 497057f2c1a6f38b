/*
 * Exposes the backing item list of a SimpleContainer through a generated getter, giving direct
 * access to the list object the container holds.
 */
package com.ixnovik.immersiveloot.mixin;

import net.minecraft.core.NonNullList;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the item list of a {@link SimpleContainer}. */
@Mixin(SimpleContainer.class)
public interface SimpleContainerItemsAccessor {
    @Accessor("f_19147_")
    NonNullList<ItemStack> b7loot$getItems();
}
