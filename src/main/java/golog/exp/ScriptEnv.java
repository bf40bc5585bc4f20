package golog.exp;

import golog.core.GologTask;
import golog.core.StackNode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * What a script reads besides the node's context: params, model, context, prev and curr.
 */
public class ScriptEnv {

    protected Object[] params;
    /**
     * One entity, or a list of entities.
     */
    protected Object model;
    protected Map<String, Object> context;
    protected Map<String, Object> prev;
    protected Map<String, Object> curr;
    private String methodPosition;

    /**
     * The position is "Class.method", or the type when there is no method.
     */
    public static ScriptEnv of(String type, Method method, Object[] params, StackNode node, GologTask task) {
        ScriptEnv env = new ScriptEnv();
        env.params = params;
        env.context = node.contextView();
        env.methodPosition = method != null ? String.format("%s.%s", method.getDeclaringClass().getName(), method.getName()) : type;
        return env;
    }

    /**
     * The names of a script: the base overlaid by params, model, context, prev and curr.
     */
    Map<String, Object> variables(Map<String, Object> base) {
        Map<String, Object> variables = new HashMap<>(base);
        variables.put("params", params);
        variables.put("model", model);
        variables.put("context", context);
        variables.put("prev", prev);
        variables.put("curr", curr);
        return variables;
    }

    public void setPrev(Map<String, Object> prev) {
        this.prev = prev;
    }

    public void setCurr(Map<String, Object> curr) {
        this.curr = curr;
    }

    public String getMethodPosition() {
        return methodPosition;
    }

    public void setMethodPosition(String methodPosition) {
        this.methodPosition = methodPosition;
    }
}
