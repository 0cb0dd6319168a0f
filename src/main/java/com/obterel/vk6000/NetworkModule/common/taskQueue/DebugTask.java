package com.obterel.vk6000.NetworkModule.common.taskQueue;

/**
 * Pairs a runnable with the way it was queued, so DebugTaskQueue can tell whether the head task is
 * delayed.
 */
class DebugTask {
    enum Type {
        Normal,
        Delayed,
        Priority
    }

    Type type;
    Runnable runnable;

    DebugTask(Type type, Runnable runnable) {
        this.type = type;
        this.runnable = runnable;
    }

    void run() {
        runnable.run();
    }
}
