// Stand-in for the host's LootItemConditions, written from the project's calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** The game's own condition types. */
public final class LootItemConditions {
    private LootItemConditions() {
    }

    /** Registers the game's condition types into {@code registry} and gives it back. */
    public static Registry<MapCodec<? extends LootItemCondition>> bootstrap(Registry<MapCodec<? extends LootItemCondition>> registry) {
        // Only these two condition types are registered; the game's bootstrap also registers
        // inverted, any_of and many more.
        registry.register(Identifier.withDefaultNamespace("random_chance"), LootItemRandomChanceCondition.CODEC);
        registry.register(Identifier.withDefaultNamespace("all_of"), AllOfCondition.CODEC);
        return registry;
    }
}
