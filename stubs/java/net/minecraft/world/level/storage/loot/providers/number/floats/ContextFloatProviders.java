// Stand-in for the host's ContextFloatProviders, written from the project's calls.
package net.minecraft.world.level.storage.loot.providers.number.floats;

import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Number providers for loot builders. */
public final class ContextFloatProviders {
    private ContextFloatProviders() {
    }

    /** Always {@code value}. */
    public static NumberProvider exactly(float value) {
        return ConstantValue.exactly(value);
    }
}
