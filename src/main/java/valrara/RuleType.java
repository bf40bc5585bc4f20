package valrara;

/**
 * How a rule's query property matches its field.
 */
public enum RuleType {
    /**
     * The field matches any element of a collection value, or the value itself.
     */
    COLLISION;
}
