/*
 * Asks for the settings password before leaving the app switcher. Login compares the typed text
 * with the password given to the constructor: on a match it calls
 * FloatingService.jumpToSettingPage and dismisses, otherwise it shows an error toast. Close
 * dismisses and reopens a fresh SwitchAppDialog as an overlay. Any touch first hides the soft
 * keyboard.
 */
package com.obterel.vk6000.Utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.R;

public class SwitchAppPasswordDialog extends Dialog implements View.OnClickListener {
    public Context mContext;
    public FloatingService service;
    /**
     * Expected password, non-empty when created by SwitchAppDialog.toSettingPage, and compared
     * exactly, including case.
     */
    String password;

    SwitchAppAdapter adapter;

    public SwitchAppPasswordDialog(Context context, FloatingService s, String p) {
        super(context);
        mContext = context;
        service = s;
        password = p;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_switch_app_password);

        setCanceledOnTouchOutside(false);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.switchAppLayout);
        mainLayout.setBackgroundColor(0);


        Button btnCloseDialog = (Button)findViewById(R.id.closeDialogBtn);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // A new switcher is built because the earlier one was dismissed when this dialog
                // was opened.
                SwitchAppDialog dialog = new SwitchAppDialog(mContext, service);
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            }
        });

        TextView loginBtn = (TextView)findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputPassword = ((EditText)findViewById(R.id.password)).getText().toString();
                // compareTo returning 0 means the strings are identical; "abc" against "ABC" fails
                // and shows the toast.
                if(inputPassword.compareTo(password) == 0){
                    service.jumpToSettingPage();
                    // Dismissed after the jump so the overlay closes once settings are requested.
                    dismiss();
                }
                else{
                    Toast.makeText(getContext(), mContext.getString(R.string.IDALERT_PWD_ERROR), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the keyboard for whichever view holds focus before the touch is delivered.
        if(getCurrentFocus() != null){
            InputMethodManager imm = ( InputMethodManager )getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0 );
        }
        return super.dispatchTouchEvent( ev );
    }

    @Override
    public void onClick(View view) {
        // Only used when this dialog is registered as a click listener; the close button has its
        // own listener that also reopens the switcher.
        dismiss();
    }

}
