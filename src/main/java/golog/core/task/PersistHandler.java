/*
 * Persists everything recorded during a task once the rest of the handler chain has finished.
 * Stack and invoke logs are kept for every node, and detail and operation logs only for nodes that
 * ended without error, each merged with its node's context. Operation logs marked distinct are
 * first split into one copy per model changed in the node's branch. Each log's note is then
 * rendered by evaluating scripts for its placeholders or, when it has none, passed through the
 * I18n plugin. The task's ActionLog is stored with the given node's context and lends its
 * controller fields to the detail and operation logs before those are written.
 */
package golog.core.task;

import golog.core.GologTask;
import golog.core.I18n;
import golog.core.Insensitive;
import golog.core.StackNode;
import golog.exp.IScript;
import golog.exp.ScriptEnv;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.OperationLog;
import golog.model.StackLog;
import golog.plugin.IBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Golog的任务持久化类
 */
public class PersistHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        // process task first
        getNextHandler().handle(node, task);

        // The backend is checked after the chain ran, so the task is still processed when no
        // backend exists; only persistence is skipped.
        IBackend backend = IBackend.Helper.current();
        if (backend == null) {
            return;
        }
        List<DetailLog> detailLogs = new ArrayList<>();
        List<OperationLog> operationLogs = new ArrayList<>();
        List<StackLog> stackLogs = new ArrayList<>();
        List<InvokeLog> invokeLogs = new ArrayList<>();
        // Walks the nodes that the given node yields as an Iterable, filling all four lists before
        // any backend call.
        for (StackNode n : node) {
            StackLog stack = StackLog.of(n);
            if (stack != null) {
                stack.setUuid(task.getUuid());
                stackLogs.add(stack);
            }
            invokeLogs.addAll(n.getInvokeLogs());

            // A failed node still contributes its stack and invoke logs, but its detail and
            // operation logs are dropped.
            if (n.getError() != null) {
                continue;
            }
            Map<String, Object> nodeContextMap = n.contextMap();
            for (DetailLog detailLog : n.getDetailLogs()) {
                // Node context goes in first and the log's context second, so a key set on the log
                // wins. For example, node {user: a} with log {user: b} stores user b.
                Map<String, Object> ctx = new HashMap<>(nodeContextMap);
                if (detailLog.getContext() != null) {
                    ctx.putAll(detailLog.getContext());
                }
                detailLog.setContext(ctx);
                detailLog.indexContext();
                detailLogs.add(detailLog);
            }
            for (OperationLog operationLog : n.getOperationLogs()) {
                // One operation log can expand into several here, or into none when the distinct
                // filter matches no model.
                for (OperationLog distinctLog : distinct(operationLog, n, task)) {
                    Map<String, Object> ctx = new HashMap<>(nodeContextMap);
                    if (distinctLog.getContext() != null) {
                        ctx.putAll(distinctLog.getContext());
                    }
                    distinctLog.setContext(ctx);
                    distinctLog.indexContext();
                    operationLogs.add(distinctLog);
                }
            }
        }

        // Stack logs are written even when the task has no action.
        backend.appendStackLog(stackLogs);
        // partitioningBy always makes both groups, so an empty one is handed on as an empty list.
        Map<Boolean, List<InvokeLog>> primaryAndSecondaryInvokeLogs = invokeLogs
                .stream()
                .collect(Collectors.partitioningBy(InvokeLog::isSecondary));
        backend.appendInvokeLogs(primaryAndSecondaryInvokeLogs.get(Boolean.FALSE));
        backend.appendSecondaryInvokeLogs(primaryAndSecondaryInvokeLogs.get(Boolean.TRUE));

        ActionLog action = task.getAction();
        if (action != null) {
            // The action gets the given node's context map, not the per-node merged contexts built
            // for the logs.
            action.setContext(node.contextMap());
            action.indexContext();
            // A failure here is only logged, so the remaining logs are still written.
            try {
                backend.appendAction(action);
            } catch (Exception e) {
                LOGGER.warn(String.format("持久化 %s.%s 的ActionLog时报错", action.getController(), action.getOperation()), e);
            }
            // This runs after appendAction but before the detail and operation logs are written,
            // so the stored rows carry the controller fields. Without an action, those fields stay
            // as recorded.
            Stream.concat(detailLogs.stream(), operationLogs.stream()).forEach(log -> {
                log.setController(action.getController());
                log.setControllerName(action.getControllerName());
                log.setControllerPath(action.getControllerPath());
            });
        }

        backend.appendDetailLogs(detailLogs);

        backend.appendOperations(operationLogs);
    }

    /**
     * @return 返回handle时产生的新对象
     */
    @SuppressWarnings("unchecked")
    static List<OperationLog> distinct(OperationLog opLog, StackNode node, GologTask task) {
        // Collects the logs to return: copies per model when distinct, otherwise the input log
        // itself.
        List<OperationLog> distincted = new ArrayList<>();
        if (opLog.isDistinct()) {
            // Keeps one ModelLog per modelId, the last one in branch order when an id repeats. The
            // resulting order follows the map, not the branch.
            List<ModelLog> modelLogs = node
                    .getBranchModelLogs()
                    .stream()
                    .collect(
                            Collectors.toMap(ModelLog::getModelId, Function.identity(), (a, b) -> b))
                    .entrySet()
                    .stream()
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
            // Model names are compared through Insensitive.ofModel, and blank names are ignored.
            // An empty set lets every model pass.
            Set<Insensitive> distinctModels = (opLog.getDistinctModels() != null) ?
                    Stream.of(opLog.getDistinctModels()).filter(StringUtils::isNotBlank).map(Insensitive::ofModel).collect(Collectors.toSet()) : Collections.emptySet();
            if (!modelLogs.isEmpty()) {
                for (ModelLog ml : modelLogs) {
                    // If every model is filtered out, the result is empty and this operation log
                    // is not persisted at all.
                    if (!distinctModels.isEmpty() && !distinctModels.contains(Insensitive.ofModel(ml.getModelName()))) {
                        continue;
                    }
                    OperationLog tmp = new OperationLog();
                    // Each copy starts from the original's properties and then takes the model's
                    // name, id, relations and the ModelLog itself, which explain uses for prev and
                    // curr.
                    BeanUtils.copyProperties(opLog, tmp);
                    tmp.setModelName(ml.getModelName());
                    tmp.setModelId(ml.getModelId());
                    tmp.setRelationNames(ml.getRelationNames());
                    tmp.setRelationIds(ml.getRelationIds());
                    tmp.setModel(ml);
                    distincted.add(tmp);
                }
            } else {
                // With no model logs in the branch, the original log is kept unchanged.
                distincted.add(opLog);
            }
        } else {
            distincted.add(opLog);
        }
        Iterator<OperationLog> iter = distincted.iterator();
        while (iter.hasNext()) {
            OperationLog log = iter.next();
            // A failing note is logged, and the log is still returned with whatever explain set
            // before the failure.
            try {
                explain(log, node, task);
            } catch (RuntimeException e) {
                LOGGER.warn(String.format("处理OperationLog(note=%s)时错误", log.getNote()), e);
            }
        }
        return distincted;
    }

    /**
     * Matches {name} with an identifier or {digits}. A mix such as {1a} is not a placeholder.
     */
    static Pattern NOTE_ARG = Pattern.compile("\\{([a-zA-Z_]\\w*|\\d+)\\}");

    /**
     * 解析该operation日志，注意设置了{@link OperationLog#distinct}后，注意site对象修改
     */
    static boolean explain(OperationLog log, StackNode node, GologTask task) {
        // A fresh environment is built for each log from the node's method, parameters and the
        // task.
        ScriptEnv env = ScriptEnv.of("LogOperation", node.getMethod(), node.getParameters(), node, task);
        if (log.isDistinct() && log.getModel() != null) {
            // curr is prev overlaid with the changes, so unchanged fields stay visible: prev {a:
            // 1, b: 2} and curr {b: 3} give curr {a: 1, b: 3}.
            Map<String, Object> curr = new HashMap<String, Object>(log.getModel().getPrev());
            curr.putAll(log.getModel().getCurr());
            env.setPrev(Insensitive.encodeAndViewEntity(log.getModel().getPrev()));
            env.setCurr(Insensitive.encodeAndViewEntity(curr));
        }

        String note = log.getNote();

        boolean explained = false;
        Matcher m = NOTE_ARG.matcher(note);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            String exp;
            try {
                // A numeric placeholder picks a script from args, so {0} with args ["user.name"]
                // evaluates user.name. An out-of-range index throws out of explain, and distinct
                // catches it.
                int argIndex = Integer.parseInt(m.group(1));
                if (log.getArgs() == null || argIndex >= log.getArgs().length) {
                    throw new RuntimeException(String.format("%s 中使用的第 %d 个参数没有给出", env.getMethodPosition(), argIndex));
                }
                exp = log.getArgs()[argIndex];
            } catch (NumberFormatException nfe) {
                // An identifier placeholder is itself the script, so {status} evaluates status.
                exp = m.group(1);
            }
            Object result = IScript.evalOper(exp, env, node);
            // A null result is logged and rendered as " ? ". A Date is formatted for the task
            // locale, and any other value uses toString.
            if (result == null) {
                LOGGER.warn(String.format("%s 中的脚本 %s 返回null或者复杂对象", env.getMethodPosition(), exp));
            }
            // the evaluated text is literal, so '$' and '\' must not be read as group references
            m.appendReplacement(buf, Matcher.quoteReplacement(
                    result != null ? ((result instanceof Date) ? I18n.date(task.getLocale(), (Date) result) : result.toString()) : " ? "));
            explained = true;
        }
        m.appendTail(buf);
        // The rendered text is used only if at least one placeholder was found. Otherwise the note
        // becomes a template for the I18n plugin, which gets each arg evaluated as a script;
        // without a plugin, the note is kept as written.
        if (explained) {
            note = buf.toString();
        } else if (I18n.PLUGIN != null) {
            Object[] args = (log.getArgs() == null ? new Object[0] :
                    Arrays.stream(log.getArgs())
                            .map(arg -> {
                                Object evaluated = IScript.evalOper(arg, env, node);
                                if (evaluated == null) {
                                    LOGGER.warn(String.format("%s 中的脚本 %s 返回null或者复杂对象", env.getMethodPosition(), arg));
                                }
                                return evaluated;
                            })
                            .toArray());
            note = I18n.oper(task.getLocale(), note, args);
        }
        // 最后处理DetailLog
        List<String> notes = new ArrayList<>();
        List<String> operations = new ArrayList<>();
        notes.add(note);
        // The first entry always describes this log itself, and a node without a method is named
        // "untracked".
        operations.add(node.getMethod() != null ? node.getMethod().getName() : "untracked");
        // A distinct log with details also carries its model's detail notes and operations after
        // its own.
        if (log.isDistinct() && log.isDetails() && (log.getModel() != null && log.getModel().getDetailLog() != null)) {
            notes.addAll(log.getModel().getDetailLog().getNotes());
            operations.addAll(log.getModel().getDetailLog().getOperations());
        }
        log.setOperations(operations);
        log.setNotes(notes);
        // Returns false only when details were requested for a distinct log but no model detail
        // log existed. distinct ignores this result.
        return (!log.isDistinct() || !log.isDetails() || (log.getModel() != null && log.getModel().getDetailLog() != null));
    }
}
