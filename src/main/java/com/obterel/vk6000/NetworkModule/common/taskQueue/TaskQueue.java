package com.obterel.vk6000.NetworkModule.common.taskQueue;

/**
 * SingleThreadTaskQueue runs tasks one at a time, with priority tasks ahead of queued normal ones.
 * DebugTaskQueue runs them on the caller's thread.
 */
public interface TaskQueue {
    // start the task queue. must be called before append*Task
    void start();
    // stop the task queue. tasks appended afterwards are ignored, and queued tasks that
    // have not started yet are not executed. a task that is already running is not interrupted.
    void destroy();
    // append a task
    void appendTask(Runnable runnable);
    // append a priority task
    void appendPriorityTask(Runnable runnable);
    // append a delayed task, the delayed task can be later canceled (by calling destroy)
    void appendDelayed(Runnable runnable, long delayMilli);
}
