/*
 * Decides where the app goes at launch from the stored mode preference, and lets the user choose a
 * mode. On devices where IsATENDevice is false, and in "controlMode", it opens StartActivity. In
 * "dedicatedMode" it opens DedicatedManagementActivity and, if another app was launched last,
 * reopens that app after a short delay. For any other stored mode it stops the floating service
 * and waits for the user to tap one of the two mode tiles. A FileIntegrityException shows a
 * back-to-start alert and skips the tile setup.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.DedicatedMode.DedicatedManagementActivity;
import com.obterel.vk6000.Activities.DedicatedMode.DedicatedModeSettingActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.AppLaunchers;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.NormalDefine;

public class ModeSelectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);
        // Declared final so the click listeners and the delayed Runnable can use the same manager.
        final VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();
        try {
            // The mode is read before the device check, so an integrity failure shows the alert
            // even on devices that would be redirected.
            String currentMode = preferenceManager.getPreference(VKPreferenceManager.MODE_IDX);
            // finish() does not end onCreate, so return right after this redirect to skip the
            // mode checks below.
            if(!MainApplication.IsATENDevice())
            {
                Intent startIntent = new Intent(this, StartActivity.class);
                startActivity(startIntent);
                finish();
                // A running floating service is stopped here too, as for any other mode below.
                if(FloatingService.getInstance() != null)
                    FloatingService.getInstance().stopSelf();
                return;
            }
            if (currentMode.compareTo("controlMode") == 0)
            {
                Intent startIntent = new Intent(this, StartActivity.class);
                startActivity(startIntent);
                finish();
            }
            else if (currentMode.compareTo("dedicatedMode") == 0)
            {
                String lastBootPackage = preferenceManager.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
                // An empty stored package, or this app's own package, means there is no other app
                // to reopen, so only the management screen is shown.
                if (lastBootPackage.compareTo("") == 0 || lastBootPackage.compareTo(this.getPackageName()) == 0) {
                    Intent dedicatedManagementIntent = new Intent(this, DedicatedManagementActivity.class);
                    startActivity(dedicatedManagementIntent);
                    finish();
                }
                else
                {
                    Intent dedicatedManagementIntent = new Intent(this, DedicatedManagementActivity.class);
                    startActivity(dedicatedManagementIntent);
                    finish();
                    // Relaunch the last dedicated app once the management screen is up
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            String lastBootPackage = null;
                            try {
                                lastBootPackage = preferenceManager.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
                                preferenceManager.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, "true");
                            } catch (FileIntegrityException e) {
                                e.printStackTrace();
                            }
                            MainApplication.showFloatingButton(ModeSelectActivity.this);
                            AppLaunchers.openApp(getApplicationContext(), "", lastBootPackage);
                        }
                    }, 50);
                }
            }
            else
            {
                // Covers any stored value other than the two known modes. The service is stopped
                // both through stopSelf and through stopService.
                if(FloatingService.getInstance() != null) {
                    FloatingService.getInstance().stopSelf();
                    Intent stopServiceIntent = new Intent(getApplicationContext(), FloatingService.class);
                    stopService(stopServiceIntent);
                }
            }
        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(this).show();
            return;
        }
        RelativeLayout controlMode = (RelativeLayout)findViewById(R.id.controlAppMode);
        RelativeLayout dedicatedMode = (RelativeLayout)findViewById(R.id.dedicatedMode);
        // Saves control mode and opens StartActivity without finishing this activity, so it stays
        // on the back stack.
        controlMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preferenceManager.putPreference(VKPreferenceManager.MODE_IDX, "controlMode");
                } catch (FileIntegrityException e) {
                    e.createBackToStartPageAlert(ModeSelectActivity.this).show();
                    return;
                }
                Intent startIntent = new Intent(ModeSelectActivity.this, StartActivity.class);
                startActivity(startIntent);
            }
        });

        dedicatedMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without overlay permission, the user is sent to the system overlay settings for
                // this package and nothing is saved. The tile must be tapped again after
                // permission is granted.
                if (!Settings.canDrawOverlays(MainApplication.getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + MainApplication.getContext().getPackageName()));
                    startActivity(intent);
                } else {
                    try {
                        // The mode and the floating flag are saved before the floating button and
                        // the setting screen are shown. If saving fails, neither of them is shown.
                        preferenceManager.putPreference(VKPreferenceManager.MODE_IDX, "dedicatedMode");
                        preferenceManager.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, NormalDefine.STRING_TRUE_DEF);
                    } catch (FileIntegrityException e) {
                        e.createBackToStartPageAlert(ModeSelectActivity.this).show();
                        return;
                    }
                    MainApplication.showFloatingButton(ModeSelectActivity.this);
                    Intent dedicatedSettingIntent = new Intent(ModeSelectActivity.this, DedicatedModeSettingActivity.class);
                    startActivity(dedicatedSettingIntent);
                }
            }
        });
    }

}
