// Stand-in for the host's SoundInstance, written from the project's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

/** A sound to play, with its current volume and pitch. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    float getVolume();

    default boolean canPlaySound() {
        return true;
    }

    default boolean canStartSilent() {
        return false;
    }
}
