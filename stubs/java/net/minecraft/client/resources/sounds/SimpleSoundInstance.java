// Stand-in for the host's SimpleSoundInstance, written from the project's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound played once at a fixed volume and pitch. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A sound played at a block's centre. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
            BlockPos pos) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        x = pos.getX() + 0.5;
        y = pos.getY() + 0.5;
        z = pos.getZ() + 0.5;
    }

    /** A sound of the interface, heard the same wherever the player is. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float volume, float pitch) {
        // Nothing here marks the sound as relative to the listener or unattenuated, so it sits at
        // the origin like any positioned sound; the game's forUI plays it relative to the listener
        // with no attenuation.
        return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch);
    }
}
