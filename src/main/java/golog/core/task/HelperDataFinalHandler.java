/*
 * After the remaining handlers in the chain have run, this turns each helper hint on a stack node
 * that has a non-blank API name into an InvokeLog and adds it to the node's invoke logs. Each log
 * gets its response and requests in loggable form via serialize, index terms drawn from those
 * values, and a secondary flag. The flag is set when the class of any raw value carries
 * SecondaryLog. The per-class answer to that annotation check is cached in a static concurrent map
 * shared by all handler instances.
 */
package golog.core.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import golog.annotation.SecondaryLog;
import golog.core.GologTask;
import golog.core.StackNode;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.plugin.SpringMvcInterceptor;
import golog.util.ReadableIndexer;
import golog.util.TypeHintUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperDataFinalHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelperDataFinalHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        // process task first
        getNextHandler().handle(node, task);
        // A node without hints adds nothing, but the downstream handlers above have already run
        // for it.
        if (node.getHelperHints() == null || node.getHelperHints().isEmpty()) {
            return;
        }
        for (HelperData hd : node.getHelperHints()) {
            if (StringUtils.isBlank(hd.getApiName())) {
                continue;
            }
            InvokeLog log = new InvokeLog();
            log.setUuid(task.getUuid());
            log.setType(hd.getApiType());
            log.setApi(hd.getApiName());
            log.setMills(hd.getMills());
            // Nodes without a method leave service and serviceClass unset on the log.
            if (null != node.getMethod()) {
                log.setService(node.getMethod().getDeclaringClass().getSimpleName());
                log.setServiceClass(node.getMethod().getDeclaringClass().getName());
            }
            log.setResponse(serialize(hd.getResponse()));
            // A null request array becomes an empty list, so the index step below can stream it
            // without a null check.
            log.setRequests(hd.getRequests() == null ? Collections.emptyList() : Stream.of(hd.getRequests()).map(HelperDataFinalHandler::serialize).collect(Collectors.toList()));
            // Index terms come from the serialized response followed by each serialized request,
            // each passed through ReadableIndexer.shortens, with repeated terms dropped by
            // distinct.
            log.setIndex(Stream.concat(Stream.of(log.getResponse()), log.getRequests().stream()).flatMap(o -> ReadableIndexer.shortens(o).stream()).distinct().collect(Collectors.toList()));
            // The check looks at the raw, unserialized objects, because serialization may turn
            // them into maps or class names and lose their class.
            if (isSecondary(hd.getResponse()) || (hd.getRequests() != null && Stream.of(hd.getRequests()).anyMatch(HelperDataFinalHandler::isSecondary))) {
                log.setSecondary(true);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("task [%s] handle hint %s to log %s", task.getThreadName(), JSON.toJSONString(hd), JSON.toJSONString(log)));
            }
            node.getInvokeLogs().add(log);
        }
    }

    /**
     * Keyed by runtime class, so the reflective annotation lookup runs once per class; the initial
     * capacity is 4096.
     */
    private static final Map<Class<?>, Boolean> SECONDARY_LOG_TYPES = new ConcurrentHashMap<>(1 << 12);

    private static final boolean isSecondary(Object v) {
        if (v == null) {
            return false;
        }
        return SECONDARY_LOG_TYPES.computeIfAbsent(v.getClass(), c -> {
            return c.getAnnotation(SecondaryLog.class) != null;
        });
    }

    private static final Object serialize(Object v) {
        if (v == null) {
            return null;
        }
        // A throwable becomes a map of class, message, at most 20 frames not matched by isNegtive,
        // and its cause serialized the same way.
        if (v instanceof Throwable) {
            Map<String, Object> result = new HashMap<>();
            result.put("class", v.getClass().getName());
            if (((Throwable) v).getMessage() != null) {
                result.put("message", ((Throwable) v).getMessage());
            }
            if (((Throwable) v).getStackTrace() != null) {
                List<String> stackTrace = Arrays.stream(((Throwable) v).getStackTrace())
                        .filter(s -> !SpringMvcInterceptor.isNegtive(s.getClassName()))
                        .limit(20L)
                        .map(StackTraceElement::toString)
                        .collect(Collectors.toList());
                result.put("stackTrace", stackTrace);
            }
            if (((Throwable) v).getCause() != null) {
                result.put("cause", serialize(((Throwable) v).getCause()));
            }
            return result;
        }
        // Values whose class TypeHintUtil reports as safe are kept as the same object.
        if (TypeHintUtil.serializeTest(v.getClass()).isSafe()) {
            return v;
        }
        // Otherwise, when safeSerialize is set, fastjson converts the value; a resulting
        // JSONObject is copied into a plain HashMap.
        if (TypeHintUtil.serializeTest(v.getClass()).safeSerialize) {
            Object t = JSON.toJSON(v);
            if (t instanceof JSONObject) {
                return new HashMap<>((JSONObject) t);
            }
            return t;
        }
        // Any other value is reduced to its class name, e.g. a value of class a.b.C is logged as
        // "a.b.C".
        return v.getClass().getName();
    }
}
