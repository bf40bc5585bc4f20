package golog.core.task;

import golog.config.RuntimeConfig;
import golog.core.GologTask;
import golog.core.I18n;
import golog.core.StackNode;

/**
 * One link of the chain that processes a task. The chain is PersistHandler, then
 * HelperDataFinalHandler and ModelContextHandler, then a link that runs the chain below
 * PersistHandler on each child, so PersistHandler runs once over the whole tree.
 */
public abstract class AbstractTaskHandler {

    private AbstractTaskHandler nextHandler;

    public abstract void handle(StackNode node, GologTask task);

    public AbstractTaskHandler getNextHandler() {
        return nextHandler;
    }

    /**
     * Does nothing while logging is disabled.
     */
    public static void process(GologTask task) {
        if (!RuntimeConfig.ENABLE) {
            return;
        }
        I18n.callback(task.getLocale());
        AbstractTaskHandler persist = new PersistHandler();
        AbstractTaskHandler helper = new HelperDataFinalHandler();
        AbstractTaskHandler modelContext = new ModelContextHandler();
        AbstractTaskHandler children = new AbstractTaskHandler() {
            @Override
            public void handle(StackNode node, GologTask task) {
                for (StackNode child : node.getChildren()) {
                    getNextHandler().handle(child, task);
                }
            }
        };
        persist.nextHandler = helper;
        helper.nextHandler = modelContext;
        modelContext.nextHandler = children;
        children.nextHandler = helper;
        persist.handle(task.getNode(), task);
    }
}
