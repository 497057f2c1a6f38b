// Stand-in for the host's ModelBaker, written from the project's calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** What baking models draws on: the loaded model files. */
@FunctionalInterface
public interface ModelBaker {
    /**
     * The model file {@code <ns>:models/<path>.json} with its parents; the missing model where it cannot be read.
     */
    ResolvedModel getModel(Identifier id);
}
