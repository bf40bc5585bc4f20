/*
 * Declares a public class with no fields, methods or constructors beyond the implicit default
 * constructor.
 */
package golog.jit;

public class CopierJIT {
}
