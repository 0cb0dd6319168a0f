/*
 * Runs the management screen for a dedicated mode, in which a chosen start app is launched with a
 * floating button shown over it. onCreate first sends devices that fail
 * MainApplication.IsATENDevice() back to mode selection with cleared preferences. Otherwise it
 * launches the stored start app on its own, unless the intent carries a from extra of "back". It
 * then wires buttons to password settings, the device log, system settings, app info and a
 * mode-change dialog, and styles the dedicated-app tile by whether a start app is stored. A
 * FileIntegrityException from VKPreferenceManager is shown as an alert that leads back to the
 * start page.
 */
package com.obterel.vk6000.Activities.DedicatedMode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obterel.vk6000.Activities.AppInfoActivity;
import com.obterel.vk6000.Activities.DeviceLogActivity;
import com.obterel.vk6000.Activities.ModeSelectActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.AppLaunchers;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.NormalDefine;

public class DedicatedManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate is still called on this early path because an Activity must reach it
        // before onCreate returns. finish then closes this screen behind the mode-selection
        // screen.
        if (!MainApplication.IsATENDevice()){
            VKPreferenceManager.getInstance().clearPreferences();
            Intent myIntent = new Intent();
            myIntent.setClass(this, ModeSelectActivity.class);
            startActivity(myIntent);
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        final VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();
        // Becomes true only when an extras bundle exists and its from string is exactly "back". In
        // that case the automatic launch below is skipped and this screen stays in front.
        boolean isBackFromDedicated = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String from = bundle.getString("from");
            isBackFromDedicated = from.compareTo("back") == 0;
        }

        if (!isBackFromDedicated) {
            try {
                // preference 22: start package, preference 23: dedicated foreground flag
                String startPack = preferenceManager.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
                String packName = getPackageName();
                // The launch runs only when a start app is stored and it is not this app's own
                // package. For example, a stored "" or this package name means no launch, while
                // any other package sets the floating flag and opens that app.
                if (startPack.compareTo("") != 0 && startPack.compareTo(packName) != 0) {
                    String ePack = null;
                    try {
                        ePack = preferenceManager.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
                        // A failed write here is only printed. The outer catch does not see it.
                        preferenceManager.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, NormalDefine.STRING_TRUE_DEF);
                    } catch (FileIntegrityException f) {
                        f.printStackTrace();
                    }

                    MainApplication.showFloatingButton(this);
                    AppLaunchers.openApp(getApplicationContext(), "", ePack);
                }
            } catch (FileIntegrityException e) {
                // super.onCreate must run before returning, and setContentView is skipped, so the
                // alert appears over an empty screen.
                super.onCreate(savedInstanceState);
                e.createBackToStartPageAlert(this).show();
                return;
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dedicated_management);
        //change mode Button
        TextView button = findViewById(R.id.changeModeText);
        // setFlags replaces every paint flag with the underline flag alone, which is why
        // anti-aliasing is switched back on in the next line.
        button.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        button.getPaint().setAntiAlias(true);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
               showChangeModeAlert();
            }
        });

        if (!MainApplication.IsATENDevice()){
            button.setVisibility(View.INVISIBLE);
        }else{
            button.setVisibility(View.VISIBLE);
        }
        // change password btn
        ImageButton editPasswordButton = findViewById(R.id.editPasswordButton);
        editPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent();
                myIntent.setClass(DedicatedManagementActivity.this, DedicatedModeSettingActivity.class);
                startActivity(myIntent);
            }
        });
        // device log btn
        ImageButton deviceLogButton = findViewById(R.id.deviceLogButton);
        deviceLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent();
                myIntent.setClass(DedicatedManagementActivity.this, DeviceLogActivity.class);
                startActivity(myIntent);
            }
        });
        // setting page
        ImageButton settingPageBtn = findViewById(R.id.settingPageButton);
        settingPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Settings screen rather than a page inside this app.
                Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(myIntent);
            }
        });
        // app info
        ImageButton appInfoButton = findViewById(R.id.appInfoButton);
        appInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent();
                myIntent.setClass(DedicatedManagementActivity.this, AppInfoActivity.class);
                startActivity(myIntent);
            }
        });

        RelativeLayout layout = findViewById(R.id.dedicatedApp);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();
                String packageName;
                try {
                    // An empty stored package falls back to this app's own package, so the tile
                    // still opens something when no start app is set.
                    packageName = preferenceManager.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
                    if (packageName.compareTo("") == 0) {
                        packageName = getApplicationContext().getPackageName();
                    }

                    // Follows the same order as the automatic launch: set the floating flag, show
                    // the floating button, then open the app.
                    preferenceManager.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, NormalDefine.STRING_TRUE_DEF);

                    MainApplication.showFloatingButton(DedicatedManagementActivity.this);
                    AppLaunchers.openApp(getApplicationContext(), "", packageName);
                } catch (FileIntegrityException f) {
                    f.createBackToStartPageAlert(DedicatedManagementActivity.this).show();
                }
            }
        });

        try {

            // Runs on every creation, including the "back" path, so the floating flag is set and
            // the floating button is shown even when no app is launched.
            preferenceManager.putPreference(VKPreferenceManager.DEDICATED_FLOATING_APP_LIST_IDX, NormalDefine.STRING_TRUE_DEF);

            MainApplication.showFloatingButton(this);
            String packPref = preferenceManager.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);
            // A stored start app gives the solid tile with the dedicated-mode icon. An empty one
            // gives the dotted tile with the install icon. Both branches set the same title text.
            if (packPref.compareTo("") != 0) {
                ((RelativeLayout) findViewById(R.id.dedicatedApp)).setBackground(getResources().getDrawable(R.drawable.button_shape_solid));
                ((ImageView) findViewById(R.id.imageView2)).setBackground(getResources().getDrawable(R.drawable.icon_dedicated_mode));
                ((TextView) findViewById(R.id.textView2)).setText(getString(R.string.IDS_MODE_SELECT_TITLE));
            } else {
                ((RelativeLayout) findViewById(R.id.dedicatedApp)).setBackground(getResources().getDrawable(R.drawable.button_shape_dotted));
                ((ImageView) findViewById(R.id.imageView2)).setBackground(getResources().getDrawable(R.drawable.jump_install_app));
                ((TextView) findViewById(R.id.textView2)).setText(getString(R.string.IDS_MODE_SELECT_TITLE));
            }
        } catch (FileIntegrityException f) {
            f.createBackToStartPageAlert(this).show();
        }
    }

    /**
     * Asks for confirmation before leaving this mode. OK calls clearPreferences, opens mode
     * selection and finishes this Activity. Cancel only closes the dialog.
     */
    public void showChangeModeAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        ((TextView)contentView.findViewById(R.id.alertMsg)).setText(getString(R.string.IDS_CHANGE_MODE_CONTENT));
        ((TextView)contentView.findViewById(R.id.alertTitle)).setText(getString(R.string.IDS_INFORMATION));
        builder.setView(contentView)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        VKPreferenceManager.getInstance().clearPreferences();
                        Intent myIntent = new Intent();
                        myIntent.setClass(DedicatedManagementActivity.this, ModeSelectActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
