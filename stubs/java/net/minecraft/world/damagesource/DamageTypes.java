// Stand-in for the host's DamageTypes, written from the project's calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the host's damage kinds that the project checks. */
public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_WALL = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type")), Identifier.withDefaultNamespace("in_wall"));

    private DamageTypes() {
    }
}
