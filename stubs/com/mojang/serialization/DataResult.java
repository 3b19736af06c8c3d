// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: only the members this project and the stand-in host call.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** Either a value or an error message, as decoding and encoding return them. */
public final class DataResult<R> {
    /**
     * Holds no lifecycle or partial result, unlike DataFixerUpper's results, which carry both.
     */
    private final R value;
    /** Null on success. */
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /** A failure; the message is made only when asked for. */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    public boolean isError() {
        return this.error != null;
    }

    /** The value; empty on error (or when the value is null). */
    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(this.value) : Optional.empty();
    }

    /** The error message; empty on success. */
    public Optional<String> error() {
        // Gives the message text itself, where DataFixerUpper gives a DataResult.Error.
        return isError() ? Optional.of(this.error.get()) : Optional.empty();
    }

    /** The value, or an {@link IllegalStateException} with the error message. */
    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    /** The value, or the exception made from the error message. */
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(this.error.get());
        return this.value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return isSuccess() ? success(function.apply(this.value)) : error(this.error);
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<? extends T>> function) {
        return isSuccess() ? (DataResult<T>) function.apply(this.value) : error(this.error);
    }

    /** The same result with the error message rewritten. */
    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (isSuccess()) return this;
        final Supplier<String> message = this.error;
        return error(() -> function.apply(message.get()));
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.success[" + this.value + "]" : "DataResult.error[" + this.error.get() + "]";
    }
}
