// Stand-in for the host's UnbakedStandaloneModel, written from the project's calls.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.ResolvableModel;

/** A model a mod registers outside the block states, baked with the others into a {@code T}. */
public interface UnbakedStandaloneModel<T> extends ResolvableModel {
    T bake(ModelBaker baker, ModelDebugName name);
}
