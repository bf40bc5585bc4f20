/*
 * Turns one recorded method call, held in a StackNode, into a flat log record with the class and
 * method name, stack trace, declared and runtime parameter types, JSON text of the arguments and
 * return value, error details and elapsed time. The static factory of reads the node and decides
 * for each value whether to serialize it, using TypeHintUtil's check on the declared type, then
 * fills the fields through the setters. toJSON converts values to fastjson strings and turns any
 * failure into null; the rest are plain accessors.
 */
package golog.model;

import com.alibaba.fastjson.JSON;

import golog.core.StackNode;
import golog.util.TypeHintUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

public class StackLog extends BaseLogPO {
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Long sequence;//用于排序
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> stackTrace;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String className;
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "operation", type = RuleType.COLLISION)
    private String methodName;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> declareParamTypes;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> actualParamTypes;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> parameters;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String returns;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String errorType;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String errorMessage;

    /**
     * Returns null for a node without a method, so callers must handle a missing record. The three
     * parameter lists are filled only when the node has at least one argument and the argument
     * count equals the declared parameter count; otherwise all three stay null, as they do for a
     * no-argument method.
     */
    public static StackLog of(StackNode stackNode) {
        if(stackNode.getMethod() == null)
            return null;

        StackLog ret = new StackLog();
        ret.setSequence(stackNode.getSequence());
        ret.setStackTrace(stackNode.fetchStackTrace(null));
        ret.setClassName(stackNode.getMethod().getDeclaringClass().getName());
        ret.setMethodName(stackNode.getMethod().getName());

        if(stackNode.getParameters() != null && stackNode.getParameters().length > 0
            && stackNode.getParameters().length == stackNode.getMethod().getParameterTypes().length) {
            ret.setDeclareParamTypes(Arrays.stream(stackNode.getMethod().getParameterTypes())
                .map(Class::getName)
                .collect(Collectors.toList())
            );
            // Runtime classes can differ from the declared ones, for example a subclass; a null
            // argument gives a null entry, so positions still line up with declareParamTypes.
            ret.setActualParamTypes(Arrays.stream(stackNode.getParameters())
                .map(p -> p == null ? null : p.getClass().getName())
                .collect(Collectors.toList())
            );
            // Each loop pass adds exactly one entry, so index i of parameters always belongs to
            // argument i.
            ret.setParameters(new ArrayList<>(stackNode.getParameters().length));
            for(int i=0; i<stackNode.getParameters().length; i++) {
                // The check uses the declared parameter type, not the argument's runtime class. An
                // unsafe type stores a null placeholder instead of being skipped, which keeps the
                // alignment; a null argument of a safe type also ends up as null through toJSON.
                if(TypeHintUtil.serializeTest(stackNode.getMethod().getParameterTypes()[i]).isSafe()) {
                    ret.getParameters().add(toJSON(stackNode.getParameters()[i]));
                } else {
                    ret.getParameters().add(null);
                }
            }
        }
        // A null in returns cannot tell a void method, a null result, an unsafe declared return
        // type and a failed serialization apart.
        if(stackNode.getReturnValue() != null && TypeHintUtil.serializeTest(stackNode.getMethod().getReturnType()).isSafe()) {
            ret.setReturns(toJSON(stackNode.getReturnValue()));
        }
        ret.setErrorType(stackNode.getError() != null ? stackNode.getError().getClass().getName() : null);
        ret.setErrorMessage(stackNode.getError() != null ? stackNode.getError().getMessage() : null);

        // Both timestamps are needed: enter 1000 and exit 1250 give 250. If either is missing,
        // mills stays unset.
        if(stackNode.getTimeExit() != null && stackNode.getTimeEnter() != null )
            ret.setMills(stackNode.getTimeExit() - stackNode.getTimeEnter());
        return ret;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<String> getDeclareParamTypes() {
        return declareParamTypes;
    }

    public void setDeclareParamTypes(List<String> declareParamTypes) {
        this.declareParamTypes = declareParamTypes;
    }

    public List<String> getActualParamTypes() {
        return actualParamTypes;
    }

    public void setActualParamTypes(List<String> actualParamTypes) {
        this.actualParamTypes = actualParamTypes;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    public String getReturns() {
        return returns;
    }

    public void setReturns(String returns) {
        this.returns = returns;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Any exception thrown while fastjson serializes, including one from a value's getter, is
     * swallowed and yields null, so one bad argument cannot stop the record from being built.
     */
    static final String toJSON(Object obj) {
        if(obj == null)
            return null;

        try {
            return JSON.toJSONString(obj);
        } catch (Exception e) {
            return null;
        }
    }

}
