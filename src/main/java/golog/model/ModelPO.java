package golog.model;

import golog.core.Insensitive;
import golog.util.LinearIndexer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * A stored model entity. Its entity is keyed by canonical field names, and modelIndex holds the
 * hash of each plain entry, so an entity can be found by any unique key.
 */
public class ModelPO extends BasePO {
    private String modelName;
    /**
     * "Name:refid".
     */
    @FieldDesc(index = FieldDesc.Index.UNIQUE)
    @Rule(field = "modelIds", type = RuleType.COLLISION)
    private String modelId;
    private Map<String, Object> entity;
    private List<Integer> modelIndex;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public Map<String, Object> getEntity() {
        return entity;
    }

    /**
     * Keys are stored in canonical form, and modelIndex is rebuilt from the entries.
     */
    public void setEntity(Map<String, Object> entity) {
        this.entity = new LinkedHashMap<>();
        this.modelIndex = new ArrayList<>();
        entity.forEach((key, value) -> {
            String field = Insensitive.ofField(key).toString();
            this.entity.put(field, value);
            Integer hash = LinearIndexer.hash(field, value);
            if (hash != null) {
                modelIndex.add(hash);
            }
        });
    }

    public List<Integer> getModelIndex() {
        return modelIndex;
    }

    public void setModelIndex(List<Integer> modelIndex) {
        this.modelIndex = modelIndex;
    }
}
