/*
 * Builds a model from its own field specs and the shared common fields, keyed by Insensitive names
 * so that differently styled names of one field merge. Every merged field is visited once,
 * recording the refid, unique and relation fields by that key and listing the fields in merged
 * order.
 */
package golog.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model of the configuration: its own fields, the common fields, and the refid, unique and
 * relation fields among them.
 */
public class Model {

    private String name;
    private Insensitive refidField;
    private final Set<Insensitive> uniqueFields = new HashSet<>();
    private final Map<Insensitive, Insensitive> relationModelFields = new HashMap<>();
    private final List<ModelField> fields = new ArrayList<>();

    /**
     * An own field replaces a common field of the same name.
     */
    public static Model of(String name, Map<String, Object> fields, List<ModelField> commonFields, Map<String, ConvertorFunction> convertors) {
        Model model = new Model();
        model.name = name;
        // A replaced key keeps its first position, so an own field that overrides a common one
        // stays where the common one was; for example, a common createTime and an own create_time
        // share the key create_time.
        Map<Insensitive, ModelField> all = new LinkedHashMap<>();
        for (ModelField field : commonFields) {
            all.put(Insensitive.ofField(field.getName()), field);
        }
        fields.forEach((fieldName, spec) -> all.put(Insensitive.ofField(fieldName), ModelField.of(fieldName, spec, convertors)));
        all.forEach((key, field) -> {
            // With more than one refid field, the last one in merged order wins.
            if (field.isRefid()) {
                model.refidField = key;
            }
            if (field.isUnique()) {
                model.uniqueFields.add(key);
            }
            if (field.getRelation() != null) {
                model.relationModelFields.put(key, Insensitive.ofModel(field.getRelation()));
            }
            model.fields.add(field);
        });
        return model;
    }

    public String getName() {
        return name;
    }

    public Insensitive getRefidField() {
        return refidField;
    }

    public Set<Insensitive> getUniqueFields() {
        return uniqueFields;
    }

    /**
     * Field to related model.
     */
    public Map<Insensitive, Insensitive> getRelationModelFields() {
        return relationModelFields;
    }

    public List<ModelField> getFields() {
        return fields;
    }
}
