// Stand-in for the host's DataComponentMap, written from the project's calls.
package net.minecraft.core.component;

/** A set of components. */
@FunctionalInterface
public interface DataComponentMap {
    boolean has(DataComponentType<?> type);
}
