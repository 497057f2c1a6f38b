// Stand-in for the host's ContextIntProviders, written from the project's calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Whole-number providers for loot builders. */
public final class ContextIntProviders {
    private ContextIntProviders() {
    }

    /** Always {@code value}. */
    public static NumberProvider exactly(int value) {
        return ConstantValue.exactly(value);
    }
}
