// Stand-in for the host's PlayLevelSoundEvent, written from the project's calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when a level plays a sound; cancelled, the sound is not played. */
public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Holder<SoundEvent> sound;

    protected PlayLevelSoundEvent(Holder<SoundEvent> sound) {
        this.sound = sound;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    /** A sound played at a position of the level. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Vec3 position, Holder<SoundEvent> sound) {
            super(sound);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
