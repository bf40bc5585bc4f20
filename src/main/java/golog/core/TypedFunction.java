package golog.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A function that knows the type of its input.
 */
public interface TypedFunction<T, R> extends Function<T, R> {

    Class<?> getInputType();

    /**
     * A lookup table that finds a key by its text, so 1, 1L and "1" find the same entry.
     */
    static TypedFunction<Object, Object> of(Map<Object, Object> table) {
        Map<String, Object> byText = new HashMap<>();
        table.forEach((key, value) -> byText.put(String.valueOf(key), value));
        return new TypedFunction<Object, Object>() {
            @Override
            public Class<?> getInputType() {
                return Object.class;
            }

            @Override
            public Object apply(Object key) {
                return byText.get(String.valueOf(key));
            }
        };
    }
}
