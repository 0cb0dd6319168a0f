/*
 * Shows the outcome of an RBS action in an overlay dialog. The constructor turns the type, error
 * code and action type into display text, using lookup tables on MainApplication.m_handler.
 * onCreate picks the layout from m_type and fills in the fields saved by the constructor.
 * showAutoCloseAlert may play a sound, then shows the dialog, and for any non-error type it also
 * starts a 5000 ms timer that dismisses it. Error dialogs stay open until the close button is
 * pressed.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.SoundManager;

public class RBSAutoCloseDialog extends Dialog {

    /**
     * Selects the layout and the content text, and decides whether the dialog closes by itself.
     */
    int m_type;
    String m_content = "";
    String m_time = "";
    /**
     * Set only when the constructor gets a signInStatus of 0; otherwise it stays null.
     */
    String m_signInStatus;

    public RBSAutoCloseDialog(Context context, int type, String time, int error, int actionType, int signInStatus) {
        super(context);

        this.m_type = type;

        Log.e("RBSAutoCloseDialog", "t:" + m_type + " err" + error);
        if (m_type == RBSValueDefine.RBS_ALERT_ERROR) {
            String detail = "";
            // Example: actionType 774 with EXCEED_REMIND_TIME and time "15" puts 15 into the
            // IDALERT_REMIND_TIME_NOT_ENOUGH format. A time such as "abc" fails to parse and 30 is
            // used instead.
            if (actionType == 774 && error == RBSValueDefine.RBS_ALERT_ERROR_CODE_EXCEED_REMIND_TIME) {
                int defaultValue = 30;
                String msg = MainApplication.getContext().getResources().getString(R.string.IDALERT_REMIND_TIME_NOT_ENOUGH);
                try {
                    defaultValue = Integer.parseInt(time);
                } catch (Exception e) {

                }

                detail = String.format(msg, defaultValue);

            } else if (error == RBSValueDefine.RBS_ALERT_ERROR_CODE_IDENTIFY_FAILED) {
                detail = MainApplication.getContext().getResources().getString(R.string.IDS_RBS_IDENTIFICATION_ERROR);
            } else if (error == RBSValueDefine.RBS_ALERT_ERROR_CODE_IDENTIFY_NOT_SUPPORT) {
                detail = MainApplication.getContext().getResources().getString(R.string.IDS_RBS_IDENTIFICATION_NOT_SUPPORT);
            } else if (error == RBSValueDefine.RBS_ALERT_ERROR_CODE_ROOM_ID_NOT_MATCH) {
                detail = "Room ID not match";
            } else {
                // Error codes without their own text show the raw number, so error 5 gives "(code
                // : 5)".
                detail = "(code : " + error + ")";
            }
            // The text is the action's name from m_actionTypeMappingTable, then " failed. ", a
            // line break and the detail.
            m_content = MainApplication.m_handler.m_actionTypeMappingTable.get(actionType) + " failed. \n" + detail;
        } else {

            if (signInStatus == 0) {
                m_signInStatus = MainApplication.getContext().getResources().getString(R.string.IDS_SIGN_IN_SUCCESS);
            }
            // Non-error text comes only from m_alertContentMappingTable, keyed by the alert type.
            m_content = MainApplication.m_handler.m_alertContentMappingTable.get(m_type);
        }
        // Saved for every type, but onCreate displays it only in the alert_rbs_success2 layout,
        // after conversion through getTransTime.
        m_time = time;

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The table result is used as an int layout id, so m_type must have an entry here.
        int layoutId = MainApplication.m_handler.m_alertLayoutMappingTable.get(m_type);

        setContentView(layoutId);
        setCanceledOnTouchOutside(false);
        // An overlay window type needs the app to hold the permission to draw over other apps.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        getLayoutInflater().inflate(layoutId, null);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView contentTV = (TextView) findViewById(R.id.content);
        contentTV.setText(m_content);

        // Only this layout has the time and sign-in status views, so other layouts skip these
        // lookups.
        if (layoutId == R.layout.alert_rbs_success2) {
            TextView time = (TextView) findViewById(R.id.time);
            time.setText(RBSDialogHandler.getTransTime(m_time));

            TextView signInStatus = (TextView) findViewById(R.id.signInStatus);
            signInStatus.setText(m_signInStatus);
        }

        Button closeBtn = (Button) findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dismiss();
            }
        });


    }

    public void showAutoCloseAlert() {

        try {
            // The sound plays only when the preference equals STRING_TRUE_DEF. If reading it
            // throws FileIntegrityException, the start-page alert is shown and this dialog is
            // still shown after it.
            String fileInfo = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.MSG_SOUND_IDX);
            if (fileInfo.compareTo(NormalDefine.STRING_TRUE_DEF) == 0) {
                SoundManager.playAudio(RBSValueDefine.SOUND_RBS_IDX);
            }
        } catch (FileIntegrityException e) {
            AlertDialog alert = e.createBackToStartPageAlert(MainApplication.getContext());
            alert.show();
        }

        show();

        // Error alerts get no timer.
        if (m_type != RBSValueDefine.RBS_ALERT_ERROR) {
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (RBSAutoCloseDialog.this.isShowing()) {
                        RBSAutoCloseDialog.this.dismiss();
                    }
                }
            };

            // Cancels the pending timer when the user closes the dialog first. This listener
            // replaces any dismiss listener set earlier on this dialog.
            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    handler.removeCallbacks(runnable);
                }
            });

            handler.postDelayed(runnable, 5000L);
        }
    }

}
