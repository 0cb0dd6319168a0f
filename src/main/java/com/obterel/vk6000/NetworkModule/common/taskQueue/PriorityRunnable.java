/*
 * Wraps a runnable with a Priority so the queue can take High tasks first.
 */
package com.obterel.vk6000.NetworkModule.common.taskQueue;

class PriorityRunnable implements Comparable<PriorityRunnable> {
    Priority priority;
    Runnable runnable;

    PriorityRunnable(Priority priority, Runnable runnable) {
        this.priority = priority;
        this.runnable = runnable;
    }

    void run() {
        this.runnable.run();
    }

    // compare two priorities to determine which one is more urgent
    @Override
    public int compareTo(PriorityRunnable other) {
        // Equal priorities compare as 0; FIFOEntry then breaks the tie by insertion order.
        if (this.priority == other.priority) return 0;
        return (this.priority == Priority.High ? -1 : 1);
    }
}
