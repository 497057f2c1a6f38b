// Stand-in for the host's LootItemFunctions, written from the project's calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** The game's own function types. */
public final class LootItemFunctions {
    private LootItemFunctions() {
    }

    /** Registers the game's function types into {@code registry} and gives it back. */
    public static Registry<MapCodec<? extends LootItemFunction>> bootstrap(Registry<MapCodec<? extends LootItemFunction>> registry) {
        // Only "set_count" and "sequence" are registered in this stub, while the game registers
        // many more function types.
        registry.register(Identifier.withDefaultNamespace("set_count"), SetItemCountFunction.CODEC);
        registry.register(Identifier.withDefaultNamespace("sequence"), SequenceFunction.CODEC);
        return registry;
    }
}
