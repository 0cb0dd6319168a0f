package com.obterel.vk6000.NetworkModule.common;

import android.util.Log;

import com.obterel.vk6000.NetworkModule.common.taskQueue.DefaultThreadTaskQueueFactory;
import com.obterel.vk6000.NetworkModule.common.taskQueue.TaskQueue;
import com.obterel.vk6000.NetworkModule.common.taskQueue.TaskQueueFactory;

/**
 * A controller help you restart a task after some specified delay.
 * enable(): enables the restart mechanism and asks the delegate to start the task if it is stopped.
 * disable(): disables the restart mechanism and asks the delegate to stop the task if it is running.
 * handleTargetEvent(): report that the task has started, stopped or failed. When the task stopped or failed
 *     and the controller is enabled, the task is restarted after normalRestartInterval or errorRestartInterval.
 * destroy(): disables the mechanism permanently; enable() has no effect afterwards.
 */
public class RestartController {
    private static String TAG = "RestartController";
    
    /**
     * Error differs from Stopped only in which interval delays the restart. From either state,
     * enable() starts at once.
     */
    enum State {
        Stopped,
        Stopping,
        Started,
        Starting,
        Error
    }
    
    public interface Delegate {
        void shouldStart();
        void shouldStop();
    }

    public enum TargetEvent {
        Started,
        Stopped,
        Error
    }

    private Delegate delegate;
    private State state = State.Stopped;
    private boolean enabled;
    private boolean destroyCalled = false;
    
    /**
     * Both values are in milliseconds. create(delegate) uses 300 for Stopped and 5000 for Error.
     */
    public long normalRestartInterval;  // two restart interval of stopped and error
    public long errorRestartInterval;
    
    private TaskQueue taskQueue;

    private RestartController() {
    }
    
    public static RestartController create(Delegate delegate) {
        return create(delegate, 300, 5000, new DefaultThreadTaskQueueFactory());
    }
    
    public static RestartController create(Delegate delegate, long normalRestartInterval, long errorRestartInterval) {
        return create(delegate, normalRestartInterval, errorRestartInterval, new DefaultThreadTaskQueueFactory());
    }

    public static RestartController create(Delegate delegate, long normalRestartInterval, long errorRestartInterval, TaskQueueFactory factory) {
        RestartController ret = new RestartController();
        ret.delegate = delegate;
        
        ret.normalRestartInterval = normalRestartInterval;
        ret.errorRestartInterval = errorRestartInterval;
        
        ret.taskQueue = factory.create();
        // The queue is started here, so enable() can queue work right after create().
        ret.taskQueue.start();

        return ret;
    }

    public void enable() {
        // The flag is set by a queued task, so it only holds after destroy's task has run.
        if (destroyCalled) return;

        // This is a normal task, so a disable() queued at the same time runs first.
        taskQueue.appendTask(new Runnable() {
            @Override
            public void run() {
                if (!enabled) {
                    enabled = true;

                    if (state == State.Stopped || state == State.Error) {
                        // at this time, begin starting immediately
                        state = State.Starting;
                        if (delegate != null) delegate.shouldStart();
                    }
                }
            }
        });
    }

    public void disable() {
        // This is a priority task, so it runs ahead of pending enable() and restart tasks.
        taskQueue.appendPriorityTask(new Runnable() {
            @Override
            public void run() {
                enabled = false;

                // From Stopped or Error only enabled is cleared. A pending restart task then sees
                // this and leaves the state Stopped.
                if (state != State.Stopped && state != State.Error) {
                    // stopping begins immediately
                    state = State.Stopping;
                    if (delegate != null) delegate.shouldStop();
                }
            }
        });
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void destroy() {
        Log.d(TAG, "destroy()");
        taskQueue.appendPriorityTask(new Runnable() {
            @Override
            public void run() {
                destroyCalled = true;
            }
        });
        // Its task runs after the destroy flag task, since both are high priority and kept in FIFO
        // order.
        disable();
    }

    /**
     * report an event of the task:
     * Started: the task has started.
     * Stopped: the task has stopped; a restart is scheduled after normalRestartInterval if enabled.
     * Error: the task has failed; a restart is scheduled after errorRestartInterval if enabled.
     * @param target: the event of the task
     */
    public void handleTargetEvent(TargetEvent target) {
        // Runs on the caller's thread, not on the task queue. Events that do not fit the current
        // state go to handleStateError(), which does nothing.
        switch (target) {
            case Started:
                switch (state) {
                    case Starting:
                        state = State.Started;
                        break;
                    default:
                        handleStateError();
                        break;
                }
                break;
            case Stopped:
                switch (state) {
                    case Starting:
                    case Started:
                    case Stopping:
                        handleClosed();
                        break;
                    default:
                        handleStateError();
                        break;
                }
                break;
            case Error:
                switch (state) {
                    case Starting:
                    case Started:
                    case Stopping:
                        handleError();
                        break;
                    default:
                        handleStateError();
                        break;
                }
                break;
        }
    }

    private void handleStateError() {

    }

    /**
     * called when the task is normally finished(not exploded).
     * in handleTargetEvent() method, on TargetEvent.Stopped
     */
    private void handleClosed() {
        state = State.Stopped;

        scheduleRestart(normalRestartInterval);
    }

    /**
     * called when the task is exploded or unexpected finished.
     * in handleTargetEvent() method, on TargetEvent.Error
     */
    private void handleError() {
        state = State.Error;

        scheduleRestart(errorRestartInterval);
    }

    private void scheduleRestart(final long delay) {
        // After destroy(), the next Stopped or Error event destroys the queue instead of
        // restarting.
        if (destroyCalled) {
            taskQueue.destroy();
        }
        else if (enabled) {
            Log.d(TAG, "will scheduleRestart, delay: " + delay);
            // The empty delayed task sleeps on the queue thread for delay ms and holds back the
            // restart task appended next. A disable() queued meanwhile still runs before that
            // task.
            taskQueue.appendDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, delay);
            taskQueue.appendTask(new Runnable() {
                @Override
                public void run() {
                    // enabled is checked again because disable() may have run during the delay.
                    if (enabled) {
                        state = State.Starting;
                        if (delegate != null) delegate.shouldStart();
                    } else {
                        state = State.Stopped;
                    }
                }
            });
        }
    }
}
