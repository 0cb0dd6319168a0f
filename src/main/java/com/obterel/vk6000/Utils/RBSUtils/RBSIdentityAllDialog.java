/*
 * Collects a PIN on an on-screen keypad and sends it for identification. Each digit button adds
 * the digit to m_pinCode and shows a '*' in editText, so the two stay the same length, and delete
 * shortens both by one. Enter passes the action data set through setData, the IDENTIFICATION_PIN
 * type and the PIN to RBSCmdHandler, then calls close(). close() clears both the PIN and the
 * display before dismissing. showAutoCloseAlert shows the dialog and calls close() after
 * RBS_IDENTIFICATION_DIALOG_TIMEOUT, unless the dialog is dismissed first.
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
import android.widget.EditText;

import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSActionData;

public class RBSIdentityAllDialog extends Dialog {
    public int m_orientation;
    /**
     * Holds the digits actually typed; the EditText shows only asterisks, one for each digit.
     */
    public String m_pinCode = "";
    EditText editText;
    /**
     * Action to send when Enter is pressed. If it is still null at that point, sendRBSCommand
     * returns without sending.
     */
    RBSActionData m_data;

    /**
     * An orientation of 11 selects the non-portrait layout in onCreate; any other value selects
     * the portrait one.
     */
    public RBSIdentityAllDialog(Context context,int orientation) {
        super(context);
        m_orientation = orientation;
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

    /**
     * 按鈕onClick事件之實現
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (m_orientation == 11) {
            setContentView(R.layout.dialog_rbs_identify_all);
        } else {
            setContentView(R.layout.dialog_rbs_identify_all_portrait);
        }


        setCanceledOnTouchOutside(false);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        // Kept as a field because the button handlers and close() read and reset it.
        editText = (EditText) findViewById(R.id.editText);

        Button closeBtn = (Button) findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                close();
            }
        });

        Button oneBtn = (Button) findViewById(R.id.oneBtn);
        Button twoBtn = (Button) findViewById(R.id.twoBtn);
        Button threeBtn = (Button) findViewById(R.id.threeBtn);
        Button fourBtn = (Button) findViewById(R.id.fourBtn);
        Button fiveBtn = (Button) findViewById(R.id.fiveBtn);
        Button sixBtn = (Button) findViewById(R.id.sixBtn);
        Button sevenBtn = (Button) findViewById(R.id.sevenBtn);
        Button eightBtn = (Button) findViewById(R.id.eightBtn);
        Button nineBtn = (Button) findViewById(R.id.nineBtn);
        Button zeroBtn = (Button) findViewById(R.id.zeroBtn);
        Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
        Button enterBtn = (Button) findViewById(R.id.enterBtn);

        // A digit is taken only while the display is shorter than MAX_PIN_CODE_LENGTH. With a
        // limit of 4, pressing 1, 2, 3, 4 and then 5 leaves "****" on screen and "1234" in
        // m_pinCode; the fifth press is ignored.
        oneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "1";
                }
            }
        });

        twoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "2";
                }
            }
        });

        threeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "3";
                }

            }
        });

        fourBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "4";
                }

            }
        });

        fiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "5";
                }

            }
        });

        sixBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "6";
                }

            }
        });

        sevenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "7";
                }

            }
        });

        eightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "8";
                }

            }
        });

        nineBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "9";
                }

            }
        });

        // Zero follows the same length check as the other digits, so it counts toward the limit
        // like any other digit.
        zeroBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                    editText.append("*");
                    m_pinCode += "0";
                }

            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Removes the last character from both the asterisks and the PIN; for example,
                // "**" and "27" become "*" and "2". The length check on the display keeps the
                // substring calls in range as long as both strings have the same length.
                if (editText.getText().length() > 0) {
                    String oldText = editText.getText().toString();

                    editText.setText(oldText.substring(0, editText.getText().length() - 1));

                    m_pinCode = m_pinCode.substring(0, m_pinCode.length() - 1);

                }
            }
        });

        enterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Sends before close() runs, because close() empties m_pinCode.
                RBSCmdHandler.sendRBSCommand(m_data, RBSValueDefine.IDENTIFICATION_PIN, m_pinCode);
                close();
            }
        });

    }

    /**
     * Clears the PIN and the display before dismissing, so the next time the dialog opens it
     * starts empty. The dismiss also fires the listener that cancels the timeout.
     */
    public void close() {
        m_pinCode = "";
        editText.setText("");

        dismiss();
    }

    public void showAutoCloseAlert() {

        show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {
                if (RBSIdentityAllDialog.this.isShowing()) {
                    // The timeout calls close() rather than dismiss(), so a half-typed PIN is also
                    // cleared.
                    RBSIdentityAllDialog.this.close();
                }
            }
        };

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                handler.removeCallbacks(runnable);
            }
        });

        // If the user dismisses the dialog first, the dismiss listener removes this callback.
        handler.postDelayed(runnable, RBSValueDefine.RBS_IDENTIFICATION_DIALOG_TIMEOUT);

    }
}
