package golog.core;

import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.OperationLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * One call in a tree of calls, built by the caller as the calls run. Iterating a node gives the
 * node itself, then its descendants depth first.
 */
public class StackNode implements Iterable<StackNode> {

    private final StackNode parent;
    private final Method method;
    private final Object[] parameters;
    /**
     * Shared by the whole tree, so sequences follow the creation order.
     */
    private final AtomicLong counter;
    private final long sequence;
    private final Long timeEnter = System.currentTimeMillis();
    private final StackTraceElement[] stackTrace;
    private Long timeExit;
    private Object returnValue;
    private Throwable error;
    private ActionLog action;
    private final List<StackNode> children = new ArrayList<>();
    private final Map<String, Object> context = new HashMap<>();
    private final List<HelperData> helperHints = new ArrayList<>();
    private final List<InvokeLog> invokeLogs = new ArrayList<>();
    private final List<DetailLog> detailLogs = new ArrayList<>();
    private final List<OperationLog> operationLogs = new ArrayList<>();
    private final List<ModelLog> modelLogs = new ArrayList<>();

    /**
     * Joins the parent, which is null for a root.
     */
    public StackNode(StackNode parent, Method method, Object[] parameters) {
        this.parent = parent;
        this.method = method;
        this.parameters = parameters;
        this.counter = parent != null ? parent.counter : new AtomicLong();
        this.sequence = counter.getAndIncrement();
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // The first two frames are getStackTrace and this constructor.
        this.stackTrace = Arrays.copyOfRange(frames, Math.min(2, frames.length), frames.length);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /**
     * Notes the end of the call.
     */
    public void exit(Object returnValue, Throwable error) {
        this.timeExit = System.currentTimeMillis();
        this.returnValue = returnValue;
        this.error = error;
    }

    /**
     * The frames noted on entry as text, only those the filter keeps unless it is null.
     */
    public List<String> fetchStackTrace(Predicate<StackTraceElement> filter) {
        return Arrays.stream(stackTrace)
                .filter(frame -> filter == null || filter.test(frame))
                .map(StackTraceElement::toString)
                .collect(Collectors.toList());
    }

    /**
     * The model logs of this node and of all its descendants.
     */
    public List<ModelLog> getBranchModelLogs() {
        List<ModelLog> ret = new ArrayList<>();
        for (StackNode node : this) {
            ret.addAll(node.modelLogs);
        }
        return ret;
    }

    /**
     * Whether the branch has model logs.
     */
    public boolean hasDML() {
        return !getBranchModelLogs().isEmpty();
    }

    public void contextPut(Map<String, Object> values) {
        context.putAll(values);
    }

    /**
     * The value of this node's context, else of the nearest ancestor that holds the key.
     */
    public Object contextGet(String key) {
        for (StackNode node = this; node != null; node = node.parent) {
            if (node.context.containsKey(key)) {
                return node.context.get(key);
            }
        }
        return null;
    }

    /**
     * A copy of the ancestors' context overlaid by this node's own.
     */
    public Map<String, Object> contextMap() {
        Map<String, Object> ret = parent != null ? parent.contextMap() : new HashMap<>();
        ret.putAll(context);
        return ret;
    }

    /**
     * The same as contextMap, read-only, for scripts.
     */
    public Map<String, Object> contextView() {
        return Collections.unmodifiableMap(contextMap());
    }

    @Override
    public Iterator<StackNode> iterator() {
        List<StackNode> nodes = new ArrayList<>();
        collect(nodes);
        return nodes.iterator();
    }

    private void collect(List<StackNode> nodes) {
        nodes.add(this);
        for (StackNode child : children) {
            child.collect(nodes);
        }
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public Long getSequence() {
        return sequence;
    }

    public Long getTimeEnter() {
        return timeEnter;
    }

    public Long getTimeExit() {
        return timeExit;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * The action that the caller opens on the root.
     */
    public ActionLog getAction() {
        return action;
    }

    public void setAction(ActionLog action) {
        this.action = action;
    }

    public List<StackNode> getChildren() {
        return children;
    }

    public List<HelperData> getHelperHints() {
        return helperHints;
    }

    public List<InvokeLog> getInvokeLogs() {
        return invokeLogs;
    }

    public List<DetailLog> getDetailLogs() {
        return detailLogs;
    }

    public List<OperationLog> getOperationLogs() {
        return operationLogs;
    }

    public List<ModelLog> getModelLogs() {
        return modelLogs;
    }
}
