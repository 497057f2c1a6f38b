// Stand-in for the host's ModelDebugName, written from the project's calls.
package net.minecraft.client.resources.model;

/** How a model is named in warnings about it. */
@FunctionalInterface
public interface ModelDebugName {
    String debugName();
}
