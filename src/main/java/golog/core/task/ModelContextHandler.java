/*
 * Attaches model data to a call's stack node before the rest of the handler chain runs. For each
 * ModelContext annotation on the node's method, an id is read from the node context and turned
 * into "model:id" strings, and the backend loads those models. The annotation's field scripts are
 * then evaluated against the loaded models, and their results are merged into the node context.
 * Annotation values are parsed once per method and cached in a processor. That processor then acts
 * as the script environment on every later call, holding params, model and context between the
 * assignments in process and the script evaluation.
 */
package golog.core.task;

import com.google.common.collect.ImmutableList;

import golog.annotation.ModelContext;
import golog.core.GologTask;
import golog.core.Insensitive;
import golog.core.StackNode;
import golog.exp.IScript;
import golog.exp.ScriptEnv;
import golog.model.ModelPO;
import golog.plugin.IBackend;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ModelContextHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelContextHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        // Nodes without a method get no model context, but the chain below still runs.
        if (node.getMethod() != null) {
            Map<String, Object> modelContext = apply(node.getMethod(), node, node.getParameters());
            // An empty map comes back when no annotation value was well-formed or when every
            // lookup gave nothing, so the context is left untouched in those cases.
            if (modelContext != null && !modelContext.isEmpty()) {
                node.contextPut(modelContext);
            }
        }
        // Runs after the context is filled, so handlers further down the chain see the added
        // entries.
        getNextHandler().handle(node, task);
    }

    /**
     * @param method method
     * @param node   node
     * @return nullable
     */
    static Map<String, Object> apply(Method method, StackNode node, Object[] params) {
        // getAnnotationsByType also returns repeated annotations, so one method can carry several
        // ModelContext entries, and each is handled in turn.
        ModelContext[] mcs = method.getAnnotationsByType(ModelContext.class);
        if (mcs.length <= 0) {
            return null;
        }
        ModelContextProcessor mcp = ModelContextProcessor.of(method, mcs);
        return mcp.process(method, node, params);
    }

    /**
     * Acts as its own script environment: process sets params, model and context on itself and
     * then evaluates each script with this as the environment.
     */
    public static class ModelContextProcessor extends ScriptEnv {

        /**
         * The whole value must be two word-character names joined by one colon, such as
         * "order:orderId". Anything else, like a space or a dot, fails the match and is recorded
         * as an error.
         */
        private static final Pattern PARAM = Pattern.compile("(\\w+):(\\w+)");

        /**
         * Holds one pair per well-formed annotation. It stays null when none parsed, which process
         * treats as nothing to do.
         */
        private List<Pair<ModelContext, Function<StackNode, List<String>>>> fModelIdList;

        /**
         * Holds the format errors found while building the processor. They are logged on every
         * process call, not only the first.
         */
        private final List<String> preProcessErrors = new ArrayList<>();

        /**
         * Keyed by Method, so the annotations passed to of are read only the first time a method
         * is seen.
         */
        private static final Map<Method, ModelContextProcessor> MCP_CACHE = new ConcurrentHashMap<>(1024);

        public static ModelContextProcessor of(Method method, ModelContext[] mcs) {
            // One processor serves every call of the method. The fields params, model and context
            // on it are overwritten by each process call, so process is synchronized.
            return MCP_CACHE.computeIfAbsent(method, m -> {
                ModelContextProcessor processor = new ModelContextProcessor();
                assert mcs.length > 0;
                List<Pair<ModelContext, Function<StackNode, List<String>>>> fModelIdList = new ArrayList<>();
                for (ModelContext mc : mcs) {
                    Matcher matcher = PARAM.matcher(mc.value());
                    if (matcher.matches()) {
                        String modelName = matcher.group(1);
                        String modelCtxRef = matcher.group(2);
                        // Trace: for "order:orderId" and a context value of [3, 4], this returns
                        // ["order:3", "order:4"]. A single value 7 gives ["order:7"], and a
                        // missing value gives null.
                        Function<StackNode, List<String>> right = node -> {
                            Object obj = node.contextGet(modelCtxRef);
                            if (obj instanceof Collection) {
                                return ((Collection<?>) obj).stream()
                                        .map(e -> modelName + ":" + e)
                                        .collect(Collectors.toList());
                            }
                            if (obj != null) {
                                return ImmutableList.of(modelName + ":" + obj.toString());
                            }
                            return null;
                        };
                        fModelIdList.add(Pair.of(mc, right));
                    } else {
                        processor.preProcessErrors.add(String.format("定义在  %s.%s 上的ModelContext.value()格式错误：%s", method.getDeclaringClass().getName(), method.getName(), mc.value()));
                    }
                }
                // Leaving the field null when no annotation parsed lets process return early.
                if (!fModelIdList.isEmpty()) {
                    processor.fModelIdList = fModelIdList;
                }
                // Records the method as declaring class name dot method name, the same form the
                // warnings in process use.
                processor.setMethodPosition(String.format("%s.%s", method.getDeclaringClass().getName(), method.getName()));
                return processor;
            });
        }

        public synchronized Map<String, Object> process(Method method, StackNode contextNode, Object[] args) {
            if (!this.preProcessErrors.isEmpty()) {
                for (String error : this.preProcessErrors) {
                    LOGGER.warn(error);
                }
            }
            // With no well-formed annotation this returns an empty, non-null map, which handle
            // skips.
            if (this.fModelIdList == null) {
                return Collections.emptyMap();
            }
            // Scripts read the call's arguments through this field.
            this.params = args;
            Map<String, Object> contexts = new HashMap<>();
            for (Pair<ModelContext, Function<StackNode, List<String>>> p : this.fModelIdList) {
                List<String> modelIds = p.getValue().apply(contextNode);
                // Null or empty ids mean the context lacked the referenced key. That annotation is
                // skipped, and later ones still run.
                if (CollectionUtils.isEmpty(modelIds)) {
                    LOGGER.warn(String.format("方法 %s.%s 上的ModelContext注解无法在上下文中找到 %s 字段", method.getDeclaringClass().getName(), method.getName(), p.getKey().value()));
                    continue;
                }
                // The backend is looked up per annotation, so a missing backend produces one
                // warning for each annotation that had ids.
                IBackend backend = IBackend.Helper.current();
                if (backend == null) {
                    LOGGER.warn("golog.plugin.IBackend 插件未配置，请检查配置");
                    continue;
                }
                List<ModelPO> models = backend.listModelEntity(modelIds);
                if (CollectionUtils.isEmpty(models)) {
                    LOGGER.warn(String.format("方法 %s.%s 上的ModelContext注解，以下modelId查询无结果: %s", method.getDeclaringClass().getName(), method.getName(), modelIds.toString()));
                    continue;
                }
                // 把数据库数据转换成兼容不同大小写脚本实体（表达式）
                if (models.size() == 1) {
                    // A single result is exposed as one entity and several results as a list, so
                    // scripts see a different shape depending on how many ids matched.
                    this.model = Insensitive.encodeAndViewEntity(models.get(0).getEntity());
                } else {
                    this.model = models.stream().map(ModelPO::getEntity).map(Insensitive::encodeAndViewEntity).collect(Collectors.toList());
                }
                // Set after model, so the scripts below see both this annotation's models and the
                // node's current context.
                this.context = contextNode.contextView();
                for (String f : p.getKey().fields()) {
                    IScript s = IScript.ofEntity(f);
                    if (s != null) {
                        // Keys from later scripts or annotations replace earlier ones with the
                        // same name.
                        contexts.putAll(s.eval(this));
                    } else {
                        LOGGER.warn(String.format("方法 %s.%s 上的ModelContext注解，脚本 %s 无法解析", method.getDeclaringClass().getName(), method.getName(), f));
                    }
                }
            }
            return contexts;
        }

    }
}
