// Stand-in for the host's EntityProcessor, written from the project's calls.
package net.minecraft.world.entity;

/** Changes or replaces an entity read from saved data before it is used. */
@FunctionalInterface
public interface EntityProcessor {
    EntityProcessor NOP = entity -> entity;

    Entity process(Entity entity);
}
