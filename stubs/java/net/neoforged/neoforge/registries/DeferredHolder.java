// Stand-in for the host's DeferredHolder, written from the project's calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Names an entry before it is registered; resolves it from its registry once registration has run. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // An entry that is not registered yet throws IllegalStateException in this stub;
        // NeoForge's DeferredHolder throws NullPointerException for an unbound value.
        if (value == null) {
            Registry<R> registry = BuiltInRegistries.byKey(ResourceKey.<R>createRegistryKey(key.registry()));
            value = (T) registry.getOptional(key.location()).orElseThrow(
                    () -> new IllegalStateException("not registered yet: " + key.location()));
        }
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Identifier getId() {
        return key.location();
    }
}
