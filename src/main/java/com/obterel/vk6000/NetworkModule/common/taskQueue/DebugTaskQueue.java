/*
 * A TaskQueue that runs tasks inline on the caller's thread until a delayed task is queued; from
 * then on tasks are held in a list and run only when execute() is called, so a test can step
 * through timed behavior by hand.
 */
package com.obterel.vk6000.NetworkModule.common.taskQueue;

import java.util.ArrayList;

public class DebugTaskQueue implements TaskQueue {
    ArrayList<DebugTask> tasks = new ArrayList<>();

    @Override
    public void start() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void appendTask(Runnable runnable) {
        if (isDelayed()) tasks.add(new DebugTask(DebugTask.Type.Normal, runnable));
        else runnable.run();
    }

    @Override
    public void appendPriorityTask(Runnable runnable) {
        ArrayList<DebugTask> tasks2 = new ArrayList<>();
        // A priority task goes right after the delayed head, ahead of other held tasks; with no
        // delayed head it runs at once.
        if (isDelayed()) {
            tasks2.add(tasks.get(0));
            tasks2.add(new DebugTask(DebugTask.Type.Priority, runnable));
            for (int i = 1; i < tasks.size(); i++) {
                tasks2.add(tasks.get(i));
            }
            tasks = tasks2;
        }
        else {
            runnable.run();
        }
    }

    @Override
    public void appendDelayed(Runnable runnable, long delayMilli) {
        tasks.add(new DebugTask(DebugTask.Type.Delayed, runnable));
    }

    boolean isDelayed() {
        return !tasks.isEmpty() && tasks.get(0).type == DebugTask.Type.Delayed;
    }

    /**
     * Runs a snapshot of the held tasks, then removes only those, so tasks queued meanwhile wait
     * for the next execute().
     */
    public void execute() {
        ArrayList<DebugTask> tasks2 = new ArrayList<>(tasks);
        for (DebugTask t: tasks2) {
            t.run();
        }
        // remove tasks from tasks
        for (DebugTask t: tasks2) {
            for (DebugTask t2: tasks) {
                if (t == t2) {
                    tasks.remove(t2);
                    break;
                }
            }
        }
    }
}
