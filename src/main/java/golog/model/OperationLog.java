/*
 * Carries one operation as plain properties: the note and its args, the distinct and details flags
 * with the distinct model names, the model name, id and relation lists, a nested ModelLog, and the
 * lists of notes and operations. Each property has a plain getter and setter with no checks, so
 * nulls are stored as given.
 */
package golog.model;

import java.util.List;

/**
 * One operation of an action, with a note whose placeholders are explained before it is stored.
 */
public class OperationLog extends BaseLogPO {
    private String note;
    /**
     * Arrays are stored and returned by reference, so a change to the array passed to setArgs or
     * got from getArgs changes this record too; the same holds for distinctModels.
     */
    private String[] args;
    private boolean distinct;
    private String[] distinctModels;
    private boolean details;
    private String modelName;
    private String modelId;
    private List<String> relationNames;
    private List<String> relationIds;
    /**
     * The nested ModelLog has its own modelName, modelId and relation lists; nothing here keeps
     * them in step with the fields of the same names above.
     */
    private ModelLog model;
    private List<String> notes;
    private List<String> operations;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String[] getDistinctModels() {
        return distinctModels;
    }

    public void setDistinctModels(String[] distinctModels) {
        this.distinctModels = distinctModels;
    }

    public boolean isDetails() {
        return details;
    }

    public void setDetails(boolean details) {
        this.details = details;
    }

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

    public ModelLog getModel() {
        return model;
    }

    public void setModel(ModelLog model) {
        this.model = model;
    }

    public List<String> getNotes() {
        return notes;
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public List<String> getOperations() {
        return operations;
    }

    public void setOperations(List<String> operations) {
        this.operations = operations;
    }
}
