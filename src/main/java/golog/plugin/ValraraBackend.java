/*
 * Implements IBackend on MongoDB, giving each stored record type its own valrara Database built on
 * one shared MongoTemplate. Building an instance registers it as the IBackend.Helper backend right
 * away. The databases only exist after setMongoTemplate, optionally setDataLogCappedBytes, and
 * then init() have run, in that order. Before init, the append and entity methods fail on null
 * fields and queryList returns empty results. Generic queries find their database by scanning
 * allDbs for the requested class, while the paged log queries skip the count query on a short last
 * page.
 */
package golog.plugin;

import com.google.common.collect.ImmutableList;

import golog.core.Insensitive;
import golog.core.Model;
import golog.model.ActionLog;
import golog.model.BasePO;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.util.LinearIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import valrara.Database;
import valrara.DatabaseImpl;
import valrara.exception.NoUniqueKeyException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

public class ValraraBackend implements IBackend {

    private MongoTemplate mongoTemplate;

    /**
     * Equals 53,687,091,200 (50 × 2^30). The inner 1024*1024*1024 still fits in an int, and
     * multiplying by 50L moves to long arithmetic before it could overflow. It is read only in
     * init, so any other value must be set before init runs.
     */
    private Long dataLogCappedBytes = (1024 * 1024 * 1024) * 50L;


    private Database<ModelPO, QueryDTO> modelDatabase;

    private Database<ActionLog, QueryDTO> actionDatabase;
    private Database<OperationLog, QueryDTO> operationDatabase;
    private Database<DetailLog, QueryDTO> detailDatabase;
    private Database<ModelLog, QueryDTO> dataDatabase;
    private Database<StackLog, QueryDTO> stackDatabase;
    private Database<InvokeLog, QueryDTO> invokeDatabase;
    private Database<InvokeLog, QueryDTO> secondaryInvokeDatabase;

    /**
     * Starts empty, so a queryList call made before init matches nothing and returns an empty list
     * instead of throwing.
     */
    private List<Database<? extends BasePO, QueryDTO>> allDbs = Collections.emptyList();

    {

        // The instance initializer runs on every construction, before init. The last instance
        // built replaces any earlier registration, and Helper.current() can return an instance
        // whose databases are still null.
        IBackend.Helper.backend = this; //静态注册到Helper
    }

    public ValraraBackend(){
    }

    /**
     * Reads mongoTemplate and dataLogCappedBytes at call time, so both setters must run first.
     * Calling init again replaces every database and allDbs. The model and operation databases get
     * no size argument, unlike the other log stores.
     */
    public void init() {
        modelDatabase = new DatabaseImpl<>(mongoTemplate, ModelPO.class, QueryDTO.class);

        actionDatabase = new DatabaseImpl<>(mongoTemplate, ActionLog.class, QueryDTO.class, dataLogCappedBytes);
        operationDatabase = new DatabaseImpl<>(mongoTemplate, OperationLog.class, QueryDTO.class);
        detailDatabase = new DatabaseImpl<>(mongoTemplate, DetailLog.class, QueryDTO.class, dataLogCappedBytes);
        dataDatabase = new DatabaseImpl<>(mongoTemplate, ModelLog.class, QueryDTO.class, dataLogCappedBytes);
        stackDatabase = new DatabaseImpl<>(mongoTemplate, StackLog.class, QueryDTO.class, dataLogCappedBytes);
        invokeDatabase = new DatabaseImpl<>(mongoTemplate, InvokeLog.class, QueryDTO.class, dataLogCappedBytes);
        // The only database given an explicit name string; it shares InvokeLog.class with
        // invokeDatabase.
        secondaryInvokeDatabase = new DatabaseImpl<>(mongoTemplate, "SecondaryInvokeLog_QueryDTO", InvokeLog.class, QueryDTO.class, dataLogCappedBytes);

        // secondaryInvokeDatabase is left out, so queryList never reaches it, and a lookup by
        // InvokeLog.class matches invokeDatabase.
        allDbs = ImmutableList.of(
                modelDatabase,
                actionDatabase,
                operationDatabase,
                detailDatabase,
                dataDatabase,
                stackDatabase,
                invokeDatabase
        );
    }

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setDataLogCappedBytes(Long dataLogCappedBytes) {
        this.dataLogCappedBytes = dataLogCappedBytes;
    }

    /**
     * Compares persist classes with equals, so a subclass of a stored type finds nothing and gets
     * an empty list. The unchecked cast holds because the class matched. Page number and size come
     * from QueryDTO's static helpers, not its getters.
     */
    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Class<T> modelType) {
        Objects.requireNonNull(modelType);

        for(Database<? extends BasePO, QueryDTO> db : allDbs) {
            if(modelType.equals(db.getPersistClass())) {
                Database<T, QueryDTO> pdb = (Database<T, QueryDTO>) db;
                return pdb.queryPage(query, QueryDTO.pageNo(query), QueryDTO.pageSize(query));
            }
        }

        return Collections.emptyList();
    }

    /**
     * The matched database builds the QueryDTO's own filter, and it is ANDed with the caller's
     * criteria, so both must hold for a row to be returned.
     */
    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Criteria criteria, Class<T> modelType) {
        if(criteria == null) {
            return queryList(query, modelType);
        }

        Objects.requireNonNull(modelType);

        for(Database<? extends BasePO, QueryDTO> db : allDbs) {
            if(modelType.equals(db.getPersistClass())) {
                Database<T, QueryDTO> pdb = (Database<T, QueryDTO>) db;
                return pdb.queryPage(new Criteria().andOperator(pdb.buildCriteria(query), criteria), QueryDTO.pageNo(query), QueryDTO.pageSize(query));
            }
        }

        return Collections.emptyList();
    }

    /**
     * Requests page 1 with size 1 and returns that single match, or null when there is none.
     */
    @Override
    public ModelPO getModelEntity(String modelName, String modelId) {
        QueryDTO query = new QueryDTO();
        query.setModelName(modelName);
        query.setModelId(modelId);
        return modelDatabase.queryPage(query, 1, 1).stream()
                .findFirst().orElse(null);
    }

    /**
     * Throws when the model has no unique fields. If the refid field is among them, only modelId
     * is matched, formed as name:value: model user with refid 42 gives user:42, and the other keys
     * are ignored. Otherwise each key with a value adds an equality on entity.<key>, plus a
     * modelIndex match when LinearIndexer returns a hash. A key with no value in the map, whether
     * absent or mapped to null, requires the stored field to be missing.
     */
    @Override
    public ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model) {
        Set<Insensitive> uniqueKeys = model.getUniqueFields();
        if(CollectionUtils.isEmpty(uniqueKeys)) {
            throw new RuntimeException(String.format("uniqueKeys must not be empty for 'insert on duplicate update' of Model %s", model.getName()));
        }
        List<Criteria> list = new ArrayList<>();

        if(uniqueKeys.contains(model.getRefidField())) {
            Object value = entity.get(model.getRefidField());
            if (value == null) {
                throw new RuntimeException(String.format("refId from uniqueKeys not existing in query of Model %s", model.getName()));
            }
            list.add(Criteria.where("modelId").is(String.format("%s:%s", model.getName(), value)));
        } else {
            for (Insensitive uk : uniqueKeys) {
                Object value = entity.get(uk);
                if (value != null) {
                    list.add(Criteria.where("entity." + uk.toString()).is(value));
                    Integer hash = LinearIndexer.hash(uk.toString(), value);
                    if(hash != null)
                        list.add(Criteria.where("modelIndex").is(hash));
                } else {
                    list.add(Criteria.where("entity." + uk.toString()).exists(false));
                }
            }
        }

        // A single criterion is used as is; several are ANDed. For example, two keys that both
        // hash give four criteria.
        Criteria criteria = list.size() == 1 ? list.get(0) : new Criteria().andOperator(list.toArray(new Criteria[0]));

        // Only the first match is returned; further documents matching the same keys are ignored.
        return modelDatabase.query(criteria).stream().findFirst().orElse(null);
    }

    @Override
    public List<ModelPO> listModelEntity(List<String> modelIds) {
        // Returns early, so a null or empty id list never reaches the database.
        if(modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyList();
        }
        QueryDTO query = new QueryDTO();
        query.setModelIds(modelIds);
        return modelDatabase.query(query);
    }

    @Override
    public void upsertModelEntity(ModelPO entity) {
        try {
            // NoUniqueKeyException is checked, so it is wrapped in a RuntimeException with the
            // original as its cause to fit the interface signature.
            modelDatabase.upsert(entity);
        } catch (NoUniqueKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ModelPO> queryModelByPage(Criteria criteria, int pageNo, int pageSize) {
        return modelDatabase.queryPage(criteria, pageNo, pageSize);
    }

    @Override
    public void appendAction(ActionLog action) {
        // Inserts one record, unlike the other append methods, which pass whole lists.
        actionDatabase.insert(action);
    }

    @Override
    public Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO query) {
        List<ActionLog> list = actionDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // A short, non-empty page is the last page, so the total is derived without a count query.
        // For example, page 3 of size 20 with 7 rows gives 2*20+7 = 47. The 1L forces long
        // arithmetic. A page that is exactly full or empty still triggers a count query.
        if(!list.isEmpty() && list.size() < query.getPageSize()) {
            return Pair.of(list, (query.getPageNo() - 1L) * query.getPageSize() + list.size()); //如果没有下一页，则不用查询total
        }
        return Pair.of(list, actionDatabase.queryCount(query));
    }

    @Override
    public ActionLog queryActionByUuid(String uuid) {
        // Throws NullPointerException before any query is built. The listed names are handed to
        // queryPage together with page 1 and size 1.
        Objects.requireNonNull(uuid);
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        return actionDatabase.queryPage(query, 1, 1, "uuid", "controller", "controllerClass", "controllerName", "controllerPath", "operation", "context")
            .stream()
            .findFirst().orElse(null);
    }

    @Override
    public void appendStackLog(List<StackLog> stacks) {
        stackDatabase.insert(stacks);
    }


    @Override
    public void appendModelLog(ModelLog dataLog) {
        dataDatabase.insert(dataLog);
    }

    @Override
    public void appendDetailLogs(List<DetailLog> details) {
        detailDatabase.insert(details);
    }

    @Override
    public void appendInvokeLogs(List<InvokeLog> invokes) {
        invokeDatabase.insert(invokes);
    }

    @Override
    public void appendSecondaryInvokeLogs(List<InvokeLog> invokes) {
        // Writes to the separately named invoke store, which queryList cannot read back.
        secondaryInvokeDatabase.insert(invokes);
    }

    @Override
    public Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO query) {
        // Uses the same last-page shortcut as queryActionsByPage: page 1 of size 50 returning 12
        // rows reports a total of 12 without a count query.
        List<DetailLog> list = detailDatabase.queryPage(query, query.getPageNo(), query.getPageSize());

        if(!list.isEmpty() && list.size() < query.getPageSize()) {
            return Pair.of(list, (query.getPageNo() - 1L) * query.getPageSize() + list.size()); //如果没有下一页，则不用查询total
        }

        return Pair.of(list, detailDatabase.queryCount(query));
    }

    @Override
    public void appendOperations(List<OperationLog> operations) {
        operationDatabase.insert(operations);
    }

    @Override
    public Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO query) {
        // Same paging and total rules as the other two paged queries, applied to operation logs.
        List<OperationLog> list = operationDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        if(!list.isEmpty() && list.size() < query.getPageSize()) {
            return Pair.of(list, (query.getPageNo() - 1L) * query.getPageSize() + list.size()); //如果没有下一页，则不用查询total
        }
        return Pair.of(list, operationDatabase.queryCount(query));
    }
}
