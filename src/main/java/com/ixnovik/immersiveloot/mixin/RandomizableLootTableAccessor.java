package com.ixnovik.immersiveloot.mixin;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the loot table id of a {@link RandomizableContainerBlockEntity}. */
@Mixin(RandomizableContainerBlockEntity.class)
public interface RandomizableLootTableAccessor {
    /**
     * Read-only getter for the field f_59605_. No setter is generated here.
     */
    @Accessor("f_59605_")
    Identifier b7loot$getLootTable();
}
