/*
 * Runs one cancel call end to end. It stores Order:7, loads the golog.yml configuration and builds
 * a single root StackNode carrying an action, a model log with its detail log, an operation log
 * and a helper call. It then queues the node with Processor, polls until an operation log is
 * stored, and prints each stored log kind as JSON.
 */
package golog.example;

import com.alibaba.fastjson.JSON;
import com.mongodb.client.MongoClients;

import golog.annotation.ModelContext;
import golog.config.RuntimeConfig;
import golog.config.YamlConfig;
import golog.core.I18n;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.Processor;
import golog.core.StackNode;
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

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import mongostub.MongoStandIn;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Does a caller's part: one service call that cancels an order, logged and printed back.
 */
public class Example {

    /**
     * With orderId 7L taken from the context, this names Order:7, the entity stored below.
     */
    @ModelContext(value = "Order:orderId", fields = {"orderNo=model.orderNo"})
    public void cancel(Long orderId, String reason) {
    }

    public static void main(String[] args) throws Exception {
        ValraraBackend backend = new ValraraBackend();
        backend.setMongoTemplate(new MongoTemplate(MongoClients.create(MongoStandIn.start()), "golog"));
        backend.init();
        // The Order model and its status field come from this configuration, not from code.
        RuntimeConfig config = YamlConfig.getInstance(new File(Example.class.getResource("golog.yml").toURI()));

        ModelPO order = new ModelPO();
        order.setModelName("Order");
        order.setModelId("Order:7");
        order.setEntity(Map.of("id", 7, "orderNo", "N007", "status", 1));
        backend.upsertModelEntity(order);

        StackNode root = new StackNode(null, Example.class.getMethod("cancel", Long.class, String.class), new Object[] {7L, "买错了"});
        ActionLog action = new ActionLog();
        action.setController("OrderController");
        action.setControllerName("订单");
        action.setOperation("cancel");
        root.setAction(action);
        root.contextPut(Map.of("orderId", 7L));

        Model model = config.lookupModel(Insensitive.ofModel("Order"));
        ModelField status = model.getFields().stream().filter(f -> f.getName().equals("status")).findFirst().get();
        DetailLog detail = new DetailLog();
        detail.setNotes(Arrays.asList(I18n.detailUpdate(null, model, status,
                "" + status.getConvertor().apply(1), "" + status.getConvertor().apply(2))));
        detail.setOperations(Arrays.asList("cancel"));
        ModelLog modelLog = new ModelLog();
        modelLog.setModelName("Order");
        modelLog.setModelId("Order:7");
        modelLog.setPrev(Map.of("status", 1));
        modelLog.setCurr(Map.of("status", 2));
        modelLog.setDetailLog(detail);
        root.getModelLogs().add(modelLog);
        // The same detail log hangs on the model log and on the node. The operation's details flag
        // appends its notes through the model log's link.
        root.getDetailLogs().add(detail);
        OperationLog operation = new OperationLog();
        // {orderNo} comes from the model context, and {0} from params[1], the reason 买错了.
        operation.setNote("取消订单 {orderNo}，原因: {0}");
        operation.setArgs(new String[] {"params[1]"});
        operation.setDistinct(true);
        operation.setDetails(true);
        root.getOperationLogs().add(operation);
        HelperData refund = new HelperData();
        refund.setApiName("refund");
        refund.setApiType("http");
        refund.setRequests(new Object[] {"N007"});
        refund.setResponse("OK");
        root.getHelperHints().add(refund);
        // Closes the node with no return value and no error before it is queued.
        root.exit(null, null);

        Processor.addTask(root);
        QueryDTO all = new QueryDTO();
        // Processing is polled for here, waiting up to about 10 s for the first operation log.
        for (int i = 0; i < 100 && backend.queryOperationsByPage(all).getLeft().isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("actions:    " + JSON.toJSONString(backend.queryActionsByPage(all).getLeft()));
        System.out.println("operations: " + JSON.toJSONString(backend.queryOperationsByPage(all).getLeft()));
        System.out.println("details:    " + JSON.toJSONString(backend.queryLogsPage(all).getLeft()));
        System.out.println("stacks:     " + JSON.toJSONString(backend.queryList(all, StackLog.class)));
        System.out.println("invokes:    " + JSON.toJSONString(backend.queryList(all, InvokeLog.class)));
        // the stand-in's threads would keep the program alive
        System.exit(0);
    }
}
