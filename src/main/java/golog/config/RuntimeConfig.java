/*
 * Holds the operation-log settings that other code reads through current(): the scan package, a
 * session supplier, annotation readers, the primary key column, named value convertors and table
 * models. A fresh instance carries defaults. YamlConfig.getInstance fills a new instance through
 * the package-private setters and only then swaps it into the static field. Models are also
 * created lazily whenever a name is looked up.
 */
package golog.config;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableMap;

import golog.core.ConvertorFunction;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.TypedFunction;
import golog.util.CacheToSql;
import golog.util.FunctionReference;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 *
 * 操作日志运行时配置描述
 *
 */
public class RuntimeConfig {
	/**
	 * Global switch for logging; volatile so a value written by the loader is seen by other
	 * threads without locking.
	 */
	public static volatile boolean ENABLE = true;
	/**
	 * The loader assigns this field only after every setter has run, so current() does not hand
	 * out an instance that is still being filled.
	 */
	static volatile RuntimeConfig config = new RuntimeConfig();
    public static RuntimeConfig current(){
        return config;
    }

    private String basePackage = "golog";
    /**
     * 动作发起的java扫描包路径
     *
     * @return
     */
    public String getBasePackage() {
        return basePackage;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    /**
     * Defaults to a supplier yielding null, so getSessionObject returns null until a session
     * supplier is configured.
     */
    private Supplier<?> sessionSupplier = ()->null;

    public Object getSessionObject() {
    	return sessionSupplier != null? sessionSupplier.get() : null;
    }

    /**
     * 会话获取 方法
     *
     * @param sessionSupplier
     */
    void setSessionSupplier(Supplier<?> sessionSupplier) {
        this.sessionSupplier = sessionSupplier;
    }

    /**
     * Keyed by annotation class; method and field readers share this map, so a later reader for
     * the same annotation class replaces the earlier one.
     */
    private Map<Class<?>, TypedFunction<Object, ?>> methodAnnoDescriptors = new HashMap<>();

    /**
     * 通过方法注释获取描述
     *
     * @param annotationClass
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> TypedFunction<T, ?> getMethodAnnotationReader(Class<T> annotationClass) {
    	return methodAnnoDescriptors != null? (TypedFunction<T, ?>) methodAnnoDescriptors.get(annotationClass) : null;
    }

    /**
     *
     * 通过方法注解设置日志注释（xx方法的xx注解的xx属性）
     * Adds to the readers already set, so method and field annotation readers both stay.
     *
     * @param methodAnnoDescriptors
     */
    void setMethodAnnoDescriptors(Map<Class<?>, TypedFunction<Object, ?>> methodAnnoDescriptors) {
        this.methodAnnoDescriptors.putAll(methodAnnoDescriptors);
    }

    private String dbPrimaryKey = "id";

    public String getDbPrimaryKey() {
        return dbPrimaryKey;
    }

    /**
     * 数据库表主键
     * @param dbPrimaryKey
     */
    void setDbPrimaryKey(String dbPrimaryKey) {
        this.dbPrimaryKey = dbPrimaryKey;
    }

    /**
     * Replaced as a whole by setConvertors, unlike models and annotation readers, which are
     * merged.
     */
    private Map<String, ConvertorFunction> convertors = new HashMap<>();

    /**
     * 根据名字查找转换器
     *
     * @param convertorName
     * @return
     */
    public ConvertorFunction lookupConvertor(String convertorName) {
    	return convertors != null? convertors.get(convertorName) : null;
    }

    Map<String, ConvertorFunction> getConvertors() {
        return convertors;
    }

    /**
     * 日志转换器设置
     *
     * @param convertors
     */
    void setConvertors(Map<String, ConvertorFunction> convertors) {
        this.convertors = convertors;
    }

    /**
     * Concurrent because lookupModel adds entries on demand from whichever thread asks.
     */
    private Map<Insensitive, Model> models = new ConcurrentHashMap<>();
    {
    	// Seeds the cache-operations model so a lookup by its name finds it even when the
    	// configuration defines no models.
    	models.put(Insensitive.ofModel(CacheToSql.CACHE_OPS_MODEL.getName()), CacheToSql.CACHE_OPS_MODEL);
    }

    /**
     * 根据名字查找数据库表模型
     *
     * @param insensitiveModelName
     * @return
     */
    public Model lookupModel(Insensitive insensitiveModelName) {
        // An unknown name yields a bare model that is built once and then kept. Its name is the
        // key converted with CaseFormat.UPPER_CAMEL, its only mapping sends the current primary
        // key column to refid, and it has no common fields or convertors. With the default key, an
        // unknown table maps id to refid.
        return models.computeIfAbsent(insensitiveModelName, m->
            Model.of(m.convert(CaseFormat.UPPER_CAMEL), ImmutableMap.of( getDbPrimaryKey(), "refid"), Collections.emptyList(),
                    Collections.emptyMap())
        );
    }

    /**
     * 日志模型设置
     *
     * @param models
     */
    void setModels(Map<Insensitive, Model> models) {
        this.models.putAll(models);
    }

    /**
     * Resolves each configured method reference to the single function that reads an annotation,
     * keyed by that annotation's type.
     */
    static Map<Class<?>, TypedFunction<Object, ?>> getAnnotationDescriptors(String basePackage, List<String> lambdas){
        Map<Class<?>, TypedFunction<Object, ?>> annoDescriptors = new HashMap<>();
        for(String lambda: lambdas){
            List<Method> methods = FunctionReference.listMethods(basePackage, lambda, n -> n == 0, true);
            List<TypedFunction<Object, ?>> annotationGetters = FunctionReference.filterFunctions(methods).stream()
                    .filter(f -> f.getInputType().isAnnotation()).collect(Collectors.toList());
            // Zero candidates and several candidates both fail, so an ambiguous reference stops
            // loading instead of one of them being picked.
            if (annotationGetters.isEmpty() || annotationGetters.size() > 1) {
                throw new RuntimeException(String.format("指向Annotation的方法 %s 未找到或存在多个签名(发现%d个)。", lambda, annotationGetters.size()));
            }
            annoDescriptors.put(annotationGetters.get(0).getInputType(), annotationGetters.get(0));
        }
        return annoDescriptors;
    }

}
