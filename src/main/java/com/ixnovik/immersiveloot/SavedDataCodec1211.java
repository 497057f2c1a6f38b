/*
 * Turns a Codec into a SavedData.Factory so a level's data storage can create, load and save one
 * value per id. The constructor derives the storage file name and binds load into the factory. The
 * storage calls load when a file exists and save when writing, while computeIfAbsent and get look
 * the value up under that file name.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Codec-backed {@link SavedData} storage: the value is stored under the "data" key and
 * falls back to a fresh instance when missing or unreadable.
 */
public final class SavedDataCodec1211<T extends SavedData> {
    private static final Logger LOGGER = LogUtils.getLogger();

    public final ResourceLocation id;
    public final String file;
    private final Codec<T> codec;
    private final SavedData.Factory<T> factory;

    public SavedDataCodec1211(ResourceLocation id, Supplier<T> fresh, Codec<T> codec) {
        this.id = id;
        // The namespace and path are joined with '_' and slashes are flattened, so an id with
        // namespace "mod" and path "loot/chests" gives "mod_loot_chests".
        this.file = id.getNamespace() + "_" + id.getPath().replace('/', '_');
        this.codec = codec;
        this.factory = new SavedData.Factory<>(fresh, (tag, lookup) -> load(tag, lookup, fresh));
    }

    private T load(CompoundTag tag, HolderLookup.Provider lookup, Supplier<T> fresh) {
        // A tag without "data", such as one written after encoding failed, yields a fresh instance
        // instead of an error.
        if (!tag.contains("data")) return fresh.get();
        Tag blob = tag.get("data");
        // Ops built from the lookup let the codec resolve registry references while reading; save
        // builds them the same way for writing.
        var ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        // resultOrPartial logs the error but still returns any partial value; only when there is
        // none does orElseGet fall back to a fresh instance.
        return codec.parse(ops, blob)
                .resultOrPartial(e -> LOGGER.error("B7 Loot: saved data {} unreadable: {}", id, e))
                .orElseGet(fresh);
    }

    public CompoundTag save(T data, CompoundTag tag, HolderLookup.Provider lookup) {
        var ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        // On failure the error is logged and a partial result, if any, is stored; with none,
        // "data" stays absent and the next load starts fresh.
        codec.encodeStart(ops, data)
                .resultOrPartial(e -> LOGGER.error("B7 Loot: saved data {} not saved: {}", id, e))
                .ifPresent(d -> tag.put("data", d));
        return tag;
    }

    /** The level-scoped instance, creating a fresh one on first access. */
    public T computeIfAbsent(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory, file);
    }

    /** The level-scoped instance if it exists, else null. */
    public @Nullable T get(ServerLevel level) {
        return level.getDataStorage().get(factory, file);
    }
}
