/*
 * Runs HTTP requests through an optional ExecutorService instead of the inherited path. With no
 * executor set, both doExecute and cancel defer to HttpExecutor. With one set, each request's
 * RequestTask is submitted to that executor.
 */
package com.galsario.fulong.tracking;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.fulong.executor.HttpExecutor;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.fulong.executor.HttpRequest;

public class TrackingExecutor extends HttpExecutor {
    private final static Logger LOGGER = LoggerFactory.getLogger("ST-Fulong");
    private ExecutorService taskExecutor;
    /**
     * Holds only the most recently submitted task, because each doExecute overwrites it.
     */
    private Future<?> task;

    public TrackingExecutor(ExecutorService executor) {
        this.taskExecutor = executor;
    }

    public void setTaskExecutor(ExecutorService executor) {
        this.taskExecutor = executor;
    }

    @Override
    public void cancel() {
        if (taskExecutor == null) {
            super.cancel();
        } else {
            if (task != null) {
                // Interrupts the task if it is running. Only the latest task is reached, so
                // earlier submissions still in the queue are left to run.
                task.cancel(true);
                task = null;
            }
        }
    }

    @Override
    public void doExecute(final int req_id, final HttpRequest request, final BaseHttpExecutor.HttpCallback callback) {
        if (taskExecutor == null) {
            super.doExecute(req_id, request, callback);
        } else {
            final Runnable runnable = new RequestTask(req_id, request, callback);
            task = taskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // The catch logs the exception here. Without it, a thrown exception would only
                    // be stored in the Future, and nothing in this class reads the Future.
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        LOGGER.error("Exception\n", ex);
                    }
                }
            });
        }
    }
}
