/*
 * Builds a root node and one child around rename, exits the child with a return value and an
 * error, and checks what StackLog.of records for it.
 */
package golog.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import golog.core.StackNode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StackLogTest {

    public String rename(String name, Object any, int times) {
        return name;
    }

    @Test
    void recordsOneCall() throws Exception {
        // A root without a method gives no stack log.
        StackNode root = new StackNode(null, null, null);
        StackNode node = new StackNode(root, StackLogTest.class.getMethod("rename", String.class, Object.class, int.class),
                new Object[] {"ann", new StackLogTest(), 2});
        node.exit("bob", new IllegalStateException("坏了"));

        assertNull(StackLog.of(root));
        StackLog log = StackLog.of(node);
        // The first child of a root gets sequence 1.
        assertEquals(1L, log.getSequence());
        assertEquals(StackLogTest.class.getName(), log.getClassName());
        assertEquals("rename", log.getMethodName());
        assertEquals(Arrays.asList("java.lang.String", "java.lang.Object", "int"), log.getDeclareParamTypes());
        // Actual types come from the argument values, so the int 2 shows as Integer.
        assertEquals(Arrays.asList("java.lang.String", StackLogTest.class.getName(), "java.lang.Integer"), log.getActualParamTypes());
        // the declared Object type is not safe, so its value is left out
        assertEquals(Arrays.asList("\"ann\"", null, "2"), log.getParameters());
        assertEquals("\"bob\"", log.getReturns());
        assertEquals(IllegalStateException.class.getName(), log.getErrorType());
        assertEquals("坏了", log.getErrorMessage());
        assertEquals(node.getTimeExit() - node.getTimeEnter(), log.getMills());
        List<String> trace = log.getStackTrace();
        // The exception was created in this test method, so the trace starts here.
        assertTrue(trace.get(0).contains("recordsOneCall"), trace.get(0));
    }
}
