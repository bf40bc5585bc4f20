/*
 * Stores and queries records of type T in one MongoDB collection through a MongoTemplate. The
 * constructor collects the instance fields of T once and creates the collection and its
 * single-field indexes. That field list then drives both buildCriteria, which maps a query
 * object's properties onto fields, and upsert, which splits a record into a match on unique fields
 * and an update shaped by FieldDesc. All reads and writes name the collection explicitly rather
 * than letting the template derive it from T.
 */
package valrara;

import golog.model.BasePO;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.CollectionOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import valrara.exception.NoUniqueKeyException;

/**
 * A Database on one collection of a MongoTemplate. The collection and the indexes of T are made on
 * construction when missing.
 */
public class DatabaseImpl<T extends BasePO, Q> implements Database<T, Q> {

    private final MongoTemplate mongoTemplate;
    private final String collection;
    private final Class<T> persistClass;
    /**
     * The fields of T and its superclasses, static ones left out.
     */
    private final List<Field> fields = new ArrayList<>();

    public DatabaseImpl(MongoTemplate mongoTemplate, Class<T> persistClass, Class<Q> queryClass) {
        // A null cappedBytes leaves a newly made collection uncapped.
        this(mongoTemplate, persistClass, queryClass, null);
    }

    /**
     * The collection is named after both classes, such as "ActionLog_QueryDTO".
     */
    public DatabaseImpl(MongoTemplate mongoTemplate, Class<T> persistClass, Class<Q> queryClass, Long cappedBytes) {
        this(mongoTemplate, persistClass.getSimpleName() + "_" + queryClass.getSimpleName(), persistClass, queryClass, cappedBytes);
    }

    /**
     * A new collection is capped to cappedBytes when that is not null.
     */
    public DatabaseImpl(MongoTemplate mongoTemplate, String collection, Class<T> persistClass, Class<Q> queryClass, Long cappedBytes) {
        this.mongoTemplate = mongoTemplate;
        this.collection = collection;
        this.persistClass = persistClass;
        // Walks from T up through every superclass, so inherited fields such as those of BasePO
        // are included, listed after T's own; setAccessible lets upsert read private fields.
        for (Class<?> c = persistClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // The capped option applies only when the collection is created here; an existing
        // collection keeps its options.
        if (!mongoTemplate.collectionExists(collection)) {
            mongoTemplate.createCollection(collection, cappedBytes == null ? CollectionOptions.empty() : CollectionOptions.empty().capped().size(cappedBytes));
        }
        for (Field field : fields) {
            if (FieldDesc.Index.isIndexed(field)) {
                // Each indexed field gets its own ascending index, made unique for Index.UNIQUE;
                // it is requested on every construction.
                Index index = new Index(field.getName(), Sort.Direction.ASC);
                if (isUnique(field)) {
                    index.unique();
                }
                mongoTemplate.indexOps(collection).createIndex(index);
            }
        }
    }

    private static boolean isUnique(Field field) {
        FieldDesc fd = field.getAnnotation(FieldDesc.class);
        // A field without FieldDesc is never unique.
        return fd != null && FieldDesc.Index.UNIQUE.equals(fd.index());
    }

    @Override
    public Class<T> getPersistClass() {
        return persistClass;
    }

    @Override
    public Criteria buildCriteria(Q query) {
        List<Criteria> list = new ArrayList<>();
        if (query != null) {
            BeanWrapper properties = PropertyAccessorFactory.forBeanPropertyAccess(query);
            for (Field field : fields) {
                List<String> names = new ArrayList<>();
                names.add(field.getName());
                // Each Rule adds a query property that matches the same field: for a field modelId
                // with a rule on modelIds, query.modelId "A:1" gives modelId is "A:1" and
                // query.modelIds ["A:1","B:2"] gives modelId in that list; both may apply at once.
                for (Rule rule : field.getAnnotationsByType(Rule.class)) {
                    names.add(rule.field());
                }
                for (String name : names) {
                    // A name the query class cannot read counts as null and adds no condition.
                    Object value = properties.isReadableProperty(name) ? properties.getPropertyValue(name) : null;
                    // A collection matches any of its elements.
                    if (value instanceof Collection) {
                        list.add(Criteria.where(field.getName()).in((Collection<?>) value));
                    } else if (value != null) {
                        list.add(Criteria.where(field.getName()).is(value));
                    }
                }
            }
        }
        // An empty Criteria matches every document; otherwise all conditions must hold together.
        return list.isEmpty() ? new Criteria() : new Criteria().andOperator(list);
    }

    @Override
    public List<T> query(Q query) {
        return query(buildCriteria(query));
    }

    @Override
    public List<T> query(Criteria criteria) {
        return mongoTemplate.find(new Query(criteria), persistClass, collection);
    }

    @Override
    public List<T> queryPage(Q query, int pageNo, int pageSize, String... fields) {
        Query q = page(buildCriteria(query), pageNo, pageSize);
        if (fields.length > 0) {
            // Only the listed fields are fetched, so other fields of the returned records are not
            // filled from the stored document.
            q.fields().include(fields);
        }
        return mongoTemplate.find(q, persistClass, collection);
    }

    @Override
    public List<T> queryPage(Criteria criteria, int pageNo, int pageSize) {
        return mongoTemplate.find(page(criteria, pageNo, pageSize), persistClass, collection);
    }

    private static Query page(Criteria criteria, int pageNo, int pageSize) {
        // Page numbers start at 1: pageNo 3 with pageSize 20 skips 40 and takes 20; the 1L keeps
        // the product in long arithmetic.
        return new Query(criteria).skip((pageNo - 1L) * pageSize).limit(pageSize);
    }

    @Override
    public long queryCount(Q query) {
        return mongoTemplate.count(new Query(buildCriteria(query)), persistClass, collection);
    }

    @Override
    public void insert(T record) {
        mongoTemplate.insert(record, collection);
    }

    @Override
    public void insert(List<T> records) {
        // An empty list returns without calling the template.
        if (!records.isEmpty()) {
            mongoTemplate.insert(records, collection);
        }
    }

    /**
     * NEVER fields are written only on insert, NOT_NULL fields when not null, ALWAYS fields always.
     */
    @Override
    public void upsert(T record) throws NoUniqueKeyException {
        Query query = new Query();
        Update update = new Update();
        boolean keyed = false;
        for (Field field : fields) {
            Object value;
            try {
                value = field.get(record);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            FieldDesc fd = field.getAnnotation(FieldDesc.class);
            // A field without FieldDesc behaves as NOT_NULL.
            FieldDesc.When when = fd != null ? fd.update() : FieldDesc.When.NOT_NULL;
            // Unique fields only select the document and are never written by the update; a null
            // unique field neither selects nor counts as a key, and several non-null ones must all
            // match.
            if (isUnique(field)) {
                if (value != null) {
                    query.addCriteria(Criteria.where(field.getName()).is(value));
                    keyed = true;
                }
            } else if (FieldDesc.When.NEVER.equals(when)) {
                update.setOnInsert(field.getName(), value);
            } else if (FieldDesc.When.ALWAYS.equals(when) || value != null) {
                update.set(field.getName(), value);
            }
        }
        // Without any condition the query would match every document, so the upsert is refused
        // instead.
        if (!keyed) {
            throw new NoUniqueKeyException(String.format("%s 没有可用的唯一键", persistClass.getName()));
        }
        mongoTemplate.upsert(query, update, persistClass, collection);
    }
}
