/*
 * Runs as a started Android service that waits for the user to grant a permission in system
 * settings and then reopens an app screen. Each start creates a thread whose only job is to
 * schedule a Timer that fires every 2 s. The intent's "type" extra picks the check (package
 * installs, drawing overlays, or this app's accessibility service), and "activityName" picks the
 * activity to launch once that check passes. On success a tick launches the activity in a fresh
 * task, stops the service, cancels the timer and sets serviceFinished.
 */
package com.obterel.vk6000.Utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.obterel.vk6000.Activities.DedicatedMode.DedicatedManagementActivity;
import com.obterel.vk6000.Activities.PasswordActivity;
import com.obterel.vk6000.Activities.ViewerListActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PermissionCheckService extends Service {

    /**
     * Shared by every tick of the timer; once it is true, a later tick will not launch the
     * activity again.
     */
    boolean serviceFinished = false;
    /**
     * This thread ends as soon as it has scheduled the task, because Timer runs each tick on its
     * own background thread.
     */
    Thread m_checkThread;

    @Override

    public void onCreate() {
        Log.e("MyService", "start");
    }

    @Override

    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each call to onStartCommand makes a new thread and a new Timer, and overwrites the
        // earlier m_checkThread reference.
        m_checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("MyService", "onStartCommand");
                Timer timer = new Timer();
                // The anonymous TimerTask needs a final reference so it can cancel the Timer that
                // runs it.
                final Timer finalTimer = timer;
                // Poll every 2 s until the requested permission has been granted
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.e("MyService", "check permission");
                        // If the intent is null, or "type" or "activityName" is missing, polling
                        // stops and the service stops itself.
                        String type = intent != null ? intent.getStringExtra("type") : null;
                        String activityName = intent != null ? intent.getStringExtra("activityName") : null;
                        if (type == null || activityName == null) {
                            finalTimer.cancel();
                            stopSelf();
                            return;
                        }
                        // targetClass stays null unless activityName exactly equals the fully
                        // qualified name of one of the three activity classes.
                        Class targetClass = null;

                        if (activityName.compareTo(ViewerListActivity.class.getName()) == 0)
                            targetClass = ViewerListActivity.class;
                        else if (activityName.compareTo(PasswordActivity.class.getName()) == 0)
                            targetClass = PasswordActivity.class;
                        else if (activityName.compareTo(DedicatedManagementActivity.class.getName()) == 0)
                            targetClass = DedicatedManagementActivity.class;


                        // When no branch matches, because the type is unknown or the permission is
                        // not granted yet, the tick does nothing and the timer fires again 2 s
                        // later. The install branch launches only when targetClass is non-null,
                        // but it still stops the service and the timer when targetClass is null.
                        if (type.compareTo("install") == 0 && isInstallGranted(getApplicationContext())) {

                            if (!serviceFinished && targetClass != null) {
                                Intent intent = new Intent(getApplicationContext(), targetClass);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("from", "app management");
                                startActivity(intent);
                            }
                            stopSelf();

                            // cancel stops any later ticks, and purge removes the cancelled tasks
                            // from the timer's queue.
                            if (finalTimer != null) {
                                finalTimer.cancel();
                                finalTimer.purge();
                            }
                            serviceFinished = true;

                        } else if (type.compareTo("overlay") == 0 && Settings.canDrawOverlays(getApplicationContext())) {
                            if (!serviceFinished) {
                                Intent intent = new Intent(getApplicationContext(), targetClass);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("from", "back");
                                startActivity(intent);
                            }
                            stopSelf();
                            if (finalTimer != null) {
                                finalTimer.cancel();
                                finalTimer.purge();
                            }
                            serviceFinished = true;

                        } else if (type.compareTo("accessibility") == 0 && isAccessibilitySettingsOn(getApplicationContext())) {
                            // This branch does not use targetClass and opens ViewerListActivity
                            // whatever activityName says.
                            if (!serviceFinished) {
                                Intent intent = new Intent(getApplicationContext(), ViewerListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("from", "back");
                                startActivity(intent);
                            }
                            stopSelf();
                            if (finalTimer != null) {
                                finalTimer.cancel();
                                finalTimer.purge();
                            }
                            serviceFinished = true;
                        }


                    }
                }, 0, 2000);
            }
        });
        m_checkThread.start();


        // START_STICKY lets the system restart the service with a null intent. The
        // check above then stops the service.
        return START_STICKY;
    }

    @Override

    public IBinder onBind(Intent intent) {

        // Returning null means clients can start this service but cannot bind to it.
        return null;

    }


    @Override

    public void onDestroy() {
        Log.d("HelloService", "onDestroy");
        if (m_checkThread != null) {
            m_checkThread.interrupt();
            m_checkThread = null;
        }

    }


    /**
     * Returns true only when the global accessibility switch is 1 and the list of enabled services
     * contains this app's package name. If the ACCESSIBILITY_ENABLED setting does not exist, the
     * exception is printed, the value stays 0, and the result is false.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The list holds entries of the form package/service separated by colons. The test
                // is a case-insensitive substring match, so an entry that starts with this app's
                // package name counts as a match.
                return settingValue.toLowerCase().contains(mContext.getPackageName().toLowerCase());
            }
        }

        return false;
    }

    /**
     * canRequestPackageInstalls tells whether the user has allowed this app to install packages,
     * and the method exists only from API level 26.
     */
    public static boolean isInstallGranted(Context ctx) {
        return ctx.getPackageManager().canRequestPackageInstalls();
    }
}
