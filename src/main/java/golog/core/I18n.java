/*
 * Produces the text of operation log entries in the session's language. Each method first asks the
 * plugin held in PLUGIN and uses its answer when that answer is not blank. Otherwise it falls back
 * to built-in Chinese wording when the locale is null or Chinese, and to English for any other
 * locale. The update, insert and delete descriptions resolve the field label through detailField
 * first, so a plugin's field naming carries into those sentences too.
 */
package golog.core;

import golog.plugin.I18nLogPlugin;
import golog.util.DateIsString;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18n {
    private static final Logger LOGGER = LoggerFactory.getLogger(I18n.class);

    private static final Locale CN = Locale.CHINESE;

    /**
     * Optional hook set from outside; volatile so a plugin installed at runtime is seen by every
     * thread. While it is null, only the built-in wording is used.
     */
    public static volatile I18nLogPlugin PLUGIN;

    /**
     * 获取当前会话语言
     *
     * @return
     */
    public static Locale locale() {
        // Plugin exceptions are logged and become a null locale, which the describe methods treat
        // like Chinese.
        try {
            return PLUGIN != null ? PLUGIN.sessionLocale() : null;
        }catch (Exception e){
            LOGGER.warn("获取国际化报错：", e);
            return null;
        }
    }

    /**
     * 触发 I18nLogPlugin 的回调
     *
     * @param locale
     */
    public static void callback(Locale locale){
        if(PLUGIN != null) {
            try {
                // Exceptions from the callback are logged and swallowed so they do not reach the
                // caller.
                PLUGIN.localCallback(locale);
            } catch (Exception e) {
                LOGGER.warn("回写国际化报错", e);
            }
        }
    }

    /**
     * Only a non-blank plugin result is used; a missing plugin, or a null or blank result, falls
     * back to DateIsString.of.
     */
    public static String date(Locale locale, Date date) {
        // 第三个参数表示日期是否含有时分秒
        String ret = PLUGIN != null? PLUGIN.formatDate(locale, date, date.getTime() != DateIsString.clearTimePart(date).getTime()) : null;
        if(StringUtils.isNotBlank(ret)){
            return ret;
        }

        return DateIsString.of(date);
    }

    /**
     * 国际化动作
     *
     * @param locale
     * @param opNote 原来动作描述
     * @param args
     * @return
     */
    public static String oper(Locale locale, String opNote, Object[] args){
        // Unlike the detail methods, this has no language-specific fallback: without plugin text,
        // the original note is returned unchanged.
        String ret = PLUGIN != null? PLUGIN.operationStr(locale, opNote, args) : null;
        if(StringUtils.isNotBlank(ret)){
            return ret;
        }

        return opNote;
    }

    /**
     * 描述某发起的动作
     *
     * @param locale
     * @param actionName
     * @return
     */
    public static String detailAction(Locale locale, String actionName) {
        String ret = PLUGIN != null? PLUGIN.detailOfAction(locale, actionName) : null;
        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        // Chinese is matched on language only, so zh_CN and zh_TW both get the Chinese wording.
        if (locale == null || CN.getLanguage().equals(locale.getLanguage())) {
            return String.format("进行如下操作: %s", actionName);
        }

        return  String.format("in acting of: %s", actionName);
    }

    /**
     * 描述字段
     * @param field
     * @return
     */
    public static String detailField(Locale locale, Model model, ModelField field){
        String ret = PLUGIN != null? PLUGIN.detailField(locale, model, field) : null;
        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        // The Chinese fallback is the field's explain text; other languages derive a label from
        // the field name.
        if (locale == null || CN.getLanguage().equals(locale.getLanguage())) {
            return  field.getExplain();
        }

        // Underscores in the Insensitive form of the name become spaces, giving a readable English
        // label.
        return  Insensitive.ofField(field.getName()).toString().replace('_',' ');
    }

    /**
     * 修改记录的描述
     *
     * @param locale
     * @param model  表
     * @param field  字段
     * @param oldValue  旧值
     * @param newValue  新值
     * @return
     */
    public static String detailUpdate(Locale locale, Model model, ModelField field, String oldValue, String newValue) {
        String fieldName = detailField(locale, model, field);
        // The plugin receives the field label that was already localized, not the field itself.
        String ret = PLUGIN != null? PLUGIN.detailUpdateTo(locale, fieldName, oldValue, newValue) : null;
        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        if (locale == null || CN.getLanguage().equals(locale.getLanguage())) {
            return String.format("字段 %s 由 %s 变为 %s", fieldName, oldValue,newValue);
        }

        return String.format("property %s updated from %s to %s", fieldName, oldValue,newValue);
    }

    /**
     * 插入记录的描述
     *
     * @param locale
     * @param model  表
     * @param field  字段
     * @param newValue  新值
     * @return
     */
    public static String detailInsert(Locale locale, Model model, ModelField field, String newValue){
        String fieldName = detailField(locale, model, field);
        String ret = PLUGIN != null? PLUGIN.detailSetTo(locale, fieldName, newValue) : null;
        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        if (locale == null || CN.getLanguage().equals(locale.getLanguage())) {
            return String.format("字段 %s 设置为 %s", fieldName, newValue);
        }

        return String.format("property %s set to %s", fieldName, newValue);
    }

    /**
     * 删除记录的描述
     *
     * @param locale
     * @param model  表
     * @param field  字段
     * @param oldValue  旧值
     * @return
     */
    public static String detailDelete(Locale locale, Model model, ModelField field, String oldValue){
        String fieldName = detailField(locale, model, field);
        String ret = PLUGIN != null? PLUGIN.detailResetFrom(locale, fieldName, oldValue) : null;
        if (StringUtils.isNotBlank(ret)) {
            return ret;
        }

        if (locale == null || CN.getLanguage().equals(locale.getLanguage())) {
            return String.format("字段 %s 由 %s 清除值", fieldName, oldValue);
        }

        return String.format("property %s reset from %s", fieldName, oldValue);
    }

    private static final Pattern CAP = Pattern.compile("[A-Z]+");

    /**
     * Turns a method-style identifier into lower-case words. WithTx and Impl are removed first,
     * then each run of capitals becomes a space plus its lower-case form, so createUserWithTx
     * gives create user and getURLData gives get urldata. A leading capital produces a leading
     * space, and blank input gives an empty string.
     */
    public static String camel(String id){
        if(StringUtils.isBlank(id)){
            return "";
        }
        // StringBuffer matches the Matcher.appendReplacement signature used here.
        StringBuffer sb = new StringBuffer();
        Matcher m = CAP.matcher(id.replaceAll("WithTx", "").replaceAll("Impl", ""));
        while(m.find()){
            m.appendReplacement(sb," "+m.group().toLowerCase());
        }
        // Copies the text after the last run of capitals, such as ata in getURLData.
        m.appendTail(sb);
        return sb.toString();
    }

}
