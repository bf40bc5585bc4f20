package golog.core;

import com.google.common.base.CaseFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * A name compared without case or style: "userName", "UserName" and "USER_NAME" are equal.
 */
public class Insensitive {

    private final String sensitive;
    private final String canonical;

    private Insensitive(String sensitive) {
        this.sensitive = sensitive;
        this.canonical = canonical(sensitive);
    }

    public static Insensitive ofModel(String modelName) {
        return new Insensitive(modelName);
    }

    public static Insensitive ofField(String fieldName) {
        return new Insensitive(fieldName);
    }

    /**
     * A name with '_' or '-', or without lower case letters, is only lowered; any other is read
     * as camel case.
     */
    private static String canonical(String name) {
        if (name.indexOf('_') >= 0 || name.indexOf('-') >= 0 || name.equals(name.toUpperCase())) {
            return name.toLowerCase().replace('-', '_');
        }
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name);
    }

    /**
     * The name as written.
     */
    public String sensitive() {
        return sensitive;
    }

    /**
     * The canonical name in the given format.
     */
    public String convert(CaseFormat format) {
        return CaseFormat.LOWER_UNDERSCORE.to(format, canonical);
    }

    /**
     * A copy of the entity with canonical keys, whose get and containsKey take a key in any style.
     */
    public static Map<String, Object> encodeAndViewEntity(Map<String, Object> entity) {
        Map<String, Object> view = new HashMap<String, Object>() {
            @Override
            public Object get(Object key) {
                return key instanceof String ? super.get(canonical((String) key)) : null;
            }

            @Override
            public boolean containsKey(Object key) {
                return key instanceof String && super.containsKey(canonical((String) key));
            }
        };
        if (entity != null) {
            entity.forEach((key, value) -> view.put(canonical(key), value));
        }
        return view;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Insensitive && canonical.equals(((Insensitive) o).canonical);
    }

    @Override
    public int hashCode() {
        return canonical.hashCode();
    }

    /**
     * The canonical lower_underscore name.
     */
    @Override
    public String toString() {
        return canonical;
    }
}
