/*
 * Records one change of one model entity: its name and id, related names and ids, the field maps
 * before and after, and a linked DetailLog. Every property has a plain getter and setter, and only
 * prev and curr are guarded against null.
 */
package golog.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One change of one model entity. prev and curr are never null.
 */
public class ModelLog extends BaseLogPO {
    private String modelName;
    /**
     * "Name:refid".
     */
    private String modelId;
    private List<String> relationNames;
    private List<String> relationIds;
    /**
     * Both maps start empty, and setPrev or setCurr given null put a fresh empty map in place, so
     * setCurr(null) followed by getCurr() returns an empty map that a caller can iterate or fill.
     */
    private Map<String, Object> prev = new HashMap<>();
    private Map<String, Object> curr = new HashMap<>();
    private DetailLog detailLog;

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

    public List<String> getRelationNames() {
        return relationNames;
    }

    public void setRelationNames(List<String> relationNames) {
        this.relationNames = relationNames;
    }

    public List<String> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<String> relationIds) {
        this.relationIds = relationIds;
    }

    public Map<String, Object> getPrev() {
        return prev;
    }

    public void setPrev(Map<String, Object> prev) {
        this.prev = prev == null ? new HashMap<>() : prev;
    }

    public Map<String, Object> getCurr() {
        return curr;
    }

    public void setCurr(Map<String, Object> curr) {
        this.curr = curr == null ? new HashMap<>() : curr;
    }

    public DetailLog getDetailLog() {
        return detailLog;
    }

    public void setDetailLog(DetailLog detailLog) {
        this.detailLog = detailLog;
    }
}
