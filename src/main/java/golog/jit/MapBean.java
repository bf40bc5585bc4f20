package golog.jit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.commons.lang3.StringUtils;

/**
 * A map read through the methods of an interface: x() gives a Property of key "x", getX() the
 * value of key "x". A map value read as a MapBean type is wrapped in that type's class.
 */
public interface MapBean extends Map<String, Object> {

    /**
     * Compiles, once, a class that extends LinkedHashMap and implements the type. It is defined in
     * the type's own class loader beside it, so it can also be loaded by name. When strict is true,
     * reading a key that the map does not hold throws IllegalStateException; when false, it gives
     * null.
     */
    @SuppressWarnings("unchecked")
    static <T extends MapBean> Class<? extends T> compile(Class<T> type, boolean strict) {
        String name = type.getName() + (strict ? "$StrictBean" : "$Bean");
        synchronized (type) {
            try {
                return (Class<? extends T>) Class.forName(name, false, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not compiled yet
            }
            InvocationHandler handler = (bean, method, args) -> {
                Map<String, Object> map = (Map<String, Object>) bean;
                String methodName = method.getName();
                if (methodName.startsWith("get") && methodName.length() > 3) {
                    return value(map, StringUtils.uncapitalize(methodName.substring(3)), method.getGenericReturnType(), strict);
                }
                Type valueType = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                return (Property<Object>) () -> value(map, methodName, valueType, strict);
            };
            return new ByteBuddy()
                    .subclass(LinkedHashMap.class)
                    .implement(type)
                    .name(name)
                    .method(ElementMatchers.isAbstract())
                    .intercept(InvocationHandlerAdapter.of(handler))
                    .make()
                    .load(type.getClassLoader(), ClassLoadingStrategy.Default.INJECTION)
                    .getLoaded().asSubclass(type);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object value(Map<String, Object> map, String key, Type type, boolean strict) {
        if (strict && !map.containsKey(key)) {
            throw new IllegalStateException(String.format("缺少配置项: %s", key));
        }
        Object value = map.get(key);
        Class<?> rawType = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value instanceof Map && MapBean.class.isAssignableFrom(rawType) && !rawType.isInstance(value)) {
            try {
                MapBean bean = compile(rawType.asSubclass(MapBean.class), strict).getDeclaredConstructor().newInstance();
                bean.putAll((Map<String, Object>) value);
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
