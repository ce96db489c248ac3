/*
 * Holds a value that may be missing, with null meaning empty. One shared EMPTY instance serves
 * every type.
 */
package com.pelbetix.lib.std;

import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.lib.std.function.Function;
import com.pelbetix.lib.std.function.Supplier;

/**
 * A value that may be absent. An Optional built from null is empty.
 */
public final class Optional<T> {
    /**
     * Safe to share because it holds no value; empty() casts it to the requested type.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        // Throws a NullPointerException on null; use ofNullable for values that may be missing.
        return new Optional<>(Objects.requireNonNull(value));
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        // Presence is judged by null alone, so no Optional can hold null.
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("No value present");
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * The second consumer runs, with null, when no value is present.
     */
    public void ifPresent(Consumer<? super T> consumer, Consumer<Void> otherwise) {
        if (value != null) {
            consumer.accept(value);
        } else {
            // Void admits only null, so this is the only argument the fallback can receive.
            otherwise.accept(null);
        }
    }

    public T orElse(T other) {
        // The fallback is returned even if it is null.
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        // The supplier runs only when empty.
        return value != null ? value : other.get();
    }

    /**
     * A null result of the mapper gives an empty Optional.
     */
    public <R> Optional<R> map(Function<? super T, ? extends R> mapper) {
        // For example, mapping a present value to null gives EMPTY, not a holder of null.
        return value != null ? Optional.<R>ofNullable(mapper.apply(value)) : Optional.<R>empty();
    }
}
