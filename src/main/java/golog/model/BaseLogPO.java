/*
 * Carries the fields that every log record of one task shares, including the context map and an
 * index that indexContext derives from it; the rest are set and read through plain accessors.
 */
package golog.model;

import golog.util.ReadableIndexer;

import java.util.List;
import java.util.Map;

/**
 * Fields shared by every log record of one task.
 */
public class BaseLogPO extends BasePO {
    /**
     * For an action, this is the task's uuid, set when its GologTask is made.
     */
    private String uuid;
    private Long mills;
    private String controller;
    private String controllerName;
    private String controllerPath;
    private Map<String, Object> context;
    /**
     * setContext leaves this unchanged, so call indexContext after the context is set or replaced,
     * or the index keeps describing the earlier context.
     */
    private List<String> index;

    /**
     * Sets the index to the readable values of the context.
     */
    public void indexContext() {
        // Replaces any index given earlier through setIndex.
        this.index = ReadableIndexer.shortens(context);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getControllerPath() {
        return controllerPath;
    }

    public void setControllerPath(String controllerPath) {
        this.controllerPath = controllerPath;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public List<String> getIndex() {
        return index;
    }

    public void setIndex(List<String> index) {
        this.index = index;
    }
}
