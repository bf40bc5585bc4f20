package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a query property that also matches the annotated field. A field with a rule is indexed.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Rule {

    /**
     * The query property.
     */
    String field();

    RuleType type();
}
