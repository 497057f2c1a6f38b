// Stand-in for the host's AttachmentType, written from the project's calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A kind of data that holders (chunks, block entities) keep beside their own. Registered in
 * {@code NeoForgeRegistries.ATTACHMENT_TYPES}; its registry id is the key it is saved under. Without a
 * codec it is kept only while the holder is loaded.
 */
public final class AttachmentType<T> {
    /** Kept with the type; the project only sets values and reads existing ones, so nothing reads it. */
    private final Supplier<T> defaultValue;
    private final MapCodec<T> codec;
    private final Predicate<? super T> shouldSerialize;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
    }

    /** {@code defaultValue} gives the value a holder starts from. */
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** Null when the type is not saved. */
    MapCodec<T> codec() {
        return codec;
    }

    /** Whether this value is written when its holder is saved. */
    boolean shouldSerialize(T value) {
        return codec != null && shouldSerialize.test(value);
    }

    /** Collects how a type is saved. */
    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> codec;
        private Predicate<? super T> shouldSerialize = value -> true;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        }

        /** Saves every value with the codec. */
        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(codec, value -> true);
        }

        /** Saves with the codec the values the predicate accepts; the others are left out of the save. */
        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            if (this.codec != null) throw new IllegalStateException("serialize was already called");
            this.codec = Objects.requireNonNull(codec, "codec");
            this.shouldSerialize = Objects.requireNonNull(shouldSerialize, "shouldSerialize");
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
