package golog.model;

/**
 * The action that a caller opens on the root of a call tree.
 */
public class ActionLog extends BaseLogPO {
    private String controllerClass;
    private String operation;

    public String getControllerClass() {
        return controllerClass;
    }

    public void setControllerClass(String controllerClass) {
        this.controllerClass = controllerClass;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
