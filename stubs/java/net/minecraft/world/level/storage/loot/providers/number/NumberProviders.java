// Stand-in for the host's NumberProviders, written from the project's calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** The game's own number provider types. */
public final class NumberProviders {
    private NumberProviders() {
    }

    /** Registers the game's number provider types into {@code registry} and gives it back. */
    public static Registry<MapCodec<? extends NumberProvider>> bootstrap(Registry<MapCodec<? extends NumberProvider>> registry) {
        // Only these two number provider types are registered; the game also registers binomial,
        // score and others.
        registry.register(Identifier.withDefaultNamespace("constant"), ConstantValue.CODEC);
        registry.register(Identifier.withDefaultNamespace("uniform"), UniformGenerator.CODEC);
        return registry;
    }
}
