package golog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Puts values of stored model entities into the context of the annotated method's node.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(ModelContext.List.class)
public @interface ModelContext {

    /**
     * "modelName:contextKey": the entities whose refids the context key holds.
     */
    String value();

    /**
     * Entity scripts, "key=expression" or a bare path whose last name is the key.
     */
    String[] fields() default {};

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface List {
        ModelContext[] value();
    }
}
