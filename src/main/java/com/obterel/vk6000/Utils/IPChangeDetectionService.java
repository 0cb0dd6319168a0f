/*
 * Polls the device IP address every 30 seconds on one background thread; when it differs from the
 * last value seen, it restarts the application's UDP, TCP and CoAP servers. The scheduler lives
 * from onCreate until onDestroy shuts it down.
 */
package com.obterel.vk6000.Utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.obterel.vk6000.MainApplication;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IPChangeDetectionService extends Service {
    private static final String TAG = "IPChangeDetectionService";
    private String currentIp;
    private ScheduledExecutorService scheduler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The baseline is read before scheduling, so the first run at delay 0 reports no change
        // unless the address moved in between.
        currentIp = EthernetSettings.getDeviceIpAddress();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fixed-rate runs never overlap on the single thread; an exception escaping a run
        // suppresses all later runs.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkIpAddress();
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * All three servers stop before any restarts, so each one binds again on the new address.
     * newIp must be non-null for equals.
     */
    private void checkIpAddress() {
        String newIp = EthernetSettings.getDeviceIpAddress();
        if (!newIp.equals(currentIp)) {
            Log.d(TAG, "IP Address changed from " + currentIp + " to " + newIp);
            currentIp = newIp;
            MainApplication.stopUDPServer();
            MainApplication.stopTCPServer();
            MainApplication.stopCoAPServer();
            MainApplication.startUDPServer();
            MainApplication.startTCPServer();
            MainApplication.startCoAPServer();
        } else
            Log.d(TAG, "IP Address not change");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts a check that is in progress.
        if (scheduler != null)
            scheduler.shutdownNow();
    }
}
