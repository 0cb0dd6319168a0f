/*
 * Runs tasks one at a time on a single background thread, taking them from a priority queue where
 * High tasks go before Normal ones and equal priorities keep insertion order. A delayed task holds
 * the worker while it sleeps, so every other task waits behind it; once it ends, any High task
 * queued meanwhile runs before the remaining Normal ones.
 */
package com.obterel.vk6000.NetworkModule.common.taskQueue;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * a task queue where a task is executed after the previous task is finished or canceled
 */
public class SingleThreadTaskQueue implements TaskQueue {
    private static String TAG = "SingleThreadTaskQueue";
    /**
     * The 100 is only the initial capacity; the queue grows as needed, so put() never blocks.
     */
    private PriorityBlockingQueue<FIFOEntry<PriorityRunnable>> queue = new PriorityBlockingQueue<>(100);

    ExecutorService executor;
    boolean running = false;

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            executor = Executors.newSingleThreadExecutor();
            // The loop checks running only between tasks, so destroy() lets the current task
            // finish.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            PriorityRunnable pr = queue.take().getEntry();
                            pr.run();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "catch InterruptedException");
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.d(TAG, "catch exception, ", e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public synchronized void destroy() {
        if (running) {
            running = false;
            // A no-op High task wakes a worker blocked in take(), so it sees running is false and
            // leaves the loop.
            queue.put(new FIFOEntry<>(new PriorityRunnable(Priority.High, new Runnable() {
                @Override
                public void run() {
                }
            })));
        }
    }

    @Override
    public synchronized void appendTask(Runnable runnable) {
        if (running) {
            queue.put(new FIFOEntry<>(new PriorityRunnable(Priority.Normal, runnable)));
        }
    }

    @Override
    public synchronized void appendPriorityTask(Runnable runnable) {
        if (running) {
            queue.put(new FIFOEntry<>(new PriorityRunnable(Priority.High, runnable)));
        }
    }

    @Override
    public synchronized void appendDelayed(final Runnable runnable, final long delayMilli) {
        if (running) {
            queue.put(new FIFOEntry<>(new PriorityRunnable(Priority.Normal, new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt just ends the sleep early; the task then goes on without
                        // error.
                        Thread.sleep(delayMilli);
                    } catch (InterruptedException e) {
                    }
                    if (running) {
                        // main thread may send destroy before we execute runnable
                        runnable.run();
                    }
                }
            })));
        }
    }
}
