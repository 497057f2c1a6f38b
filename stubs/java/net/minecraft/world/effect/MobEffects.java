// Stand-in for the host's MobEffects, written from the project's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The host's own status effects that the project gives. */
public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> NAUSEA = register("nausea");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        return new Holder.Reference<>(BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(name), new MobEffect()));
    }
}
