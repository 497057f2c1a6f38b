// Stand-in for the host's MobEffectInstance, written from the project's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity, with the ticks it has left and its strength. */
public final class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    /**
     * ambient, visible and showIcon are dropped here; the host keeps them.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    /** Counts down one tick; false once it has run out. */
    public boolean tick() {
        // A duration of -1 ends at once here; the host treats it as infinite.
        return --duration > 0;
    }
}
