/*
 * Drives RestartController through a full cycle with a delegate that puts each start or stop
 * request on a blocking queue, so the test can wait for each call. After each request the test
 * reports the target's state back through handleTargetEvent, as the web socket would, before it
 * provokes the next restart.
 */
package com.obterel.vk6000.NetworkModule.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Restarts of the VE8962 web socket: started when enabled, restarted after the normal interval
 * when it stops and after the error interval when it fails, and left stopped once disabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the controller needs no app; MainApplication is not needed here
public class RestartControllerTest {

    @Test
    public void restartsAfterStopAndErrorUntilDisabled() throws Exception {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        RestartController rc = RestartController.create(new RestartController.Delegate() {
            @Override
            public void shouldStart() {
                calls.add("start");
            }

            @Override
            public void shouldStop() {
                calls.add("stop");
            }
        }, 50, 400);

        rc.enable();
        assertEquals("start", calls.poll(10, TimeUnit.SECONDS));
        // Started is fed back after each start request, so the controller sees a running target
        // before the next event.
        rc.handleTargetEvent(RestartController.TargetEvent.Started);

        rc.handleTargetEvent(RestartController.TargetEvent.Stopped);
        assertEquals("start", calls.poll(10, TimeUnit.SECONDS));
        rc.handleTargetEvent(RestartController.TargetEvent.Started);

        long failedAt = System.nanoTime();
        rc.handleTargetEvent(RestartController.TargetEvent.Error);
        assertEquals("start", calls.poll(10, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - failedAt >= TimeUnit.MILLISECONDS.toNanos(400));
        rc.handleTargetEvent(RestartController.TargetEvent.Started);

        rc.disable();
        assertEquals("stop", calls.poll(10, TimeUnit.SECONDS));
        rc.handleTargetEvent(RestartController.TargetEvent.Stopped);
        // After disable and the final Stopped event, no start may follow within 300 ms, which is
        // six times the 50 ms interval.
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
        rc.destroy();
    }
}
