// Stand-in for the host's DamageType, written from the project's calls.
package net.minecraft.world.damagesource;

/** A kind of damage, known by its key in {@link DamageTypes}. */
public final class DamageType {
    private DamageType() {
    }
}
