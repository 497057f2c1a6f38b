// Stand-in for the host's TagValueInput, written from the project's calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Reading saved data from a compound tag. */
public final class TagValueInput {
    private TagValueInput() {
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        // Ignores reporter and registries, which the game's reads use.
        return new ValueInput(tag);
    }
}
