package golog.core;

import java.util.function.Supplier;

/**
 * A supplier found by a function reference.
 */
public interface TypedSupplier<T> extends Supplier<T> {
}
