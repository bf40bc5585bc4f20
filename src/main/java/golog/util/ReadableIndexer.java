package golog.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Short texts of the plain values inside an object, for searching.
 */
public class ReadableIndexer {

    private static final int MAX_LENGTH = 64;

    /**
     * Maps, collections and arrays are walked; nulls and other objects are left out. A text is cut
     * to 64 characters.
     */
    public static List<String> shortens(Object value) {
        List<String> ret = new ArrayList<>();
        shortens(value, ret);
        return ret;
    }

    private static void shortens(Object value, List<String> ret) {
        if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(v -> shortens(v, ret));
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> shortens(v, ret));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                shortens(Array.get(value, i), ret);
            }
        } else if (value != null && TypeHintUtil.isPlain(value.getClass())) {
            String text = value instanceof Date ? DateIsString.of((Date) value) : value.toString();
            ret.add(text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text);
        }
    }
}
