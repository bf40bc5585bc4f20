/*
 * Checks I18n's log texts with and without a plugin. With I18n.PLUGIN unset, a null or Chinese
 * locale gives the built-in Chinese texts and Locale.ENGLISH gives the English ones. With a plugin
 * set, its non-blank answers win, and a blank or null answer falls back to the built-in English
 * text. PLUGIN is a static field shared by every test, so it is cleared after each one.
 */
package golog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import golog.plugin.I18nLogPlugin;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class I18nTest {

    /**
     * An Order model whose orderNo entry carries the Chinese label 订单号 and whose id entry is
     * marked refid. The Chinese texts show the label, while the English ones spell the field name
     * out as order no.
     */
    private final Model model = Model.of("Order", Map.of("orderNo", "订单号", "id", "refid"), Collections.emptyList(), Collections.emptyMap());
    private final ModelField orderNo = model.getFields().stream().filter(f -> f.getName().equals("orderNo")).findFirst().get();

    @AfterEach
    void noPlugin() {
        I18n.PLUGIN = null;
    }

    @Test
    void builtInTextsInChineseAndEnglish() {
        // Without a plugin there is no session locale, and the null locale selects the Chinese
        // texts.
        assertNull(I18n.locale());
        assertEquals("进行如下操作: 下单", I18n.detailAction(null, "下单"));
        assertEquals("订单号", I18n.detailField(Locale.CHINA, model, orderNo));
        assertEquals("字段 订单号 由 A 变为 B", I18n.detailUpdate(null, model, orderNo, "A", "B"));
        assertEquals("字段 订单号 设置为 B", I18n.detailInsert(null, model, orderNo, "B"));
        assertEquals("字段 订单号 由 A 清除值", I18n.detailDelete(null, model, orderNo, "A"));
        assertEquals("in acting of: order", I18n.detailAction(Locale.ENGLISH, "order"));
        assertEquals("property order no updated from A to B", I18n.detailUpdate(Locale.ENGLISH, model, orderNo, "A", "B"));
        assertEquals("property order no set to B", I18n.detailInsert(Locale.ENGLISH, model, orderNo, "B"));
        assertEquals("property order no reset from A", I18n.detailDelete(Locale.ENGLISH, model, orderNo, "A"));
        // The built-in operation text returns the note as given, with {0} left unfilled.
        assertEquals("创建 {0}", I18n.oper(Locale.ENGLISH, "创建 {0}", new Object[] {"x"}));
        // GregorianCalendar months count from zero, so the 2 passed here prints as 03. A midnight
        // value prints the date alone, and the 05:06:07 value below adds the time.
        assertEquals("2026-03-04", I18n.date(null, new GregorianCalendar(2026, 2, 4).getTime()));
        assertEquals("2026-03-04 05:06:07", I18n.date(null, new GregorianCalendar(2026, 2, 4, 5, 6, 7).getTime()));
        // The test expects each capital to start a lower-cased word with a leading space, and
        // nothing from Impl onwards to be kept; blank input gives an empty string.
        assertEquals(" user service", I18n.camel("UserServiceImplWithTx"));
        assertEquals("", I18n.camel(" "));
    }

    @Test
    void pluginTextsAndBlankFallback() {
        // A one-slot array lets the anonymous plugin hand back the locale it was given, since
        // inner classes can only capture effectively final locals.
        Locale[] called = new Locale[1];
        I18n.PLUGIN = new I18nLogPlugin() {
            public Locale sessionLocale() {
                return Locale.FRENCH;
            }

            public void localCallback(Locale locale) {
                called[0] = locale;
            }

            public String formatDate(Locale locale, Date date, boolean hasTime) {
                // An empty date-only text makes I18n fall back to its own format, as the date-only
                // assertion below shows.
                return hasTime ? "avec heure" : "";
            }

            public String operationStr(Locale locale, String opNote, Object[] args) {
                return opNote + args[0];
            }

            public String detailOfAction(Locale locale, String actionName) {
                // Blank, so detailAction falls back to the English built-in text even for French.
                return " ";
            }

            public String detailField(Locale locale, Model model, ModelField field) {
                return "numéro";
            }

            public String detailUpdateTo(Locale locale, String fieldName, String oldValue, String newValue) {
                return fieldName + ":" + oldValue + ">" + newValue;
            }

            public String detailSetTo(Locale locale, String fieldName, String newValue) {
                // Null also falls back: the insert text becomes the English built-in sentence, but
                // with this plugin's field name.
                return null;
            }

            public String detailResetFrom(Locale locale, String fieldName, String oldValue) {
                throw new IllegalStateException("not reached in this test");
            }
        };
        assertEquals(Locale.FRENCH, I18n.locale());
        I18n.callback(Locale.FRENCH);
        assertEquals(Locale.FRENCH, called[0]);
        assertEquals("avec heure", I18n.date(Locale.FRENCH, new GregorianCalendar(2026, 2, 4, 5, 6, 7).getTime()));
        assertEquals("2026-03-04", I18n.date(Locale.FRENCH, new GregorianCalendar(2026, 2, 4).getTime()));
        assertEquals("note 1", I18n.oper(Locale.FRENCH, "note ", new Object[] {1}));
        assertEquals("in acting of: vente", I18n.detailAction(Locale.FRENCH, "vente"));
        assertEquals("numéro:A>B", I18n.detailUpdate(Locale.FRENCH, model, orderNo, "A", "B"));
        assertEquals("property numéro set to B", I18n.detailInsert(Locale.FRENCH, model, orderNo, "B"));
    }
}
