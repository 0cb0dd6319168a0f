/*
 * Shows a full-screen overlay with a disconnect notice, using a layout chosen by the orientation
 * value passed in. The dialog closes only through its close button, because touches outside it are
 * ignored.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obterel.vk6000.R;

public class RBSErrorDialog extends Dialog {

    /**
     * The value 11 selects dialog_rbs_disconnect_inde; any other value selects the _portrait
     * variant.
     */
    public int m_orientation;

    public RBSErrorDialog(Context context, int value) {
        super(context);


        m_orientation = value;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (m_orientation == 11) {
            setContentView(R.layout.dialog_rbs_disconnect_inde);
        } else {
            setContentView(R.layout.dialog_rbs_disconnect_inde_portrait);
        }
        setCanceledOnTouchOutside(false);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Copies the current window attributes and then widens them to MATCH_PARENT in both
        // directions, so the transparent window covers the whole screen.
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
                RBSErrorDialog.this.dismiss();
            }
        });


    }
}
