package golog.plugin;

import golog.core.Model;
import golog.core.ModelField;

import java.util.Date;
import java.util.Locale;

/**
 * Localizes the texts of the logs; a caller hands an implementation in through I18n.PLUGIN. A
 * blank answer falls back to the built-in text.
 */
public interface I18nLogPlugin {

    /**
     * The locale of the current session, read on the calling thread.
     */
    Locale sessionLocale();

    /**
     * Called on the processing thread with the locale of the task, before it is processed.
     */
    void localCallback(Locale locale);

    String formatDate(Locale locale, Date date, boolean hasTime);

    String operationStr(Locale locale, String opNote, Object[] args);

    String detailOfAction(Locale locale, String actionName);

    String detailField(Locale locale, Model model, ModelField field);

    String detailUpdateTo(Locale locale, String fieldName, String oldValue, String newValue);

    String detailSetTo(Locale locale, String fieldName, String newValue);

    String detailResetFrom(Locale locale, String fieldName, String oldValue);
}
