/*
 * Exercises ValraraBackend against a MongoTemplate over MongoStandIn. It covers upserting and
 * finding model entities by id, by a unique field or by a list of ids, and paging action logs with
 * totals. It also reads stack, invoke and model logs back by class, with optional QueryDTO and
 * Criteria filters.
 */
package golog.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.client.MongoClients;

import golog.core.Insensitive;
import golog.core.Model;
import golog.model.ActionLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.QueryDTO;
import golog.model.StackLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import mongostub.MongoStandIn;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

class ValraraBackendTest {

    private final ValraraBackend backend = new ValraraBackend();

    {
        backend.setMongoTemplate(new MongoTemplate(MongoClients.create(MongoStandIn.start()), "golog"));
        // 1 << 20 is 1048576 bytes; it is set before init() is called.
        backend.setDataLogCappedBytes(1L << 20);
        backend.init();
    }

    private static ModelPO entity(String modelId, Map<String, Object> entity) {
        ModelPO po = new ModelPO();
        // The model name is the part of the id before the first colon, so Order:7 gives Order; a
        // null id leaves it null.
        po.setModelName(modelId == null ? null : modelId.split(":")[0]);
        po.setModelId(modelId);
        po.setEntity(entity);
        return po;
    }

    @Test
    void storesAndFindsModelEntities() {
        assertSame(backend, IBackend.Helper.current());
        backend.upsertModelEntity(entity("Order:7", Map.of("id", 7, "orderNo", "N1")));
        ModelPO second = entity("Order:7", Map.of("id", 7, "ORDER_NO", "N2"));
        // Upserting with a null model name keeps the stored name Order. The entity is replaced,
        // not merged, so orderNo N1 is gone and ORDER_NO is stored lower-cased as order_no.
        second.setModelName(null);
        backend.upsertModelEntity(second);
        backend.upsertModelEntity(entity("Order:8", Map.of("id", 8, "orderNo", "N3")));

        ModelPO stored = backend.getModelEntity("Order", "Order:7");
        assertEquals("Order", stored.getModelName());
        assertEquals(Map.of("id", 7, "order_no", "N2"), stored.getEntity());

        // Here id is refid and unique, so the lookup keyed as ID through Insensitive finds
        // Order:8.
        Model byRefid = Model.of("Order", Map.of("id", Map.of("refid", true, "unique", true)), Collections.emptyList(), Collections.emptyMap());
        assertEquals("Order:8", backend.getModelEntity(Map.of(Insensitive.ofField("ID"), 8), byRefid).getModelId());
        Model byOrderNo = Model.of("Order", Map.of("id", "refid", "orderNo", Map.of("unique", true)), Collections.emptyList(), Collections.emptyMap());
        // The unique orderNo key matches the stored order_no value N2, while the replaced N1 finds
        // nothing.
        assertEquals("Order:7", backend.getModelEntity(Map.of(Insensitive.ofField("orderNo"), "N2"), byOrderNo).getModelId());
        assertNull(backend.getModelEntity(Map.of(Insensitive.ofField("orderNo"), "N1"), byOrderNo));
        Model noKey = Model.of("Order", Map.of("id", "refid"), Collections.emptyList(), Collections.emptyMap());
        // This model has no unique field to look up by, and the lookup throws.
        assertThrows(RuntimeException.class, () -> backend.getModelEntity(Map.of(Insensitive.ofField("id"), 7), noKey));

        // Missing ids such as Order:9 are skipped; the result order is not relied on, hence the
        // sort.
        assertEquals(Arrays.asList("Order:7", "Order:8"), backend.listModelEntity(Arrays.asList("Order:8", "Order:7", "Order:9"))
                .stream().map(ModelPO::getModelId).sorted().collect(Collectors.toList()));
        assertEquals(2, backend.queryModelByPage(Criteria.where("modelName").is("Order"), 1, 5).size());
    }

    @Test
    void pagesActionsAndRoutesListsByClass() {
        IntStream.range(0, 25).forEach(i -> {
            ActionLog action = new ActionLog();
            action.setUuid("u" + i);
            action.setController("OrderController");
            action.setControllerName("订单");
            action.setOperation(i % 2 == 0 ? "create" : "cancel");
            action.setMills(5L);
            backend.appendAction(action);
        });
        QueryDTO query = new QueryDTO();
        query.setPageNo(2);
        // Page 2 holding 5 of the 25 actions means a default page size of 20; getRight is the
        // total over all pages.
        assertEquals(5, backend.queryActionsByPage(query).getLeft().size());
        assertEquals(25L, backend.queryActionsByPage(query).getRight());
        query.setPageNo(1);
        query.setPageSize(10);
        query.setOperation("create");
        // Even i from 0 to 24 gives 13 create actions.
        assertEquals(13L, backend.queryActionsByPage(query).getRight());

        ActionLog loaded = backend.queryActionByUuid("u3");
        assertEquals("cancel", loaded.getOperation());
        assertEquals("订单", loaded.getControllerName());
        // The duration set before appending is not read back by this query.
        assertNull(loaded.getMills());

        StackLog create = new StackLog();
        create.setMethodName("create");
        create.setClassName("OrderService");
        StackLog cancel = new StackLog();
        cancel.setMethodName("cancel");
        backend.appendStackLog(Arrays.asList(create, cancel));
        backend.appendInvokeLogs(Collections.emptyList());
        assertEquals(2, backend.queryList(null, StackLog.class).size());
        // The operation create in the query matches the stack log whose method is create.
        List<StackLog> created = backend.queryList(query, StackLog.class);
        assertEquals("OrderService", created.get(0).getClassName());
        assertEquals(1, created.size());
        assertEquals(0, backend.queryList(query, Criteria.where("className").is("Other"), StackLog.class).size());
        // Only the create stack log has a class name.
        assertEquals(1, backend.queryList(null, Criteria.where("className").exists(true), StackLog.class).size());
        assertEquals(0, backend.queryList(null, InvokeLog.class).size());
        backend.appendModelLog(new ModelLog());
        assertEquals(1, backend.queryList(null, ModelLog.class).size());
    }
}
