package golog.model;

import java.util.List;

/**
 * Query of stored records: each non-null property matches the record field of its name.
 */
public class QueryDTO {
    private String uuid;
    private String modelName;
    private String modelId;
    private List<String> modelIds;
    private String operation;
    private int pageNo = 1;
    private int pageSize = 20;

    /**
     * The page number of the query, 1 for a null query.
     */
    public static int pageNo(QueryDTO query) {
        return query == null ? 1 : query.getPageNo();
    }

    /**
     * The page size of the query, 20 for a null query.
     */
    public static int pageSize(QueryDTO query) {
        return query == null ? 20 : query.getPageSize();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public List<String> getModelIds() {
        return modelIds;
    }

    public void setModelIds(List<String> modelIds) {
        this.modelIds = modelIds;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
