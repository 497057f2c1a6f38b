// Stand-in for the host's TickableSoundInstance, written from the project's calls.
package net.minecraft.client.resources.sounds;

/** A sound that updates itself every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
