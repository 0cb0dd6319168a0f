/*
 * Watches activity start and stop events to tell when the app comes to the foreground, and on that
 * transition checks whether the device's IPv4 address has changed. numStarted is raised on starts
 * and lowered on stops, and currentIp holds the last address seen. When the address differs, the
 * UDP, TCP and CoAP servers in MainApplication are all stopped and then all started again. The
 * address check runs on a background executor, off the thread that delivers the callback.
 */
package com.obterel.vk6000.Utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.obterel.vk6000.MainApplication;

import java.util.concurrent.Executors;

public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "AppLifecycleHandler";

    private int numStarted = 0; // number of started activities
    /**
     * Captured when the handler is built, so the first foreground check compares against the
     * address at that moment.
     */
    private String currentIp = EthernetSettings.getDeviceIpAddress();

    public AppLifecycleHandler(){
        Log.d(TAG, "AppLifecycleHandler initialized");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A count of zero means no activity is started, so this start brings the app to the
        // foreground.
        if (numStarted == 0) {
            DeviceInfo.getDeviceIdentify();
            // Returning here also skips the numStarted increment at the end of the method.
            if (!MainApplication.IsATENDevice())
                return;

            // Each foreground transition creates a new single-thread executor just for this one
            // task.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "AppLifecycleHandler onActivityStarted");

                    String newIp = EthernetSettings.getDeviceIpAddress();
                    if (!newIp.equals(currentIp)) {
                        Log.d(TAG, "IP Address changed from " + currentIp + " to " + newIp);
                        currentIp = newIp;
                        // All three servers are stopped before any is started again, so the
                        // restart begins only after all of them are down.
                        MainApplication.stopUDPServer();
                        MainApplication.stopTCPServer();
                        MainApplication.stopCoAPServer();

                        MainApplication.startUDPServer();
                        MainApplication.startTCPServer();
                        MainApplication.startCoAPServer();
                    } else {
                        Log.d(TAG, "IP Address not change");
                    }

                    Log.d(TAG, "App is in foreground");
                }
            });
        }
        numStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        numStarted--;
        // Reaching zero means the last started activity has stopped.
        if (numStarted == 0) {
            // APP进入后台
            Log.d(TAG, "App is in background");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
