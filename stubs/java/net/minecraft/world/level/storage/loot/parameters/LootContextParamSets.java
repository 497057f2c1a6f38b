// Stand-in for the host's LootContextParamSets, written from the project's calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKeySet;

/** The key sets of the kinds of loot roll. */
public final class LootContextParamSets {
    /** A container's loot: its position is required, the entity opening it may be given. */
    public static final ContextKeySet CHEST = new ContextKeySet.Builder()
            .required(LootContextParams.ORIGIN)
            .optional(LootContextParams.THIS_ENTITY)
            .build();

    private LootContextParamSets() {
    }
}
