/*
 * Collects a PIN from an on-screen keypad while the text field shows only one asterisk per digit.
 * Each digit button appends its digit to m_pinCode and an asterisk to the field, up to the maximum
 * length. Delete removes the last character from both. Enter sends the collected digits with
 * m_data through RBSCmdHandler.sendRBSCommand as an identification PIN, then closes.
 * showAutoCloseAlert shows the dialog and closes it after a timeout unless it is dismissed first.
 * setOrientation must be called before the dialog is first shown, and setData before enter is
 * pressed.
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

public class RBSIdentityPinCodeDialog extends Dialog 
{
    /**
     * Holds only masking asterisks, so its length always equals the length of m_pinCode; both the
     * length cap and delete rely on that.
     */
    EditText editText;
    public int m_orientation;
    /**
     * Passed unchanged to sendRBSCommand on enter; it stays null unless setData has been called.
     */
    RBSActionData m_data;
    /**
     * The real digits entered; starts empty and is emptied again by close().
     */
    public String m_pinCode = "";

    public RBSIdentityPinCodeDialog(Context context, int orientation)
    {
        super(context);
        // Read only in onCreate, and Android runs that once per dialog instance, so a later
        // setOrientation does not change an already created layout.
        m_orientation = orientation;
    }

    public int getOrientation() {
        return m_orientation;
    }

    public void setOrientation(int orientation) {
        m_orientation = orientation;
    }

    public RBSActionData getData() {
        return m_data;
    }

    public void setData(RBSActionData data) {
        m_data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 11 selects the landscape layout
        if (m_orientation == 11)
            setContentView(R.layout.dialog_rbs_identify_only_pincode);
        else
            setContentView(R.layout.dialog_rbs_identify_only_pincode_portrait);

        setCanceledOnTouchOutside(false);
        // The overlay window type lets the dialog appear over other apps; Android requires the
        // draw-over-other-apps permission on API 26 and later.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        // Copies the current attributes first so only width and height change, making the dialog
        // fill the screen around its transparent background.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        editText = (EditText) findViewById(R.id.editText);
        int btnId[] = new int[]
                {
                        R.id.closeBtn,
                        R.id.oneBtn,
                        R.id.twoBtn,
                        R.id.threeBtn,
                        R.id.fourBtn,
                        R.id.fiveBtn,
                        R.id.sixBtn,
                        R.id.sevenBtn,
                        R.id.eightBtn,
                        R.id.nineBtn,
                        R.id.zeroBtn,
                        R.id.deleteBtn,
                        R.id.enterBtn,
                };
        for (int i = 0; i < btnId.length; i++) {
            Button btn = (Button) findViewById(btnId[i]);
            // Copied into a final local so the anonymous listener can capture it; the switch then
            // reads btnId[index], so the order of the array does not matter.
            final int index = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (btnId[index]) {
                        case R.id.closeBtn:
                            close();
                            break;
                        case R.id.oneBtn:
                            // Once the field holds the maximum number of characters, digit presses
                            // are ignored; with a limit of 4, a fifth press adds neither an
                            // asterisk nor a digit.
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "1";
                            }
                            break;
                        case R.id.twoBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "2";
                            }
                            break;
                        case R.id.threeBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "3";
                            }
                            break;
                        case R.id.fourBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "4";
                            }
                            break;
                        case R.id.fiveBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "5";
                            }
                            break;
                        case R.id.sixBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "6";
                            }
                            break;
                        case R.id.sevenBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "7";
                            }
                            break;
                        case R.id.eightBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "8";
                            }
                            break;
                        case R.id.nineBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "9";
                            }
                            break;
                        case R.id.zeroBtn:
                            if (editText.getText().length() < RBSValueDefine.MAX_PIN_CODE_LENGTH) {
                                editText.append("*");
                                m_pinCode += "0";
                            }
                            break;
                        case R.id.deleteBtn:
                            // Trims one character from both the field and m_pinCode, keeping them
                            // the same length; with nothing entered, the press does nothing.
                            if (editText.getText().length() > 0) {
                                editText.setText(editText.getText().toString().substring(0, editText.getText().length() - 1));
                                m_pinCode = m_pinCode.substring(0, m_pinCode.length() - 1);
                            }
                            break;
                        case R.id.enterBtn:
                            // Sends whatever digits have been entered so far, then close() clears
                            // them so the next showing starts empty.
                            RBSCmdHandler.sendRBSCommand(m_data,
                                    RBSValueDefine.IDENTIFICATION_PIN,
                                    m_pinCode);
                            close();
                            break;
                    }
                }
            });
        }
    }

    public void close()
    {
        // Clears the state before dismissing, because the same dialog instance is reused for later
        // showings.
        m_pinCode = "";
        editText.setText("");
        dismiss();
    }

    public void showAutoCloseAlert()
    {
        show();
        // The Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the UI thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Closes only if the dialog is still up, so a manual dismiss followed by a late
                // tick does nothing.
                if (isShowing()) {
                    close();
                }
            }
        };

        // Removing the pending runnable on any dismiss keeps an old timer from closing a later
        // showing. This call replaces any dismiss listener set earlier.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });

        // postDelayed takes the delay in milliseconds.
        handler.postDelayed(runnable, RBSValueDefine.RBS_IDENTIFICATION_DIALOG_TIMEOUT);
    }
}
