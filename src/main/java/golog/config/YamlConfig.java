/*
 * Reads a YAML file into a RuntimeConfig, validating as it goes and throwing a RuntimeException at
 * the first problem. actionConf is read first, then the optional detailConf, whose convertors and
 * common fields feed every model built afterwards. Each remaining top-level map becomes a table
 * model, and relations between models are checked last. Only after all checks pass is the new
 * config published and the global enable flag set, so a failed load leaves the previous
 * configuration in effect.
 */
package golog.config;

import golog.core.ConvertorFunction;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.TypedFunction;
import golog.core.TypedSupplier;
import golog.jit.MapBean;
import golog.jit.Property;
import golog.util.FunctionReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;

public interface YamlConfig extends MapBean {
    // actionConf 属性必须
    Property<YamlActionConfig> actionConf();

    // detailConf 属性可选
    Property<YamlDetailConfig> detailConf();

    static RuntimeConfig getInstance(File file) throws IOException {
        YamlConfig yconf;
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            // The try block closes the stream as soon as parsing ends; everything after it works
            // on the parsed bean.
            yconf = new Yaml().loadAs(stream, MapBean.compile(YamlConfig.class, false));
        }

        RuntimeConfig config = new RuntimeConfig();
        // action
        YamlActionConfig action = yconf.actionConf().get();
        if (action == null) {
            throw new RuntimeException("缺少 actionConf 配置");
        }
        if (StringUtils.isBlank(action.getBasePackage())) {
            throw new RuntimeException("actionConf.basePackage 不能为空");
        }
        config.setBasePackage(action.getBasePackage());

        // A blank sessionSupplier keeps the default supplier, which yields null.
        if (StringUtils.isNotBlank(action.getSessionSupplier())) {
            List<Method> methods = FunctionReference.listMethods(action.getBasePackage(), action.getSessionSupplier(), n -> n == 0, true);
            List<TypedSupplier<?>> suppliers = FunctionReference.filterSuppliers(methods);
            // Exactly one supplier must match the reference; finding none or several aborts
            // loading.
            if (suppliers.isEmpty() || suppliers.size() > 1) {
                throw new RuntimeException(String.format("sessionSupplier指向的方法未找到或存在多个签名：%s", action.getSessionSupplier()));
            }
            config.setSessionSupplier(suppliers.get(0));
        }
        if (!CollectionUtils.isEmpty(action.getMethodAnnotations())) {
            config.setMethodAnnoDescriptors(RuntimeConfig.getAnnotationDescriptors(action.getBasePackage(), action.getMethodAnnotations()));
        }

        // 普通字段配置
        List<ModelField> commonFields = Collections.emptyList();
        YamlDetailConfig detail = yconf.detailConf().get();
        if (detail != null) {
            // The primary key is required only when detailConf is present; without detailConf the
            // default id stays.
            if (StringUtils.isBlank(detail.getDbPrimaryKey())) {
                throw new RuntimeException("detailConf.dbPrimaryKey 不能为空");
            }
            config.setDbPrimaryKey(detail.getDbPrimaryKey());

            if (!CollectionUtils.isEmpty(detail.getFieldAnnotations())) {
                // Field annotation readers are merged into the same map as the method readers and
                // are resolved against actionConf's base package.
                config.setMethodAnnoDescriptors(RuntimeConfig.getAnnotationDescriptors(action.getBasePackage(),detail.getFieldAnnotations()));
            }

            // Convertors must be set before commonFields and the models are built, because both
            // take the convertor map from the config.
            if (detail.getValueConvertors() != null) {
                Map<String, ConvertorFunction> convertors = new HashMap<>();
                for (Map.Entry<String, Object> entry : detail.getValueConvertors().entrySet()) {
                    // A map value is wrapped by TypedFunction.of under the name <Map>; any other
                    // value is turned into text and resolved by ConvertorFunction.of against the
                    // base package.
                    if(entry.getValue() instanceof Map){
                        convertors.put(entry.getKey(), new ConvertorFunction("<Map>", TypedFunction.of(( Map<Object, Object> )entry.getValue()), null));
                    }else {
                        convertors.put(entry.getKey(), ConvertorFunction.of(action.getBasePackage(), entry.getValue().toString()));
                    }
                }
                config.setConvertors(convertors);
            }

            if (detail.getCommonFields() != null) {
                // Without valueConvertors, this is the config's initial empty map.
                Map<String, ConvertorFunction> convertors = config.getConvertors();
                commonFields = detail.getCommonFields().entrySet().stream().map(entry ->
                        ModelField.of(entry.getKey(), entry.getValue(), convertors)
                ).collect(Collectors.toList());
            }
        }

        // 业务表配置
        Map<Insensitive, Model> models = new HashMap<>();
        Set<String> sensitiveModelNames = new HashSet<>();
        boolean enable = true;
        // Sorts every top-level key: maps other than the two section keys become models, enable is
        // the switch, and anything else is rejected.
        for (Map.Entry<String, Object> entry : yconf.entrySet()) {
            if (entry.getValue() instanceof Map && !entry.getKey().equals("actionConf") && !entry.getKey().equals("detailConf")) {
                // The original spelling is recorded for the relation check below, which compares
                // exact names.
                sensitiveModelNames.add(entry.getKey());
                models.put(Insensitive.ofModel(entry.getKey()),Model.of(entry.getKey(), (Map<String, Object>) entry.getValue(), commonFields, config.getConvertors()));
            } else if (entry.getKey().equals("enable")) {
            	// Only an explicit false disables; a missing, null or other value leaves logging
            	// enabled. It takes effect when the config is published.
            	enable = !Boolean.FALSE.equals(entry.getValue());
            } else if (!entry.getKey().equals("actionConf") && !entry.getKey().equals("detailConf")) {
                throw new RuntimeException(String.format("不能识别的额外配置: %s。", entry.getKey()) );
            }
        }

        //  所有 relationModelFields 必须都在 models 中
        for (Map.Entry<?, Model> entry : models.entrySet()) {
            Model model = entry.getValue();
            // Each related model name, as returned by Insensitive.sensitive, must be one of the
            // model keys spelled in this file; the preset cache-operations model is not in that
            // set.
            if (!model.getRelationModelFields().isEmpty() &&
                    !model.getRelationModelFields().entrySet().stream().map(Map.Entry::getValue).map(Insensitive::sensitive).allMatch(sensitiveModelNames::contains)) {
                throw new RuntimeException(String.format("Model：%s 使用了未定义的关联Model: %s", model.getName(), model.getRelationModelFields().values().toString()));
            }
        }
        config.setModels(models);
        // The config is swapped in before ENABLE changes, so a thread that sees the new flag also
        // sees the new settings.
        RuntimeConfig.config = config;
        RuntimeConfig.ENABLE = enable;
        return config;
    }

}
