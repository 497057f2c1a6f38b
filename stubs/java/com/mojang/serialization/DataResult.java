// Stand-in for the host's DataResult, written from the project's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The outcome of encoding or decoding: a value, or an error message that may carry a partial value
 * (what could still be read, e.g. a list without its bad elements).
 */
public final class DataResult<R> {
    /**
     * This stub carries no Lifecycle, which DataFixerUpper's DataResult keeps with every success
     * and error.
     */
    private final R value;
    private final boolean hasValue;
    private final PartialResult<R> failure;

    private DataResult(R value, boolean hasValue, PartialResult<R> failure) {
        this.value = value;
        this.hasValue = hasValue;
        this.failure = failure;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, new PartialResult<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, false, new PartialResult<>(message, Optional.ofNullable(partial)));
    }

    private static <R> DataResult<R> withPartial(Supplier<String> message, Optional<R> partial) {
        return new DataResult<>(null, false, new PartialResult<>(message, partial));
    }

    /** The value when this succeeded. */
    public Optional<R> result() {
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<PartialResult<R>> error() {
        return Optional.ofNullable(failure);
    }

    /** The value, or the partial value of an error after the message went to {@code onError}. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (hasValue) return Optional.ofNullable(value);
        onError.accept(failure.message());
        return failure.partialResult();
    }

    public R getOrThrow() {
        if (hasValue) return value;
        throw new IllegalStateException(failure.message());
    }

    public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) {
        if (hasValue) return success(function.apply(value));
        return withPartial(failure.message, failure.partial.map(function));
    }

    /** Chains another step; an error's partial value goes on through the step and keeps the error. */
    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        if (hasValue) return function.apply(value);
        if (failure.partial.isEmpty()) return error(failure.message);
        DataResult<R2> next = function.apply(failure.partial.get());
        if (next.hasValue) return withPartial(failure.message, Optional.ofNullable(next.value));
        Supplier<String> first = failure.message;
        Supplier<String> second = next.failure.message;
        return withPartial(() -> first.get() + "; " + second.get(), next.failure.partial);
    }

    /** Replaces the message of an error; a success is unchanged. */
    public DataResult<R> mapError(Function<String, String> function) {
        if (hasValue) return this;
        Supplier<String> message = failure.message;
        return withPartial(() -> function.apply(message.get()), failure.partial);
    }

    @Override
    public String toString() {
        return hasValue ? "DataResult.success[" + value + "]" : "DataResult.error[" + failure.message() + "]";
    }

    /** An error message with the value that could still be made, if any. */
    public static final class PartialResult<R> {
        private final Supplier<String> message;
        private final Optional<R> partial;

        PartialResult(Supplier<String> message, Optional<R> partial) {
            this.message = message;
            this.partial = partial;
        }

        public String message() {
            return message.get();
        }

        public Optional<R> partialResult() {
            return partial;
        }
    }
}
