package golog.config;

import golog.jit.MapBean;

import java.util.List;

/**
 * actionConf of the YAML configuration.
 */
public interface YamlActionConfig extends MapBean {

    String getBasePackage();

    /**
     * "Class::method" of a static method that gives the session object.
     */
    String getSessionSupplier();

    /**
     * "Annotation::method" of each method annotation that describes an action.
     */
    List<String> getMethodAnnotations();
}
