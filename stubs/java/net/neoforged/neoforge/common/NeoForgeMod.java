// Stand-in for the host's NeoForgeMod, written from the project's calls.
package net.neoforged.neoforge.common;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** NeoForge's own entries. */
public final class NeoForgeMod {
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = DeferredHolder.create(
            ResourceKey.create(NeoForgeRegistries.Keys.FLUID_TYPES, Identifier.withDefaultNamespace("water")));

    static {
        // Registers a FluidType built with no properties when this class loads, unlike NeoForge,
        // whose water type is given water's own properties.
        NeoForgeRegistries.FLUID_TYPES.register(Identifier.withDefaultNamespace("water"), new FluidType());
    }

    private NeoForgeMod() {
    }
}
