// Stand-in for the host's ResolvableModel, written from the project's calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** A model that names the model files it needs before it is baked. */
public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    /** Takes the models a model depends on; they are loaded before baking. */
    @FunctionalInterface
    interface Resolver {
        void markDependency(Identifier model);
    }
}
