/*
 * Tests that YamlConfig loads a YAML file into the current RuntimeConfig and rejects bad files
 * without replacing it. The static methods, the annotated field and the annotated method are the
 * targets that the files name by "YamlConfigTest::..." or through annotation readers, and
 * basePackage golog.config lets the simple class name be found. RuntimeConfig.ENABLE is static and
 * the files set enable to false, so it is reset after each test.
 */
package golog.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrara.FieldDesc;

public class YamlConfigTest {

    @TempDir
    Path dir;

    /**
     * Exists only for its annotation: the FieldDesc::sort reader must return 3 from it.
     */
    @FieldDesc(sort = 3)
    private String described;

    /**
     * Named by sessionSupplier, so getSessionObject returns "alice".
     */
    public static String session() {
        return "alice";
    }

    /**
     * Named by the twice convertor: 21 becomes 42.
     */
    public static Integer twice(Integer value) {
        return value * 2;
    }

    public static String pair(String value) {
        return value;
    }

    /**
     * Two one-argument static overloads of pair, so the reference YamlConfigTest::pair finds two
     * methods and the config is rejected with "(发现2个)".
     */
    public static String pair(Integer value) {
        return "" + value;
    }

    /**
     * Target of the Deprecated::since reader, which must return "1.2".
     */
    @Deprecated(since = "1.2")
    void annotated() {
    }

    @AfterEach
    void enable() {
        RuntimeConfig.ENABLE = true;
    }

    private RuntimeConfig load(String yaml) throws Exception {
        File file = dir.resolve("golog.yml").toFile();
        // Each call overwrites the same golog.yml in the per-test temporary directory before
        // loading it.
        Files.writeString(file.toPath(), yaml);
        return YamlConfig.getInstance(file);
    }

    @Test
    void loadsEveryPartAndReadsItBack() throws Exception {
        RuntimeConfig config = load(String.join("\n",
                "actionConf:",
                "  basePackage: golog.config",
                "  sessionSupplier: YamlConfigTest::session",
                "  methodAnnotations: [java.lang.Deprecated::since]",
                "detailConf:",
                "  dbPrimaryKey: ID",
                "  fieldAnnotations: [valrara.FieldDesc::sort]",
                "  valueConvertors:",
                "    status: {1: 已付款, 2: 已发货}",
                "    twice: YamlConfigTest::twice",
                "  commonFields:",
                "    creator: 创建人",
                "Order:",
                "  id: refid",
                "  status: {explain: 状态, convertor: status}",
                "  userId: {relation: User}",
                "User:",
                "  id: {refid: true, unique: true}",
                "enable: false"));

        assertSame(config, RuntimeConfig.current());
        assertFalse(RuntimeConfig.ENABLE);
        assertEquals("golog.config", config.getBasePackage());
        assertEquals("ID", config.getDbPrimaryKey());
        assertEquals("alice", config.getSessionObject());
        // The status map is written with key 1, and the convertor must find that entry for the
        // Long 1L.
        assertEquals("已付款", config.lookupConvertor("status").apply(1L));
        assertEquals(42, config.lookupConvertor("twice").apply(21));
        assertEquals("1.2", config.getMethodAnnotationReader(Deprecated.class)
                .apply(YamlConfigTest.class.getDeclaredMethod("annotated").getAnnotation(Deprecated.class)));
        assertEquals(3, config.getMethodAnnotationReader(FieldDesc.class)
                .apply(YamlConfigTest.class.getDeclaredField("described").getAnnotation(FieldDesc.class)));

        // Model lookup ignores case: "ORDER" finds Order.
        Model order = config.lookupModel(Insensitive.ofModel("ORDER"));
        assertEquals("Order", order.getName());
        assertEquals(Insensitive.ofField("id"), order.getRefidField());
        // The relation key of userId must equal Insensitive.ofField("user_id").
        assertEquals(Map.of(Insensitive.ofField("user_id"), Insensitive.ofModel("User")), order.getRelationModelFields());
        // A field without explain takes its name as explain, and the commonFields entry creator is
        // added to Order with its text.
        assertEquals(Map.of("id", "id", "status", "状态", "userId", "userId", "creator", "创建人"),
                order.getFields().stream().collect(Collectors.toMap(ModelField::getName, ModelField::getExplain)));
        assertEquals(Insensitive.ofField("id"), order.getFields().stream().filter(ModelField::isRefid).map(f -> Insensitive.ofField(f.getName())).findFirst().get());
        assertTrue(config.lookupModel(Insensitive.ofModel("user")).getUniqueFields().contains(Insensitive.ofField("ID")));
        // the reserved keys are no models, so asking for one makes it
        Model made = config.lookupModel(Insensitive.ofModel("actionConf"));
        assertEquals("ActionConf", made.getName());
        assertEquals(Insensitive.ofField("id"), made.getRefidField());
    }

    @Test
    void badFilesLeaveTheCurrentConfig() throws Exception {
        RuntimeConfig current = load("actionConf: {basePackage: golog}");
        // Map.of gives no iteration order, so each case must fail on its own regardless of which
        // ran before.
        Map<String, String> cases = Map.of(
                "detailConf: {dbPrimaryKey: id}", "缺少 actionConf 配置",
                "actionConf: {basePackage: ' '}", "actionConf.basePackage 不能为空",
                "actionConf: {basePackage: golog}\ndetailConf: {dbPrimaryKey: ''}", "detailConf.dbPrimaryKey 不能为空",
                "actionConf: {basePackage: golog.config, sessionSupplier: YamlConfigTest::missing}", "sessionSupplier指向的方法未找到",
                "actionConf: {basePackage: golog.config}\ndetailConf: {dbPrimaryKey: id, valueConvertors: {p: YamlConfigTest::pair}}", "(发现2个)",
                "actionConf: {basePackage: golog}\nextra: 1", "不能识别的额外配置: extra",
                "actionConf: {basePackage: golog}\nOrder: {userId: {relation: User}}", "Model：Order 使用了未定义的关联Model");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            // Every bad file also sets enable to false, so the checks below prove a failed load
            // applies none of its settings.
            RuntimeException e = assertThrows(RuntimeException.class, () -> load("enable: false\n" + c.getKey()));
            assertTrue(e.getMessage().contains(c.getValue()), e.getMessage());
            // The config loaded first stays current after each failure.
            assertSame(current, RuntimeConfig.current());
            assertTrue(RuntimeConfig.ENABLE, c.getKey());
        }
    }
}
