/*
 * Shows the floating app-switcher overlay: a list of apps from SwitchAppAdapter, a close button, a
 * back pair and a settings pair. The back pair relaunches the dedicated start app, or this package
 * when none is set. The settings pair goes through toSettingPage. The mode preference decides
 * whether the back controls are visible and which password guards settings. With a non-empty
 * password a SwitchAppPasswordDialog is shown as an application overlay; otherwise
 * FloatingService.jumpToSettingPage runs directly.
 */
package com.obterel.vk6000.Utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

public class SwitchAppDialog extends Dialog implements View.OnClickListener {
    public Context mContext;
    /**
     * Passed on to the password dialog and used to open the settings page.
     */
    public FloatingService service;

    SwitchAppAdapter adapter;

    public SwitchAppDialog(Context context, FloatingService s) {
        super(context);
        mContext = context;
        service = s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_switch_app);

        setCanceledOnTouchOutside(false);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.switchAppLayout);
        // Color 0 is fully transparent, so only the layout's children are drawn.
        mainLayout.setBackgroundColor(0);

        ListView appList = (ListView) findViewById(R.id.appList);
        appList.setClickable(true);
        // The adapter reads preferences in its constructor, so the list reflects the preference
        // each time the dialog is created.
        adapter = new SwitchAppAdapter(getContext(), this);
        appList.setAdapter(adapter);

        // With no apps, a message is written into the text view behind the list.
        if(adapter.appInfo.size() == 0){
            TextView appListBackground = (TextView) findViewById(R.id.appListBackground);
            String appListBackgroundTxt = mContext.getResources().getString(R.string.IDS_APP_MENAGEMENT_NO_FUNCTION);
            appListBackground.setText(appListBackgroundTxt);
        }

        Button btnCloseDialog = (Button)findViewById(R.id.closeDialogBtn);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final Button backb = (Button)findViewById(R.id.switchAppBackBtn);
        backb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VKPreferenceManager vk = VKPreferenceManager.getInstance();
                try {
                    // The dialog closes before the lookup, so on a read failure only the toast
                    // remains.
                    dismiss();
                    String reentry_apk_name = vk.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);

                    // An empty dedicated start app falls back to this application's own package.
                    if (reentry_apk_name.compareTo("") == 0) {
                        reentry_apk_name = mContext.getPackageName();
                    }

                    AppLaunchers.openApp(mContext, "", reentry_apk_name);
                } catch (FileIntegrityException e) {
                    e.createBackToModeSelectToast(mContext);
                }
            }
        });

        // The text label repeats the back button's action so either can be tapped.
        final TextView backt = (TextView)findViewById(R.id.backToApp);
        backt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VKPreferenceManager vk = VKPreferenceManager.getInstance();
                try {
                    dismiss();
                    String reentry_apk_name = vk.getPreference(VKPreferenceManager.DEDICATED_START_APP_IDX);

                    if (reentry_apk_name.compareTo("") == 0) {
                        reentry_apk_name = mContext.getPackageName();
                    }

                    AppLaunchers.openApp(mContext, "", reentry_apk_name);
                } catch (FileIntegrityException e) {
                    e.createBackToModeSelectToast(mContext);
                }
            }
        });

        Button settingBtn = (Button)findViewById(R.id.toSettingBtn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toSettingPage();
                // The password dialog is a separate window, so it stays open after this dialog is
                // dismissed.
                SwitchAppDialog.this.dismiss();
            }
        });

        TextView StringSettingBtn = (TextView)findViewById(R.id.toSettingText);
        StringSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toSettingPage();
                SwitchAppDialog.this.dismiss();
            }
        });


        // Only "controlMode" and "dedicatedMode" change visibility; any other mode keeps the
        // layout's default.
        VKPreferenceManager vk = VKPreferenceManager.getInstance();
        try {
            String method =  vk.getPreference(VKPreferenceManager.MODE_IDX);
            if ( method.compareTo("controlMode") == 0)
            {
                backb.setVisibility(View.VISIBLE);
                backt.setVisibility(View.VISIBLE);
            }
            else if ( method.compareTo("dedicatedMode") == 0)
            {
                backb.setVisibility(View.INVISIBLE);
                backt.setVisibility(View.INVISIBLE);
            }
        } catch (FileIntegrityException e) {
            e.createBackToModeSelectToast(mContext);
        }

    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Opens settings at once when the current mode has no password. Otherwise it shows a password
     * dialog and leaves the jump to that dialog.
     */
    public void toSettingPage(){
        VKPreferenceManager vk = VKPreferenceManager.getInstance();

        // Cleared whenever a password dialog is shown, so the jump happens only when no password
        // applies.
        boolean needJump = true;
        String password = "";
        try {
            String method =  vk.getPreference(VKPreferenceManager.MODE_IDX);
            if ( method.compareTo("controlMode") == 0)
            {
                password = vk.getPreference(VKPreferenceManager.PWD_IDX);
                if(password.compareTo("") != 0){
                    needJump = false;
                    SwitchAppPasswordDialog dialog = new SwitchAppPasswordDialog(mContext, service, password);
                    // The overlay window type lets the dialog appear over other apps from the
                    // service's context.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
            }
            else if ( method.compareTo("dedicatedMode") == 0) {
                // Dedicated mode uses its own password preference rather than the control-mode
                // one.
                password = vk.getPreference(VKPreferenceManager.DEDICATED_PASSWORD_IDX);
                if(password.compareTo("") != 0){
                    needJump = false;
                    SwitchAppPasswordDialog dialog = new SwitchAppPasswordDialog(mContext, service, password);
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                }
            }
        } catch (FileIntegrityException e) {
            // A read failure shows a toast and returns without jumping to settings.
            e.createBackToModeSelectToast(mContext);
            return ;
        }

        if(needJump){
            service.jumpToSettingPage();
        }
    }
}
