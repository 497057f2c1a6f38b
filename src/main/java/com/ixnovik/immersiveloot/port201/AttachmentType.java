/*
 * Describes one kind of per-holder state: how its default value is created, how it is turned into
 * an NBT Tag and back, and whether and to whom it is sent to clients. A Builder collects the
 * options and build() creates the type. AttachmentRegister then calls bind to give it an id and
 * enter it in the shared BY_ID map, after which byId and all can find it. write and read try the
 * options in a fixed order (custom serializer, then INBTSerializable data, then codec) and return
 * null when none applies or the chosen one fails.
 */
package com.ixnovik.immersiveloot.port201;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.INBTSerializable;

import org.slf4j.Logger;

/**
 * Stand-in for NeoForge's data attachment type: a piece of state attached to a holder, with
 * optional NBT persistence, optional copy-on-death and optional server-to-client sync.
 */
public final class AttachmentType<T> implements Supplier<AttachmentType<T>> {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Registered attachment types by id. */
    private static final Map<ResourceLocation, AttachmentType<?>> BY_ID = new ConcurrentHashMap<>();

    /** Default sync predicate: every player receives the data. */
    static final BiPredicate<Object, ServerPlayer> SEND_TO_ALL = (holder, player) -> true;

    /**
     * Null until bind runs, so before registration byId cannot find the type and toString prints
     * AttachmentType[null].
     */
    private ResourceLocation id;

    /**
     * These final fields are copied once from the Builder, so the Builder's defaults (serialize
     * every value, send to all players) apply wherever an option was never set.
     */
    final Function<Object, T> defaultValue;
    final Codec<T> codec;
    final Predicate<? super T> shouldSerialize;
    final boolean nbtSerializable;
    final boolean copyOnDeath;
    final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    final BiPredicate<Object, ServerPlayer> syncPredicate;
    final IAttachmentSerializer<Tag, T> serializer;

    @SuppressWarnings("unchecked")
    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
        this.nbtSerializable = builder.nbtSerializable;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncCodec = builder.syncCodec;
        this.syncPredicate = builder.syncPredicate;
        // The cast drops the serializer's tag type, so write and read can hand it and take from it
        // a plain Tag.
        this.serializer = (IAttachmentSerializer<Tag, T>) builder.serializer;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        // The holder argument is ignored, so each createDefault call simply asks the supplier for
        // a new value.
        return new Builder<>(holder -> defaultValue.get());
    }

    public static <T> Builder<T> builderWithHolder(Function<Object, T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** Convenience for {@link INBTSerializable} data. */
    public static <S extends INBTSerializable<? extends Tag>> Builder<S> serializable(Supplier<S> defaultValue) {
        // Setting nbtSerializable makes write and read treat the data as INBTSerializable, and the
        // factory's type bound ensures that the default values implement it.
        Builder<S> builder = new Builder<>(holder -> defaultValue.get());
        builder.nbtSerializable = true;
        return builder;
    }

    public static AttachmentType<?> byId(ResourceLocation id) {
        return BY_ID.get(id);
    }

    public static Collection<AttachmentType<?>> all() {
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    /** Lets a built type serve as the supplier passed to {@link AttachmentRegister#register}. */
    @Override
    public AttachmentType<T> get() {
        return this;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Assigned by {@link AttachmentRegister#register}, like a deferred registry entry. */
    void bind(ResourceLocation id) {
        // A type instance can be bound only once, so registering the same built type a second time
        // throws here.
        if (this.id != null) {
            throw new IllegalStateException("[port201] attachment type registered twice: " + this.id + " / " + id);
        }
        this.id = Objects.requireNonNull(id);
        // putIfAbsent checks and inserts in one atomic step on the concurrent map, so two types
        // with the same namespace and name cannot both be entered.
        if (BY_ID.putIfAbsent(id, this) != null) {
            throw new IllegalStateException("[port201] duplicate attachment id " + id);
        }
    }

    public boolean isSerializable() {
        // True when any of the three persistence paths used by write is configured. A codec counts
        // even if its shouldSerialize predicate refuses every value.
        return serializer != null || codec != null || nbtSerializable;
    }

    public boolean isSynced() {
        return syncCodec != null;
    }

    public boolean shouldSendTo(Object holder, ServerPlayer player) {
        // A type without a sync codec is never sent, whatever its predicate would say.
        return syncCodec != null && syncPredicate.test(holder, player);
    }

    T createDefault(Object holder) {
        return defaultValue.apply(holder);
    }

    Tag write(T data, Object holder) {
        // A custom serializer wins even if a codec or nbtSerializable is also set. Its runtime
        // failures are logged and turned into null rather than thrown.
        if (serializer != null) {
            try {
                return serializer.write(data, Attachments.provider(holder));
            } catch (RuntimeException e) {
                LOGGER.error("[port201] attachment {}: cannot serialize {}", id, data, e);
                return null;
            }
        }
        if (nbtSerializable) {
            return ((INBTSerializable<?>) data).serializeNBT();
        }
        // A value refused by shouldSerialize gives null, the same result as a type with no
        // persistence at all. Example: with serialize(codec, v -> v != 0), the Integer 0 yields
        // null and 5 is encoded.
        if (codec != null && shouldSerialize.test(data)) {
            DataResult<Tag> result = codec.encodeStart(NbtOps.f_128958_, data);
            Optional<Tag> tag = result.result();
            // An empty result means encoding failed, so the error message (or ? when there is
            // none) is logged and null is returned.
            if (tag.isEmpty()) {
                LOGGER.error("[port201] attachment {}: cannot encode {}: {}",
                        id, data, result.error().map(DataResult.PartialResult::message).orElse("?"));
                return null;
            }
            return tag.get();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    T read(Object holder, Tag tag) {
        if (serializer != null) {
            try {
                return serializer.read(holder, tag, Attachments.provider(holder));
            } catch (RuntimeException e) {
                LOGGER.error("[port201] attachment {}: cannot deserialize {}", id, tag, e);
                return null;
            }
        }
        if (nbtSerializable) {
            // INBTSerializable data is restored in place: a fresh default is made for this holder
            // and then filled from the tag.
            T value = createDefault(holder);
            ((INBTSerializable<Tag>) value).deserializeNBT(tag);
            return value;
        }
        if (codec != null) {
            DataResult<T> result = codec.parse(NbtOps.f_128958_, tag);
            Optional<T> value = result.result();
            // Unparseable stored data is logged as a warning and dropped, so the method returns
            // null and loading goes on.
            if (value.isEmpty()) {
                LOGGER.warn("[port201] attachment {}: invalid stored data {} ({}), ignored",
                        id, tag, result.error().map(DataResult.PartialResult::message).orElse("?"));
            }
            return value.orElse(null);
        }
        return null;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + id + "]";
    }

    public static final class Builder<T> {

        final Function<Object, T> defaultValue;
        Codec<T> codec;
        Predicate<? super T> shouldSerialize = t -> true;
        boolean nbtSerializable;
        boolean copyOnDeath;
        StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
        /**
         * Consulted only once a sync codec is set, through shouldSendTo.
         */
        BiPredicate<Object, ServerPlayer> syncPredicate = SEND_TO_ALL;
        IAttachmentSerializer<?, T> serializer;

        Builder(Function<Object, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, t -> true);
        }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        /** Takes precedence over {@link #serialize(Codec)} when both are set. */
        public <S extends Tag> Builder<T> serialize(IAttachmentSerializer<S, T> serializer) {
            this.serializer = Objects.requireNonNull(serializer);
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec) {
            return sync(SEND_TO_ALL, syncCodec);
        }

        /** @param syncPredicate decides whether a given player gets this holder's data */
        public Builder<T> sync(BiPredicate<Object, ServerPlayer> syncPredicate,
                               StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec) {
            // Both arguments are required, so a null fails here when the type is built rather than
            // later during sync.
            this.syncPredicate = Objects.requireNonNull(syncPredicate);
            this.syncCodec = Objects.requireNonNull(syncCodec);
            return this;
        }

        public AttachmentType<T> build() {
            // Only copyOnDeath with no persistence at all is rejected. For example,
            // builder(...).copyOnDeath().build() throws, while calling serialize(codec) before
            // build() lets it pass.
            if (copyOnDeath && serializer == null && codec == null && !nbtSerializable) {
                // Copying on death needs a way to serialize the data.
                throw new IllegalStateException("[port201] copyOnDeath needs a serializer");
            }
            return new AttachmentType<>(this);
        }
    }
}
