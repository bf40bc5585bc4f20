/*
 * Declares the storage contract for golog model entities and for its log records. It is split into
 * entity lookups and writes, and log append and paged-query methods. Paged log queries return a
 * Pair of the page's rows and a total count. The nested Helper holds one process-wide backend
 * reference, which implementations in this package assign and callers read through current().
 */
package golog.plugin;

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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.mongodb.core.query.Criteria;

public interface IBackend {

    //------------------ Entity ------------------//

    <T extends BasePO> List<T> queryList(QueryDTO query, Class<T> modelType);

    /**
     * ValraraBackend joins the given Criteria with the QueryDTO filter using AND, and falls back
     * to the two-argument form when the Criteria is null.
     */
    public <T extends BasePO> List<T> queryList(QueryDTO query, Criteria criteria, Class<T> modelType);

    public ModelPO getModelEntity(String modelName, String modelId);

    /**
     * Looks up the stored entity whose unique fields match those in the given map for this model.
     */
    public ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model);

    public List<ModelPO> listModelEntity(List<String> modelId);

    public void upsertModelEntity(ModelPO entity);

    List<ModelPO> queryModelByPage(Criteria criteria, int pageNo, int pageSize);




    //------------------ Log ------------------//

    /**
     * 控制器
     */
    void appendAction(ActionLog action);

    /**
     * The Long is the total across all pages, not the size of the returned page.
     */
    Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO query);

    @Deprecated
    ActionLog queryActionByUuid(String uuid);

    /**
     * 操作日志。一次控制器里的多个记录
     */
    void appendOperations(List<OperationLog> operations);

    Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO query);

    /**
     * 扁平的属性更新日志
     */
    void appendDetailLogs(List<DetailLog> details);

    /**
     * 栈的多维度日志
     * @param stacks
     */
    void appendStackLog(List<StackLog> stacks);

    /**
     * 方法的调用
     * @param invokes
     */
    void appendInvokeLogs(List<InvokeLog> invokes);

    /**
     * 次要的方法的调用
     * @param invokes
     */
    void appendSecondaryInvokeLogs(List<InvokeLog> invokes);

    Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO query);


    /**
     * 实体数据修改
     * @param dataLog
     */
    void appendModelLog(ModelLog dataLog);





    //------------------ Helper ------------------//
    static class Helper {
        /**
         * Volatile, so a backend assigned on one thread is visible to other threads calling
         * current(). It stays null until an implementation such as ValraraBackend is constructed.
         */
        static volatile IBackend backend;

        public static IBackend current() {
            return backend;
        }
    }


}
