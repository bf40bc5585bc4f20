package golog.core;

import golog.util.FunctionReference;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

/**
 * A value convertor of the configuration, by a lookup table or a function reference.
 */
public class ConvertorFunction implements Function<Object, Object> {

    private final String reference;
    private final TypedFunction<Object, ?> function;
    /**
     * Null for a lookup table.
     */
    private final Method method;

    @SuppressWarnings("unchecked")
    public ConvertorFunction(String reference, TypedFunction<?, ?> function, Method method) {
        this.reference = reference;
        this.function = (TypedFunction<Object, ?>) function;
        this.method = method;
    }

    /**
     * The one function of one argument that the reference names in the base package.
     */
    public static ConvertorFunction of(String basePackage, String reference) {
        List<Method> methods = FunctionReference.listMethods(basePackage, reference, n -> n <= 1, true);
        List<TypedFunction<Object, ?>> functions = FunctionReference.filterFunctions(methods);
        if (functions.size() != 1) {
            throw new RuntimeException(String.format("转换器方法 %s 未找到或存在多个签名(发现%d个)。", reference, functions.size()));
        }
        return new ConvertorFunction(reference, functions.get(0), methods.size() == 1 ? methods.get(0) : null);
    }

    @Override
    public Object apply(Object value) {
        return function.apply(value);
    }
}
