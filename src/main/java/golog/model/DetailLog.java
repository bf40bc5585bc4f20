package golog.model;

import java.util.List;

/**
 * Flat notes of the field changes, each beside the operation that made it.
 */
public class DetailLog extends BaseLogPO {
    private List<String> notes;
    private List<String> operations;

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
