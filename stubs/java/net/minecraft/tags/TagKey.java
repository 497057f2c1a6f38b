// Stand-in for the host's TagKey, written from the project's calls.
package net.minecraft.tags;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Names a tag of one registry; its members are loaded from data/<ns>/tags/<registry>/<path>.json. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        // A new key each call, unlike Minecraft, which interns keys; compare with equals.
        return new TagKey<>(registry, location);
    }

    /** A tag of the registry written as its id. */
    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }
}
