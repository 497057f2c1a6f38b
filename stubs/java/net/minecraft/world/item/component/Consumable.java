// Stand-in for the host's Consumable, written from the project's calls.
package net.minecraft.world.item.component;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemUseAnimation;

/** An item used up over a time: how long, how it looks and sounds. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, Holder<SoundEvent> sound, boolean hasConsumeParticles) {
    public static Builder builder() {
        return new Builder();
    }

    /** Collects a consumable's settings. */
    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        /**
         * Stays null unless given, where the host's builder starts with the generic eating sound.
         */
        private Holder<SoundEvent> sound;
        private boolean hasConsumeParticles = true;

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder sound(Holder<SoundEvent> sound) {
            this.sound = sound;
            return this;
        }

        public Builder hasConsumeParticles(boolean particles) {
            this.hasConsumeParticles = particles;
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, sound, hasConsumeParticles);
        }
    }
}
