package valrara;

import golog.model.BasePO;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;

import valrara.exception.NoUniqueKeyException;

/**
 * One collection of records of type T, queried by objects of type Q.
 */
public interface Database<T extends BasePO, Q> {

    Class<T> getPersistClass();

    /**
     * Each field of T is matched by the non-null query property of its name and of its rules. A
     * null query matches all.
     */
    Criteria buildCriteria(Q query);

    List<T> query(Q query);

    List<T> query(Criteria criteria);

    /**
     * Only the given fields are loaded, or all when none are given.
     */
    List<T> queryPage(Q query, int pageNo, int pageSize, String... fields);

    List<T> queryPage(Criteria criteria, int pageNo, int pageSize);

    long queryCount(Q query);

    void insert(T record);

    void insert(List<T> records);

    /**
     * Matched on the UNIQUE fields, each field written by its FieldDesc.update().
     */
    void upsert(T record) throws NoUniqueKeyException;
}
