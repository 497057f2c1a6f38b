// Stand-in for the host's StreamCodec, written from the project's calls.
package net.minecraft.network.codec;

import java.util.function.Function;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }

            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }
        };
    }

    /** The same wire form, read as another value. */
    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buffer, value) -> self.encode(buffer, from.apply(value)), buffer -> to.apply(self.decode(buffer)));
    }

    /** Writes nothing and always reads the one value. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buffer, written) -> {
            if (!written.equals(value)) throw new IllegalStateException("Can't encode " + written + ", expected " + value);
        }, buffer -> value);
    }

    /** Five values one after another, read back into one value. */
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2, StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4, StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            Function5<T1, T2, T3, T4, T5, C> make) {
        return of((buffer, value) -> {
            codec1.encode(buffer, get1.apply(value));
            codec2.encode(buffer, get2.apply(value));
            codec3.encode(buffer, get3.apply(value));
            codec4.encode(buffer, get4.apply(value));
            codec5.encode(buffer, get5.apply(value));
        }, buffer -> make.apply(codec1.decode(buffer), codec2.decode(buffer), codec3.decode(buffer), codec4.decode(buffer),
                codec5.decode(buffer)));
    }

    /** Makes a value of five parts. */
    @FunctionalInterface
    interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 a, T2 b, T3 c, T4 d, T5 e);
    }
}
