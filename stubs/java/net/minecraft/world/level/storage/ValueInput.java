// Stand-in for the host's ValueInput, written from the project's calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** What an object loads its values from: one compound tag. */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }
}
