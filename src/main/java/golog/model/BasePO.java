package golog.model;

/**
 * Base of every stored record.
 */
public class BasePO {
}
