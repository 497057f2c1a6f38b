// Stand-in for the host's LootPoolEntry, written from the project's calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** One choice a pool may pick: its weight for the roll's luck, and the stacks it makes when picked. */
public interface LootPoolEntry {
    int getWeight(float luck);

    void createItemStack(Consumer<ItemStack> output, LootContext context);
}
