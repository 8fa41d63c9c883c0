/*
 * Supplies thread pools in two ways. The first is one process-wide cached pool, shared by every
 * caller. The second is freshly built ThreadPoolExecutors whose thread counts come from the two
 * setters, which must be called before build. Each build call returns a new pool, so the caller
 * owns it and must shut it down.
 */
package concurrency;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds the thread pools the backend client runs its requests and reports on.
 */
public class ExecutorHolder {
    /**
     * Created once when the class loads and never replaced, so every getDefaultExecutor call
     * returns this same instance.
     */
    private static final ExecutorService DEFAULT = Executors.newCachedThreadPool();
    /**
     * Both counts default to 1, so build without any setter calls gives a single-thread pool.
     */
    private int coreSize = 1;
    private int maxSize = 1;

    /**
     * A shared pool that grows as requests need threads, since a request may wait on the one it
     * starts from inside the pool.
     */
    public static ExecutorService getDefaultExecutor() {
        return DEFAULT;
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public ExecutorService build(BlockingQueue<Runnable> queue, RejectedExecutionHandler handler) {
        // Threads above coreSize are retired after 30 idle seconds. Extra threads start only when
        // the queue refuses a task, so an unbounded queue keeps the pool at coreSize.
        // ThreadPoolExecutor throws IllegalArgumentException if maxSize is below coreSize or not
        // positive.
        return new ThreadPoolExecutor(coreSize, maxSize, 30, TimeUnit.SECONDS, queue, handler);
    }
}
