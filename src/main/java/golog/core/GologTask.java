package golog.core;

import golog.model.ActionLog;

import java.util.Locale;
import java.util.UUID;

/**
 * One call tree to process, made on the calling thread so that its thread name and locale are
 * the caller's.
 */
public class GologTask {

    private final StackNode node;
    private final String uuid = UUID.randomUUID().toString();
    private final String threadName = Thread.currentThread().getName();
    private final Locale locale = I18n.locale();

    /**
     * The node's action, if any, gets the task's uuid.
     */
    public GologTask(StackNode node) {
        this.node = node;
        if (node.getAction() != null) {
            node.getAction().setUuid(uuid);
        }
    }

    public StackNode getNode() {
        return node;
    }

    public String getUuid() {
        return uuid;
    }

    public String getThreadName() {
        return threadName;
    }

    public Locale getLocale() {
        return locale;
    }

    public ActionLog getAction() {
        return node.getAction();
    }
}
