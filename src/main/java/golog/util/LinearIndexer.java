package golog.util;

/**
 * One number for a field and its value, so an entity can be looked up by any plain field.
 */
public class LinearIndexer {

    /**
     * Null for a null or a non-plain value.
     */
    public static Integer hash(String field, Object value) {
        if (value == null || !TypeHintUtil.isPlain(value.getClass())) {
            return null;
        }
        return (field + "=" + value).hashCode();
    }
}
