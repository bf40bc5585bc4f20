package golog.util;

import golog.plugin.SpringMvcInterceptor;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Tells which types a log may store as they are.
 */
public class TypeHintUtil {

    /**
     * What serializeTest tells of one type.
     */
    public static class TypeHint {
        private final boolean safe;
        /**
         * Also true for application types, which JSON can turn into a tree.
         */
        public final boolean safeSerialize;

        TypeHint(boolean safe, boolean safeSerialize) {
            this.safe = safe;
            this.safeSerialize = safeSerialize;
        }

        /**
         * Plain values, their arrays, collections and maps, stored as they are.
         */
        public boolean isSafe() {
            return safe;
        }
    }

    public static TypeHint serializeTest(Class<?> type) {
        boolean safe = isPlain(type) || (type.isArray() && isPlain(type.getComponentType()))
                || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
        return new TypeHint(safe, safe || !SpringMvcInterceptor.isNegtive(type.getName()));
    }

    /**
     * Text, numbers, booleans, characters, dates and enums, primitives included.
     */
    public static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || CharSequence.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type)
                || Boolean.class.equals(type) || Character.class.equals(type) || Date.class.isAssignableFrom(type) || type.isEnum();
    }
}
