// Stand-in for the host's LootContextParams, written from the project's calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The keys of the values a loot roll may be given. */
public final class LootContextParams {
    /**
     * Only these two keys exist in this stub, while the game defines many more, such as the tool
     * and the damage source.
     */
    public static final ContextKey<Entity> THIS_ENTITY = new ContextKey<>(Identifier.withDefaultNamespace("this_entity"));
    public static final ContextKey<Vec3> ORIGIN = new ContextKey<>(Identifier.withDefaultNamespace("origin"));

    private LootContextParams() {
    }
}
