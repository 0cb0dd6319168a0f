/*
 * Prompts the user to identify with a card, in a full-screen overlay that takes no input. Both the
 * close and cancel buttons only dismiss the dialog, and no command is sent from here.
 * showAutoCloseAlert shows the dialog and dismisses it after RBS_IDENTIFICATION_DIALOG_TIMEOUT,
 * unless the user dismisses it first. The action data is only stored and handed back through
 * getData.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSActionData;

public class RBSIdentityCardDialog extends Dialog {

    /**
     * The value 11 selects dialog_rbs_identify_only_card; any other value selects the _portrait
     * variant.
     */
    public int m_orientation;
    RBSActionData m_data;

    public RBSIdentityCardDialog(Context context, int value) {
        super(context);
        m_orientation = value;

    }


    public int getOrientation() {
        return this.m_orientation;
    }

    public RBSActionData getData() {
        return m_data;
    }

    public void setData(RBSActionData data) {
        m_data = data;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (m_orientation == 11) {
            setContentView(R.layout.dialog_rbs_identify_only_card);
        } else {
            setContentView(R.layout.dialog_rbs_identify_only_card_portrait);
        }

        setCanceledOnTouchOutside(false);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Copies the window attributes and widens them to MATCH_PARENT, so the transparent dialog
        // covers the whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        Button closeBtn = (Button) findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RBSIdentityCardDialog.this.dismiss();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

        // Cancel does the same as close: a plain dismiss, which also cancels any pending timeout
        // through the dismiss listener.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RBSIdentityCardDialog.this.dismiss();
            }
        });

    }

    public void showAutoCloseAlert() {

        show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                if (RBSIdentityCardDialog.this.isShowing()) {
                    RBSIdentityCardDialog.this.dismiss();
                }
            }
        };

        // Removes the pending timeout whenever the dialog is dismissed, so the runnable does not
        // fire after a manual close.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });

        handler.postDelayed(runnable, RBSValueDefine.RBS_IDENTIFICATION_DIALOG_TIMEOUT);

    }
}
