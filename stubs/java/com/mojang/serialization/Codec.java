// Stand-in for the host's Codec, written from the project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Writes and reads values of one type through any {@link DynamicOps}. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = new Codec<Boolean>() {
        @Override
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(value -> Pair.<Boolean, T>of(value, ops.empty()));
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    Codec<Integer> INT = new Codec<Integer>() {
        @Override
        public <T> DataResult<T> encode(Integer input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public <T> DataResult<Pair<Integer, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(value -> Pair.<Integer, T>of(value.intValue(), ops.empty()));
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    Codec<Long> LONG = new Codec<Long>() {
        @Override
        public <T> DataResult<T> encode(Long input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createLong(input));
        }

        @Override
        public <T> DataResult<Pair<Long, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(value -> Pair.<Long, T>of(value.longValue(), ops.empty()));
        }

        @Override
        public String toString() {
            return "Long";
        }
    };

    Codec<Float> FLOAT = new Codec<Float>() {
        @Override
        public <T> DataResult<T> encode(Float input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createFloat(input));
        }

        @Override
        public <T> DataResult<Pair<Float, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(value -> Pair.<Float, T>of(value.floatValue(), ops.empty()));
        }

        @Override
        public String toString() {
            return "Float";
        }
    };

    Codec<String> STRING = new Codec<String>() {
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(value -> Pair.<String, T>of(value, ops.empty()));
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    /** Writes with {@code encoder}, reads with {@code decoder}. */
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<A>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public String toString() {
                return "Codec[" + encoder + ", " + decoder + "]";
            }
        };
    }

    /** Floats from {@code min} to {@code max}, both included; others are an error both ways. */
    static Codec<Float> floatRange(float min, float max) {
        Function<Float, DataResult<Float>> check = value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return FLOAT.flatXmap(check, check);
    }

    /**
     * A map with keys written by {@code keyCodec} (which must give strings) and values by
     * {@code elementCodec}. Decoding gives an unmodifiable map in the input's order; entries that
     * fail are left out of the partial result of the error.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<Map<K, V>>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    Optional<T> key = collect(keyCodec.encodeStart(ops, entry.getKey()), errors);
                    Optional<T> value = collect(elementCodec.encodeStart(ops, entry.getValue()), errors);
                    if (key.isPresent() && value.isPresent()) out.put(key.get(), value.get());
                }
                return finish(ops.createMap(out), errors);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    map.entries().forEach(entry -> {
                        Optional<K> key = collect(keyCodec.parse(ops, entry.getFirst()), errors);
                        Optional<V> value = collect(elementCodec.parse(ops, entry.getSecond()), errors);
                        if (key.isPresent() && value.isPresent()) out.put(key.get(), value.get());
                    });
                    // This stub gives ops.empty() as the remainder; DataFixerUpper's unboundedMap
                    // gives back the original input.
                    return finish(Pair.<Map<K, V>, T>of(Collections.unmodifiableMap(out), ops.empty()), errors);
                });
            }

            @Override
            public String toString() {
                return "UnboundedMap[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    /** A list of any length. */
    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    /**
     * A list of {@code min} to {@code max} elements; another length is an error both ways. Decoding
     * gives an unmodifiable list; elements that fail are left out of the partial result of the error.
     */
    default Codec<List<A>> listOf(int min, int max) {
        Codec<A> element = this;
        return new Codec<List<A>>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) return DataResult.error(() -> sizeError(input.size()));
                List<T> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A value : input) collect(element.encodeStart(ops, value), errors).ifPresent(out::add);
                return finish(ops.createList(out.stream()), errors);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<T> items = stream.toList();
                    if (items.size() < min || items.size() > max) {
                        return DataResult.<Pair<List<A>, T>>error(() -> sizeError(items.size()));
                    }
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (T item : items) collect(element.parse(ops, item), errors).ifPresent(out::add);
                    return finish(Pair.<List<A>, T>of(Collections.unmodifiableList(out), ops.empty()), errors);
                });
            }

            private String sizeError(int size) {
                return "List must have between " + min + " and " + max + " elements, has " + size;
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    /** The same data read and written as another type, converting both ways. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(pair -> Pair.<S, T>of(to.apply(pair.getFirst()), pair.getSecond()));
            }

            @Override
            public String toString() {
                return self + "[xmapped]";
            }
        };
    }

    /** Like {@link #xmap}, but each conversion may fail with an error. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(value -> self.encode(value, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair ->
                        to.apply(pair.getFirst()).map(value -> Pair.<S, T>of(value, pair.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[flatXmapped]";
            }
        };
    }

    /** The value as the field {@code name}, which must be present. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    /** The field {@code name} when present; Optional.empty() writes nothing. A present bad value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<Optional<A>>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).mapError(message -> name + ": " + message).map(Optional::of);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + self + "]";
            }
        };
    }

    /**
     * The field {@code name}, {@code defaultValue} when absent; a value equal to the default is not
     * written. A present bad value is an error whose partial result is the default.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(defaultValue);
                DataResult<A> result = self.parse(ops, value);
                Optional<DataResult.PartialResult<A>> error = result.error();
                if (error.isEmpty()) return result;
                String message = name + ": " + error.get().message();
                // When the value is present but fails with no partial value, this stub makes the
                // default the partial result; DataFixerUpper's optionalFieldOf(name, default)
                // leaves such an error with no partial value.
                return DataResult.error(() -> message, error.get().partialResult().orElse(defaultValue));
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return Objects.equals(input, defaultValue) ? prefix : prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + self + "]";
            }
        };
    }

    /** The value of {@code result}, or its partial value after its message went to {@code errors}. */
    private static <R> Optional<R> collect(DataResult<R> result, List<String> errors) {
        Optional<DataResult.PartialResult<R>> error = result.error();
        if (error.isEmpty()) return result.result();
        errors.add(error.get().message());
        return error.get().partialResult();
    }

    /** {@code value} as a success, or as the partial result of an error joining {@code errors}. */
    private static <R> DataResult<R> finish(R value, List<String> errors) {
        if (errors.isEmpty()) return DataResult.success(value);
        String message = String.join("; ", errors);
        return DataResult.error(() -> message, value);
    }
}
