/*
 * Blocks a caller until a FulongTask reports completion. The waiter installs itself as the task's
 * callback, and await starts the task if needed. It then waits on the waiter's monitor until a
 * callback with isFinished true or a cancel, and returns the last reported state. An optional
 * listener receives every callback after the waiter has recorded it.
 */
package com.galsario.fulong.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskWaiter implements FulongTask.TaskCallback {
    private final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    private final FulongTask    task;
    private int                 state;
    private boolean             started;
    private boolean             cancelled;
    private boolean             finished;
    private FulongTask.TaskCallback     listener;

    @Override
    public void onStateChanged(FulongTask task, int state, boolean isFinished) {
        synchronized (this) {
            this.state = state;
            this.finished = isFinished;
            notifyAll();
        }
        FulongTask.TaskCallback listener = this.listener;
        if(listener!=null) {
            listener.onStateChanged(task, state, isFinished);
        }
    }

    /**
     * Replaces any callback already set on the task.
     */
    public TaskWaiter(FulongTask wrapperedTask) {
        started = false;
        cancelled = false;
        finished = false;
        task = wrapperedTask;
        task.setCallback(this);
        listener = null;
    }

    public int await() {
        synchronized (this) {
            if (cancelled) {
                task.cancel();
                // Returns 0, the STATE_UNKNOWN value, when cancelled before waiting. task.cancel
                // still reports STATE_CANCEL back to onStateChanged.
                return 0;
            }
            if(!started) {
                started = true;
                task.start();
            }
            while (!finished && !cancelled) {
                try {
                    // An interrupt is logged and the loop keeps waiting.
                    wait();
                } catch (InterruptedException ex) {
                    logger.error("Exception\n", ex);
                }
            }
        }
        return state;
    }

    public FulongTask getTask() {
        return task;
    }

    public void setListener(FulongTask.TaskCallback listener) {
        this.listener = listener;
    }

    /**
     * Marks the task started so a later await waits without starting it again.
     */
    public synchronized void start() {
        started = true;
        task.start();
    }

    public synchronized void cancel() {
        cancelled = true;
        task.cancel();
        notifyAll();
    }
}
