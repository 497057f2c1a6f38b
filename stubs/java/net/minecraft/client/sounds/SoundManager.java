// Stand-in for the host's SoundManager, written from the project's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Keeps the playing sounds and ticks the tickable ones; no audio is produced. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Starts a sound unless it may not play, or would start silent without being allowed to. */
    public void play(SoundInstance sound) {
        if (!sound.canPlaySound() || sound.getVolume() <= 0 && !sound.canStartSilent()) return;
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Whether the sound plays: from its start until it stops or is stopped. */
    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }

    public List<SoundInstance> getPlaying() {
        return List.copyOf(playing);
    }
}
