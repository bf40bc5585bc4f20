package golog.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named "golog-N", so they never keep the application alive.
 */
public class GologThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "golog-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
