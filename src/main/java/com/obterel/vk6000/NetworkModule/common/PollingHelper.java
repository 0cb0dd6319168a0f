package com.obterel.vk6000.NetworkModule.common;

import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.taskQueue.TaskQueue;

/**
 * This class provides a self rescheduled polling on a task queue.
 * Every intervalMilli, pollingHelperDelegateGetState() is called. A non-null state is passed to
 * pollingHelperDelegateOnState(); a null state or an exception is passed to pollingHelperDelegateOnError().
 * start() begins polling after one interval, stop() destroys the task queue and ends the polling.
 */
public class PollingHelper<State> {
    /**
     * Only start() reads this value, so changing it afterwards does not alter the running chain,
     * which keeps its captured delay.
     */
    long intervalMilli = 6000;

    public interface Delegate<State> {
        State pollingHelperDelegateGetState();
        void pollingHelperDelegateOnState(State state);
        void pollingHelperDelegateOnError(Exception e);
    }

    private static String TAG = "PollingHelper";

    private TaskQueue taskQueue;

    /**
     * Must be set before the first round fires. If it is null, getState throws, the error callback
     * is skipped, and polling still continues.
     */
    public Delegate<State> delegate;

    public PollingHelper(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    public void start() {
        taskQueue.start();
        scheduleGetState(intervalMilli);
    }

    public void stop() {
        taskQueue.destroy();
    }

    /**
     * runs one polling round after delayMilli in the task queue,
     * then schedules the next round with the same delay.
     * @param delayMilli delay time in ms
     */
    private void scheduleGetState(final long delayMilli) {
        // The round runs on the task queue thread, so both delegate callbacks run there too.
        taskQueue.appendDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "scheduleGetState() timer fire");
                try {
                    final State state = delegate.pollingHelperDelegateGetState();
                    // A null state is treated as a failure and routed to the error callback.
                    if (state == null) throw new Exception("state is null");

                    // also execute in task queue
                    delegate.pollingHelperDelegateOnState(state);
                }
                catch (Exception e) {
                    Log.d(TAG, "pollingHelperDelegateGetState catch: ", e);
                    if (delegate != null) delegate.pollingHelperDelegateOnError(e);
                }
                finally {
                    // Rescheduling in finally keeps polling after errors. It only ends once
                    // destroy() makes appendDelayed a no-op.
                    scheduleGetState(delayMilli);
                }
            }
        }, delayMilli);
    }
}
