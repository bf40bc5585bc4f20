package golog.core;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One field of a model. Its spec is "refid", an explain text, or a map with explain, convertor,
 * unique, refid and relation.
 */
public class ModelField {

    private String name;
    private String explain;
    private boolean refid;
    private boolean unique;
    /**
     * The related model name, as written.
     */
    private String relation;
    private ConvertorFunction convertor;

    /**
     * A convertor name must be one of the value convertors.
     */
    public static ModelField of(String name, Object spec, Map<String, ConvertorFunction> convertors) {
        ModelField field = new ModelField();
        field.name = name;
        if ("refid".equals(spec)) {
            field.refid = true;
        } else if (spec instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) spec;
            field.explain = map.get("explain") != null ? map.get("explain").toString() : null;
            field.refid = Boolean.TRUE.equals(map.get("refid"));
            field.unique = Boolean.TRUE.equals(map.get("unique"));
            field.relation = map.get("relation") != null ? map.get("relation").toString() : null;
            if (map.get("convertor") != null) {
                field.convertor = convertors.get(map.get("convertor").toString());
                if (field.convertor == null) {
                    throw new RuntimeException(String.format("字段 %s 使用了未定义的转换器: %s", name, map.get("convertor")));
                }
            }
        } else if (spec != null) {
            field.explain = spec.toString();
        }
        // Without an explain text the field is explained by its name.
        if (StringUtils.isBlank(field.explain)) {
            field.explain = name;
        }
        return field;
    }

    public String getName() {
        return name;
    }

    public String getExplain() {
        return explain;
    }

    public boolean isRefid() {
        return refid;
    }

    public boolean isUnique() {
        return unique;
    }

    public String getRelation() {
        return relation;
    }

    public ConvertorFunction getConvertor() {
        return convertor;
    }
}
