// Stand-in for the host's LootPoolEntries, written from the project's calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** The game's own loot entry types. */
public final class LootPoolEntries {
    private LootPoolEntries() {
    }

    /** Registers the game's entry types into {@code registry} and gives it back. */
    public static Registry<MapCodec<? extends LootPoolEntryContainer>> bootstrap(Registry<MapCodec<? extends LootPoolEntryContainer>> registry) {
        // Only "item" and "empty" are registered in this stub, while the game also registers its
        // other entry types, such as "tag", "loot_table", "alternatives", "sequence" and "group".
        registry.register(Identifier.withDefaultNamespace("item"), LootItem.CODEC);
        registry.register(Identifier.withDefaultNamespace("empty"), EmptyLootItem.CODEC);
        return registry;
    }
}
