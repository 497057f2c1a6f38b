// Stand-in for the host's SimpleUnbakedStandaloneModel, written from the project's calls.
package net.neoforged.neoforge.client.model.standalone;

import java.util.function.Function;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.resources.Identifier;

/** A standalone model that bakes one model file. */
public final class SimpleUnbakedStandaloneModel<T> implements UnbakedStandaloneModel<T> {
    private final Identifier model;
    private final Function<ModelBaker, T> baking;

    private SimpleUnbakedStandaloneModel(Identifier model, Function<ModelBaker, T> baking) {
        this.model = model;
        this.baking = baking;
    }

    /** The model file baked into a {@link SimpleModelWrapper}, placed by the state. */
    public static SimpleUnbakedStandaloneModel<SimpleModelWrapper> simpleModelWrapper(Identifier model, ModelState state) {
        return new SimpleUnbakedStandaloneModel<>(model, baker -> SimpleModelWrapper.bake(baker, model, state));
    }

    @Override
    public void resolveDependencies(Resolver resolver) {
        resolver.markDependency(model);
    }

    @Override
    public T bake(ModelBaker baker, ModelDebugName name) {
        return baking.apply(baker);
    }
}
