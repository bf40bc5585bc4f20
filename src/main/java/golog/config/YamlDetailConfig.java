package golog.config;

import golog.jit.MapBean;

import java.util.List;
import java.util.Map;

/**
 * detailConf of the YAML configuration.
 */
public interface YamlDetailConfig extends MapBean {

    String getDbPrimaryKey();

    /**
     * "Annotation::method" of each field annotation that describes a field.
     */
    List<String> getFieldAnnotations();

    /**
     * A lookup table or "Class::method" per convertor name.
     */
    Map<String, Object> getValueConvertors();

    /**
     * Field specs shared by every model.
     */
    Map<String, Object> getCommonFields();
}
