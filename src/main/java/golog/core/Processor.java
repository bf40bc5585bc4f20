/*
 * Runs log tasks built from stack nodes asynchronously on a fixed pool with a queue bounded at
 * 4096; when that queue is full, new tasks are dropped silently by the discard policy. Feature
 * tasks first wait on a phaser in a separate work-stealing pool and enter the processing pool only
 * if the node recorded DML.
 */
package golog.core;

import golog.core.task.AbstractTaskHandler;
import golog.util.GologThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 日志处理器
 *
 */
public class Processor {

    private static final Logger LOGGER = LoggerFactory.getLogger(Processor.class);

    /**
     * At least two threads, otherwise a quarter of the processors: 16 processors give 4 threads
     * and 4 processors give 2.
     */
    private static final int THREADS = Math.max(2, Math.max(1, Runtime.getRuntime().availableProcessors() >> 2) );
    private static final Executor PROCESS_POOL = new ThreadPoolExecutor(
            THREADS, THREADS, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(4096), new GologThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Holds the phaser waits, which block, so they do not occupy processing threads.
     */
    private static final ExecutorService PENDING_POOL = Executors.newWorkStealingPool();

    /**
     * 等待 phaser 推进后，若存在 DML 则添加待处理的任务
     *
     * @param node
     * @param phaser
     */
    public static void addFeatureTask(StackNode node, Phaser phaser) {
        GologTask task = new GologTask(node);
        PENDING_POOL.execute(() -> {
            phaser.arriveAndAwaitAdvance();
            if(node.hasDML()){
                PROCESS_POOL.execute(() -> process(task));
            }
        });
    }

    /**
     *
     * 添加一个待处理的任务
     *
     * @param node
     */
    public static void addTask(StackNode node) {
        GologTask task = new GologTask(node);
        PROCESS_POOL.execute(() -> process(task));
    }

    /**
     * Exceptions are logged as warnings and go no further, so one failing task does not affect the
     * pool.
     */
    static void process(GologTask task) {
        try {
            AbstractTaskHandler.process(task);
        } catch (Exception e) {
            LOGGER.warn("异步处理日志任务时异常", e);
        }
    }

}
