// Stand-in for the host's RecordCodecBuilder, written from the project's calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * One part of a record codec: reads a value {@code F} from the fields of a map, and writes its fields
 * taken from a whole record {@code O}. A part is either one map codec with its getter
 * ({@link MapCodec#forGetter}) or several parts joined by a constructor ({@code group(...).apply(...)}).
 * Reading a joined part reads every part; when some fail, the error joins all messages and, when every
 * part still has a value or partial value, carries the constructed record as partial result. Writing
 * writes every part, in order, into the same map.
 */
public final class RecordCodecBuilder<O, F> {
    private final Reader<F> reader;
    private final Writer<O> writer;

    private RecordCodecBuilder(Reader<F> reader, Writer<O> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /** A record codec of the map fields that {@code builder} groups and joins. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** The same as {@link #create}, as the fields of a map (to put into another map). */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return new MapCodec<O>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return built.reader.read(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return built.writer.write(input, ops, prefix);
            }

            @Override
            public String toString() {
                // Always gives this fixed name, unlike the library's record codec, which puts its
                // decoder's description in brackets after the name.
                return "RecordCodec";
            }
        };
    }

    /** The part for one map codec; writing takes its value from the record with {@code getter}. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Reader<F>() {
            @Override
            <T> DataResult<F> read(DynamicOps<T> ops, MapLike<T> input) {
                return codec.decode(ops, input);
            }
        }, new Writer<O>() {
            @Override
            <T> RecordBuilder<T> write(O value, DynamicOps<T> ops, RecordBuilder<T> out) {
                return codec.encode(getter.apply(value), ops, out);
            }
        });
    }

    /**
     * The part that reads each of {@code parts} and passes their values, in order, to
     * {@code constructor}. Called by the products of {@link Instance#group}.
     */
    @SuppressWarnings("unchecked")
    public static <O, R> RecordCodecBuilder<O, R> join(List<RecordCodecBuilder<?, ?>> parts, Function<Object[], R> constructor) {
        List<RecordCodecBuilder<O, ?>> fields = new ArrayList<>();
        for (RecordCodecBuilder<?, ?> part : parts) fields.add((RecordCodecBuilder<O, ?>) part);
        return new RecordCodecBuilder<>(new Reader<R>() {
            @Override
            <T> DataResult<R> read(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[fields.size()];
                List<String> errors = new ArrayList<>();
                boolean complete = true;
                for (int i = 0; i < values.length; i++) {
                    Optional<?> value = readInto(fields.get(i).reader.read(ops, input), errors);
                    if (value.isPresent()) values[i] = value.get();
                    else complete = false;
                }
                if (errors.isEmpty()) return DataResult.success(constructor.apply(values));
                String message = String.join("; ", errors);
                if (!complete) return DataResult.error(() -> message);
                R partial;
                // A constructor that throws while the partial record is built becomes an error
                // here, with its message added to the fields' messages; the library does not catch
                // exceptions from the constructor.
                try {
                    partial = constructor.apply(values);
                } catch (RuntimeException invalid) {
                    return DataResult.error(() -> message + "; " + invalid.getMessage());
                }
                return DataResult.error(() -> message, partial);
            }
        }, new Writer<O>() {
            @Override
            <T> RecordBuilder<T> write(O value, DynamicOps<T> ops, RecordBuilder<T> out) {
                RecordBuilder<T> builder = out;
                for (RecordCodecBuilder<O, ?> field : fields) builder = field.writer.write(value, ops, builder);
                return builder;
            }
        });
    }

    /** The value or partial value of {@code result}; its error message goes to {@code errors}. */
    private static <X> Optional<X> readInto(DataResult<X> result, List<String> errors) {
        Optional<DataResult.PartialResult<X>> error = result.error();
        if (error.isEmpty()) return result.result();
        errors.add(error.get().message());
        return error.get().partialResult();
    }

    private abstract static class Reader<F> {
        abstract <T> DataResult<F> read(DynamicOps<T> ops, MapLike<T> input);
    }

    private abstract static class Writer<O> {
        abstract <T> RecordBuilder<T> write(O value, DynamicOps<T> ops, RecordBuilder<T> out);
    }

    /** Marks the products of one record type {@code O}. */
    public interface Mu<O> {
    }

    /** Groups the parts of a record of type {@code O}; {@code apply} on the group joins them. */
    public static final class Instance<O> {
        public <T1> Products.P1<Mu<O>, T1> group(RecordCodecBuilder<O, T1> t1) {
            return new Products.P1<>(List.of(t1));
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            return new Products.P2<>(List.of(t1, t2));
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
            return new Products.P3<>(List.of(t1, t2, t3));
        }

        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            return new Products.P4<>(List.of(t1, t2, t3, t4));
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            return new Products.P5<>(List.of(t1, t2, t3, t4, t5));
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<Mu<O>, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            return new Products.P6<>(List.of(t1, t2, t3, t4, t5, t6));
        }

        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<Mu<O>, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) {
            return new Products.P7<>(List.of(t1, t2, t3, t4, t5, t6, t7));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
            return new Products.P8<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9) {
            return new Products.P9<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10) {
            return new Products.P10<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> Products.P11<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11) {
            return new Products.P11<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11));
        }

        /**
         * Groups stop at twelve parts in this stub, while the library's Instance groups up to
         * sixteen.
         */
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> Products.P12<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12) {
            return new Products.P12<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12));
        }
    }
}
