// Stand-in for the host's ValueOutput, written from the project's calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Where an object saves its values: one compound tag. */
public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }
}
