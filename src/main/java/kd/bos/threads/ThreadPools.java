/*
 * Creates and registers named executors whose tasks carry the submitting thread's contexts. The
 * executor subclass wraps each task in execute at submission time, on the submitter's thread, and
 * executeOnce does the same for a lone daemon thread. Every executor created is kept by name in
 * POOLS, which getPools exposes read-only.
 */
package kd.bos.threads;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.msgjet.channel.redis.NamedDaemonThreadFactory;
import kd.bos.resource.balancer.allocator.threadpool.ContextRunnable;

/**
 * The platform's thread pools. Every task runs in a managed ContextRunnable that carries the
 * submitter's RequestContext and OperationContext onto the pool thread and leaves none behind.
 */
public class ThreadPools {

    /**
     * Keyed by name, so a second pool with a used name replaces the earlier entry, while the
     * earlier executor keeps running.
     */
    private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ContextThreadPoolExecutor executor = create(name, size, size);
        // The method reference adapts the executor to ThreadPool, so callers see only execute
        // while the executor stays listed in POOLS.
        return executor::execute;
    }

    /**
     * Runs up to maxSize tasks at once; its queue has no bound, so every thread up to maxSize is a
     * core thread, and idle threads end.
     */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        // The larger value becomes the core size: (2, 8) gives 8 core threads, and (10, 4) gives
        // 10.
        return create(name, Math.max(coreSize, maxSize), maxSize);
    }

    /**
     * Runs the task once on a thread of its own, named after the task.
     */
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(wrap(task), name);
        // Daemon, so this thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The pools made so far, by name.
     */
    public static Map<String, ThreadPoolExecutor> getPools() {
        return Collections.unmodifiableMap(POOLS);
    }

    private static ContextThreadPoolExecutor create(String name, int coreSize, int maxSize) {
        ContextThreadPoolExecutor executor = new ContextThreadPoolExecutor(name, coreSize, maxSize);
        POOLS.put(name, executor);
        return executor;
    }

    private static Runnable wrap(Runnable task) {
        // RequestContext.get and OperationContext.get run on the caller's thread here, which is
        // why wrapping has to happen before the task is handed off.
        return new ContextRunnable(task, RequestContext.get(), OperationContext.get()).setManaged(true);
    }

    private static class ContextThreadPoolExecutor extends ThreadPoolExecutor {

        ContextThreadPoolExecutor(String name, int coreSize, int maxSize) {
            // Idle threads end after 60 seconds, core ones included, because of
            // allowCoreThreadTimeOut.
            super(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), NamedDaemonThreadFactory.create(name));
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(Runnable task) {
            // ExecutorService's submit and invokeAll also reach this method, so their tasks are
            // wrapped too.
            super.execute(wrap(task));
        }
    }
}
