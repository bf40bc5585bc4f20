/*
 * Checks DatabaseImpl's upsert against the FieldDesc rules on Account. The unique modelId picks
 * the document, and a NEVER field keeps its first value. An ALWAYS field is overwritten even with
 * null, and a plain field is overwritten only by non-null values.
 */
package valrara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.client.MongoClients;

import golog.model.BasePO;
import golog.model.QueryDTO;

import java.util.Collections;
import java.util.List;

import mongostub.MongoStandIn;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.mongodb.core.MongoTemplate;

import valrara.exception.NoUniqueKeyException;

class DatabaseImplTest {

    public static class Account extends BasePO {
        @FieldDesc(index = FieldDesc.Index.UNIQUE)
        private String modelId;
        @FieldDesc(update = FieldDesc.When.NEVER)
        private String createdBy;
        private String name;
        @FieldDesc(update = FieldDesc.When.ALWAYS)
        private String note;

        Account() {
        }

        Account(String modelId, String createdBy, String name, String note) {
            this.modelId = modelId;
            this.createdBy = createdBy;
            this.name = name;
            this.note = note;
        }
    }

    private final Database<Account, QueryDTO> db = new DatabaseImpl<>(new MongoTemplate(MongoClients.create(MongoStandIn.start()), "golog"),
            Account.class, QueryDTO.class, 1024L);

    @Test
    void upsertWritesEachFieldByItsRuleAndUniqueIndexRefusesDuplicates() throws Exception {
        db.upsert(new Account("A:1", "ann", "first", "n1"));
        // bob and null leave createdBy as ann and name as first; note becomes null here, then n2
        // on the next upsert.
        db.upsert(new Account("A:1", "bob", null, null));
        db.upsert(new Account("A:1", null, "second", "n2"));
        // An empty list inserts nothing and does not fail.
        db.insert(Collections.emptyList());

        QueryDTO query = new QueryDTO();
        query.setModelId("A:1");
        List<Account> stored = db.query(query);
        assertEquals(1, stored.size());
        assertEquals("ann", stored.get(0).createdBy);
        assertEquals("second", stored.get(0).name);
        assertEquals("n2", stored.get(0).note);

        db.upsert(new Account("A:1", null, null, null));
        assertNull(db.query(query).get(0).note);
        assertEquals("second", db.query(query).get(0).name);

        // Without the unique key there is nothing to match on.
        assertThrows(NoUniqueKeyException.class, () -> db.upsert(new Account(null, "ann", "x", "y")));
        // insert does not match existing documents, so a second A:1 hits the unique index.
        assertThrows(DuplicateKeyException.class, () -> db.insert(new Account("A:1", "ann", "x", "y")));
        // A null query counts every document, still only A:1.
        assertEquals(1, db.queryCount(null));
    }
}
