// Stand-in for the host's BakedStandaloneModels, written from the project's calls.
package net.neoforged.neoforge.client.model.standalone;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The baked standalone models, by their keys. */
public final class BakedStandaloneModels {
    private final Map<StandaloneModelKey<?>, Object> models;

    public BakedStandaloneModels(Map<StandaloneModelKey<?>, ?> models) {
        this.models = Map.copyOf(models);
    }

    /** The model baked under the key, or null when none was (it was not registered or failed to bake). */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(StandaloneModelKey<T> key) {
        return (T) models.get(key);
    }

    public int size() {
        return models.size();
    }
}
