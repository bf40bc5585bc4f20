/*
 * Drives Processor over hand-built StackNode trees and checks what ValraraBackend stores: action,
 * stack, invoke, detail and operation logs. Operation notes are filled from the node's model
 * context, its arguments and its model logs. Each test instance gets its own backend on a
 * MongoTemplate over MongoStandIn, and the assertions expect the store to start empty. addTask and
 * addFeatureTask results are polled with await, while process is checked right after it returns.
 * The last test runs one ModelContextProcessor on two threads at once.
 */
package golog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClients;

import golog.annotation.ModelContext;
import golog.annotation.SecondaryLog;
import golog.config.RuntimeConfig;
import golog.core.task.ModelContextHandler.ModelContextProcessor;
import golog.model.ActionLog;
import golog.model.DetailLog;
import golog.model.HelperData;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.plugin.ValraraBackend;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mongostub.MongoStandIn;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

class ProcessorTest {

    @SecondaryLog
    static class Audit {
    }

    /**
     * The model id order:orderId takes orderId from the node context. orderNo=model.orderNo names
     * the context key, and the bare model.status lands under status. The entity keeps its number
     * under ORDER_NO, yet the test expects model.orderNo to find it.
     */
    @ModelContext(value = "order:orderId", fields = {"orderNo=model.orderNo", "model.status"})
    public void handle(Long orderId) {
    }

    public void cancel(String reason) {
    }

    /**
     * The first field sleeps 500 ms inside the evaluation, so two calls started 200 ms apart are
     * evaluating at the same time.
     */
    @ModelContext(value = "order:orderId", fields = {"wait=T(java.lang.Thread).sleep(500)", "model.orderNo"})
    public void recheck(Long orderId) {
    }

    private final MongoTemplate mongoTemplate = new MongoTemplate(MongoClients.create(MongoStandIn.start()), "golog");
    private final ValraraBackend backend = new ValraraBackend();

    {
        backend.setMongoTemplate(mongoTemplate);
        backend.init();
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 s), then asserts once more so that a timeout
     * fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private StackNode root(String controller) throws Exception {
        StackNode root = new StackNode(null, ProcessorTest.class.getMethod("handle", Long.class), new Object[] {7L});
        ActionLog action = new ActionLog();
        action.setController(controller);
        root.setAction(action);
        return root;
    }

    private static OperationLog operation(String note, String... args) {
        OperationLog log = new OperationLog();
        log.setNote(note);
        log.setArgs(args);
        return log;
    }

    private static ModelLog modelLog(String modelId, Map<String, Object> prev, Map<String, Object> curr, DetailLog detail) {
        ModelLog log = new ModelLog();
        log.setModelName("Order");
        log.setModelId(modelId);
        log.setPrev(prev);
        log.setCurr(curr);
        log.setDetailLog(detail);
        return log;
    }

    /**
     * The explained notes, each the first of its log's notes.
     */
    private List<String> notes() {
        // Sorted so that comparisons do not depend on storage order.
        return backend.queryOperationsByPage(new QueryDTO()).getLeft().stream().map(l -> l.getNotes().get(0)).sorted().collect(Collectors.toList());
    }

    @Test
    void storesTheLogsOfACallTree() throws Exception {
        ModelPO order = new ModelPO();
        order.setModelName("order");
        order.setModelId("order:7");
        order.setEntity(Map.of("id", 7, "ORDER_NO", "N7", "status", 1));
        backend.upsertModelEntity(order);

        StackNode root = root("OrderController");
        root.contextPut(Map.of("orderId", 7));
        StackNode cancel = new StackNode(root, ProcessorTest.class.getMethod("cancel", String.class), new Object[] {"超时"});
        // {orderNo} is read from the context and {0} from this node's first argument, giving 订单 N7
        // 取消: 超时.
        cancel.getOperationLogs().add(operation("订单 {orderNo} 取消: {0}", "params[0]"));
        HelperData pay = new HelperData();
        pay.setApiName("pay");
        // The stored response keeps the cause's message under cause, as checked further down.
        pay.setResponse(new RuntimeException("支付失败", new IllegalStateException("余额不足")));
        HelperData audit = new HelperData();
        audit.setApiName("audit");
        audit.setRequests(new Object[] {new Audit()});
        cancel.getHelperHints().addAll(Arrays.asList(pay, audit));
        cancel.exit(null, null);

        StackNode update = new StackNode(root, ProcessorTest.class.getMethod("cancel", String.class), new Object[] {"改价"});
        DetailLog detail = new DetailLog();
        detail.setNotes(Arrays.asList("字段 状态 由 1 变为 2"));
        detail.setOperations(Arrays.asList("cancel"));
        update.getDetailLogs().add(detail);
        update.getModelLogs().add(modelLog("Order:7", Map.of("orderNo", "N7", "status", 1), Map.of("status", 2), detail));
        // Order:8 has no detail log, so its note gets nothing appended.
        update.getModelLogs().add(modelLog("Order:8", Map.of("orderNo", "N8", "status", 1), Map.of("status", 3), null));
        // Both curr maps hold only status, yet the expected notes show N7 and N8, so curr.orderNo
        // is expected to take the prev value. With distinct set, each model log of the node yields
        // its own note, and details appends the linked detail log's notes after it.
        OperationLog distinct = operation("订单 {0} 状态变为 {1}", "curr.orderNo", "curr.status");
        distinct.setDistinct(true);
        distinct.setDetails(true);
        update.getOperationLogs().add(distinct);
        update.exit(null, null);

        StackNode failed = new StackNode(root, ProcessorTest.class.getMethod("cancel", String.class), new Object[] {"x"});
        failed.getOperationLogs().add(operation("不会保存"));
        // A node exited with an error keeps its stack log with the error message, but its
        // operation log is not saved, so only three notes appear.
        failed.exit(null, new IllegalStateException("失败"));
        root.exit(null, null);

        Processor.addTask(root);
        String uuid = root.getAction().getUuid();
        await(() -> notes().size() == 3);

        ActionLog action = backend.queryActionByUuid(uuid);
        assertEquals("N7", action.getContext().get("orderNo"));
        assertEquals(1, action.getContext().get("status"));
        QueryDTO byUuid = new QueryDTO();
        byUuid.setUuid(uuid);
        List<StackLog> stacks = backend.queryList(byUuid, StackLog.class);
        // The root and its three children, the failed one included.
        assertEquals(4, stacks.size());
        assertEquals(1, stacks.stream().filter(s -> "失败".equals(s.getErrorMessage())).count());
        List<InvokeLog> invokes = backend.queryList(byUuid, InvokeLog.class);
        assertEquals(1, invokes.size());
        Map<?, ?> cause = (Map<?, ?>) ((Map<?, ?>) invokes.get(0).getResponse()).get("cause");
        assertEquals("余额不足", cause.get("message"));
        assertEquals(1, mongoTemplate.count(new Query(), "SecondaryInvokeLog_QueryDTO"));
        DetailLog storedDetail = backend.queryLogsPage(new QueryDTO()).getLeft().get(0);
        assertEquals("OrderController", storedDetail.getController());
        assertEquals("N7", storedDetail.getContext().get("orderNo"));

        assertEquals(Arrays.asList("订单 N7 取消: 超时", "订单 N7 状态变为 2", "订单 N8 状态变为 3"), notes());
        Map<String, List<String>> notes = backend.queryOperationsByPage(new QueryDTO()).getLeft().stream()
                .collect(Collectors.toMap(l -> l.getNotes().get(0), OperationLog::getNotes));
        assertEquals(Arrays.asList("订单 N7 状态变为 2", "字段 状态 由 1 变为 2"), notes.get("订单 N7 状态变为 2"));
        assertEquals(Arrays.asList("订单 N8 状态变为 3"), notes.get("订单 N8 状态变为 3"));
    }

    @Test
    void disabledDeferredAndUnexplainedTasks() throws Exception {
        StackNode disabled = root("Disabled");
        disabled.getOperationLogs().add(operation("关闭时"));
        // ENABLE is static; the finally block restores it so that later tests are not left
        // disabled.
        RuntimeConfig.ENABLE = false;
        try {
            // The disabled task leaves nothing to find right after process returns.
            Processor.process(new GologTask(disabled));
        } finally {
            RuntimeConfig.ENABLE = true;
        }
        assertEquals(0, backend.queryOperationsByPage(new QueryDTO()).getLeft().size());

        StackNode unexplained = root("Unexplained");
        // Placeholder {3} has no matching argument among the single one given, so the note is kept
        // as written and notes stays null.
        unexplained.getOperationLogs().add(operation("取消 {3}", "params[0]"));
        Processor.process(new GologTask(unexplained));
        OperationLog kept = backend.queryOperationsByPage(new QueryDTO()).getLeft().get(0);
        assertEquals("取消 {3}", kept.getNote());
        assertNull(kept.getNotes());

        // Registered for three parties, so the test's arriveAndAwaitAdvance returns only once the
        // phase advances. Until the test arrives nothing of the two feature tasks is stored.
        // Afterwards only Dml, the node with a model log, is stored.
        Phaser phaser = new Phaser(3);
        StackNode noDml = root("NoDml");
        StackNode dml = root("Dml");
        dml.getModelLogs().add(modelLog("Order:9", new HashMap<>(), new HashMap<>(), null));
        Processor.addFeatureTask(noDml, phaser);
        Processor.addFeatureTask(dml, phaser);
        Thread.sleep(200);
        assertEquals(Set.of("Unexplained"), controllers());
        phaser.arriveAndAwaitAdvance();
        await(() -> controllers().contains("Dml"));
        // An extra wait so that a late write for NoDml would show up in the set.
        Thread.sleep(200);
        assertEquals(Set.of("Unexplained", "Dml"), controllers());
    }

    @Test
    void concurrentCallsOfOneMethodKeepTheirOwnModel() throws Exception {
        Map<String, Object> results = new ConcurrentHashMap<>();
        Method recheck = ProcessorTest.class.getMethod("recheck", Long.class);
        // One processor, built once from recheck's annotations, serves both threads.
        ModelContextProcessor processor = ModelContextProcessor.of(recheck, recheck.getAnnotationsByType(ModelContext.class));
        List<Thread> threads = new ArrayList<>();
        for (int id : new int[] {7, 8}) {
            ModelPO order = new ModelPO();
            order.setModelName("order");
            order.setModelId("order:" + id);
            order.setEntity(Map.of("id", id, "orderNo", "N" + id));
            backend.upsertModelEntity(order);
            StackNode node = root("Recheck");
            node.contextPut(Map.of("orderId", id));
            // The result map holds model.orderNo under orderNo. Each thread must read its own
            // entity even while the other's evaluation is paused in the sleep.
            Thread thread = new Thread(() -> results.put("N" + id, processor.process(recheck, node, new Object[] {(long) id}).get("orderNo")));
            thread.start();
            threads.add(thread);
            // Starts the second call 200 ms into the first call's 500 ms sleep.
            Thread.sleep(200);
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Map.of("N7", "N7", "N8", "N8"), results);
    }

    /**
     * Controller names of every stored action, gathered as a set.
     */
    private Set<String> controllers() {
        return backend.queryActionsByPage(new QueryDTO()).getLeft().stream().map(ActionLog::getController).collect(Collectors.toSet());
    }
}
