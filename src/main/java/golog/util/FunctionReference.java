/*
 * Turns a text reference "Class::method" into reflective Method objects and wraps them as callable
 * functions or suppliers. listMethods splits the reference, finds the classes through findClasses
 * and keeps the methods whose name and parameter count fit. filterFunctions and filterSuppliers
 * then sort those methods by shape and route every call through invoke, which wraps reflection
 * failures in a RuntimeException.
 */
package golog.util;

import golog.core.TypedFunction;
import golog.core.TypedSupplier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * Methods named by a reference "Class::method".
 */
public class FunctionReference {

    /**
     * A full class name is loaded as written; a simple one is looked up in the base package and
     * its subpackages.
     */
    public static List<Method> listMethods(String basePackage, String reference, IntPredicate parameterCount, boolean publicOnly) {
        String[] parts = reference.split("::");
        // split drops trailing empty parts, so "Order::" gives one part and "A::b::c" gives three;
        // both are rejected here.
        if (parts.length != 2) {
            throw new RuntimeException(String.format("方法引用 %s 格式错误，应为 Class::method", reference));
        }
        List<Method> methods = new ArrayList<>();
        for (Class<?> type : findClasses(basePackage, parts[0].trim())) {
            // publicOnly takes public methods including inherited ones; otherwise only methods
            // declared on the class itself, of any access.
            for (Method method : publicOnly ? type.getMethods() : type.getDeclaredMethods()) {
                // Bridge methods are skipped so a generic or covariant override is not listed
                // twice; the name is compared after trimming.
                if (method.getName().equals(parts[1].trim()) && !method.isBridge() && parameterCount.test(method.getParameterCount())) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    private static List<Class<?>> findClasses(String basePackage, String className) {
        ClassLoader loader = ClassUtils.getDefaultClassLoader();
        List<Class<?>> ret = new ArrayList<>();
        try {
            // A dot marks a full class name, which is loaded directly; a missing class ends in the
            // RuntimeException below.
            if (className.contains(".")) {
                ret.add(ClassUtils.forName(className, loader));
                return ret;
            }
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
            SimpleMetadataReaderFactory readers = new SimpleMetadataReaderFactory(loader);
            String pattern = "classpath*:" + ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/" + className + ".class";
            for (Resource resource : resolver.getResources(pattern)) {
                ret.add(ClassUtils.forName(readers.getMetadataReader(resource).getClassMetadata().getClassName(), loader));
            }
            return ret;
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(String.format("类 %s 未找到", className), e);
        }
    }

    /**
     * Static methods of one argument, and instance methods of none whose input is the declaring
     * type, such as an annotation.
     */
    public static List<TypedFunction<Object, ?>> filterFunctions(List<Method> methods) {
        return methods.stream().filter(m -> Modifier.isStatic(m.getModifiers()) ? m.getParameterCount() == 1 : m.getParameterCount() == 0)
                .map(m -> new TypedFunction<Object, Object>() {
                    @Override
                    public Class<?> getInputType() {
                        return Modifier.isStatic(m.getModifiers()) ? m.getParameterTypes()[0] : m.getDeclaringClass();
                    }

                    @Override
                    public Object apply(Object input) {
                        // A static method gets input as its one argument; an instance method is
                        // called on input with no arguments.
                        return Modifier.isStatic(m.getModifiers()) ? invoke(m, null, input) : invoke(m, input);
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Static methods of no argument.
     */
    public static List<TypedSupplier<?>> filterSuppliers(List<Method> methods) {
        return methods.stream().filter(m -> Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0)
                .map(m -> (TypedSupplier<?>) () -> invoke(m, null)).collect(Collectors.toList());
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            // The target's own exception arrives as InvocationTargetException and stays reachable
            // as the cause of the wrapper.
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(String.format("调用 %s 时出错，参数: %s", method, Arrays.toString(args)), e);
        }
    }
}
