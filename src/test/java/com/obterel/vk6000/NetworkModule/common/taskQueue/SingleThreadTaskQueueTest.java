/*
 * Checks SingleThreadTaskQueue ordering and shutdown from outside. Latches hold the single worker
 * busy while tasks pile up, and a further latch signals when the last task has run. A synchronized
 * list records task names in the order the worker runs them.
 */
package com.obterel.vk6000.NetworkModule.common.taskQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The session queue of the KE9970 client: one task at a time, a priority task (a restart) ahead of
 * the waiting ones, equal priorities in order, nothing run after destroy.
 */
public class SingleThreadTaskQueueTest {

    /**
     * The list is synchronized because the worker thread writes to it while the test thread reads
     * it.
     */
    private static Runnable add(final List<String> done, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                done.add(name);
            }
        };
    }

    @Test
    public void priorityTaskOvertakesWaitingTasksWhichKeepTheirOrder() throws Exception {
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        SingleThreadTaskQueue queue = new SingleThreadTaskQueue();
        queue.start();
        // This task blocks the worker until release opens, so every later task is still waiting
        // when the priority task arrives. The busy latch confirms the task has started.
        queue.appendTask(new Runnable() {
            @Override
            public void run() {
                busy.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        assertTrue(busy.await(10, TimeUnit.SECONDS));
        for (int i = 1; i <= 5; i++) {
            queue.appendTask(add(done, "n" + i));
        }
        queue.appendPriorityTask(add(done, "restart"));
        final CountDownLatch last = new CountDownLatch(1);
        // This task is appended last at normal priority, so its latch opening means the whole
        // batch ahead of it has run.
        queue.appendTask(new Runnable() {
            @Override
            public void run() {
                last.countDown();
            }
        });
        release.countDown();
        assertTrue(last.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("restart", "n1", "n2", "n3", "n4", "n5"), done);
        queue.destroy();
    }

    @Test
    public void nothingRunsAfterDestroy() throws Exception {
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        SingleThreadTaskQueue queue = new SingleThreadTaskQueue();
        // None of the three tasks may run: the one appended before start, the one delayed by 200
        // ms and the one appended after destroy.
        queue.appendTask(add(done, "before start"));
        queue.start();
        queue.appendDelayed(add(done, "delayed"), 200);
        queue.destroy();
        queue.appendTask(add(done, "after destroy"));
        // The 500 ms sleep outlasts the 200 ms delay, so a delayed task that fired anyway would
        // already be in the list.
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), done);
    }
}
