package golog.jit;

/**
 * The value of one key of a MapBean.
 */
public interface Property<T> {

    T get();
}
