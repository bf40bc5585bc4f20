package golog.exp;

import golog.core.StackNode;
import golog.util.TypeHintUtil;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * A script in Spring Expression Language. Names resolve on a map of the node's context overlaid
 * by params, model, context, prev and curr.
 */
public interface IScript {

    Logger LOGGER = LoggerFactory.getLogger(IScript.class);

    ExpressionParser PARSER = new SpelExpressionParser();

    /**
     * "key=expression".
     */
    Pattern KEYED = Pattern.compile("\\s*(\\w+)\\s*=\\s*(.+)");

    /**
     * A bare path, whose last name is the key.
     */
    Pattern PATH = Pattern.compile("\\s*(?:\\w+\\.)*(\\w+)\\s*");

    /**
     * The key and its value; an empty map when the script fails.
     */
    Map<String, Object> eval(ScriptEnv env);

    /**
     * Null when the script does not parse.
     */
    static IScript ofEntity(String script) {
        Matcher keyed = KEYED.matcher(script);
        Matcher path = PATH.matcher(script);
        String key;
        Expression expression;
        try {
            if (keyed.matches()) {
                key = keyed.group(1);
                expression = PARSER.parseExpression(keyed.group(2));
            } else if (path.matches()) {
                key = path.group(1);
                expression = PARSER.parseExpression(script.trim());
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return env -> {
            try {
                return Collections.singletonMap(key, expression.getValue(context(env.variables(env.context))));
            } catch (RuntimeException e) {
                LOGGER.warn(String.format("%s 中的脚本 %s 执行失败", env.getMethodPosition(), script), e);
                return Collections.emptyMap();
            }
        };
    }

    /**
     * The value of the expression when it is a plain value, else null, also on errors.
     */
    static Object evalOper(String exp, ScriptEnv env, StackNode node) {
        try {
            Object value = PARSER.parseExpression(exp).getValue(context(env.variables(node.contextMap())));
            return value != null && TypeHintUtil.isPlain(value.getClass()) ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static StandardEvaluationContext context(Map<String, Object> variables) {
        StandardEvaluationContext context = new StandardEvaluationContext(variables);
        context.addPropertyAccessor(new MapAccessor());
        return context;
    }
}
