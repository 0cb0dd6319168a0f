/*
 * Shows the app's license and about screen, with a hidden checksum, a link explaining licenses,
 * and two server actions. The apply button opens a separate form activity on phones, or an
 * in-place dialog on tablets; that dialog's confirm button uploads the form fields through
 * LicenseUploadTask. The enable button runs LicenseCheckTask. Both tasks report back through
 * licenseRequestHandler, which closes the shared spinner and turns each result code into a warning
 * or success dialog. onStart re-hides the checksum and resets the button sequence each time the
 * screen comes back, and in demo mode it adds a quit-demo button.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.LicenseTask.LicenseCheckTask;
import com.obterel.vk6000.Task.LicenseTask.LicenseUploadTask;

public class LicenseAppInfoActivity extends Activity {

    /**
     * Progress flags for the hidden checksum sequence. The button listeners set them and onStart
     * clears them.
     */
    private boolean bButton1check = false;
    private boolean bButton2check = false;

    /**
     * Reused for every tablet license form. It is created once in onCreate and dismissed by the
     * close button or by the OK of a success message.
     */
    Dialog myDialog = null;

    /**
     * Shared by both license tasks and closed by licenseRequestHandler. It is assigned at the end
     * of onCreate, which is still before any click listener that calls show() on it can run.
     */
    public ProgressDialog mSpinner;
    /**
     * Built during instance initialisation, so it uses the no-argument Handler constructor and
     * binds to the looper of the thread constructing the activity.
     */
    public final LicenseRequestHandler licenseRequestHandler = new LicenseRequestHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myDialog = new Dialog(this);

        // Phones that open this screen in landscape (orientation value 2 is
        // Configuration.ORIENTATION_LANDSCAPE) are switched to portrait. Tablets keep whatever
        // orientation they have.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == 2) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);          //(12)
            }
        }

        setContentView(R.layout.activity_license_app_info);
        ((TextView)findViewById(R.id.apVersionView)).setText(
                    new StringBuffer().append(getString(R.string.title_smart_controller)).append(" ").append("4.0.393"));

        // Going back starts ViewerListActivity explicitly rather than finishing, so this activity
        // stays on the back stack.
        final ImageButton backToBtn = (ImageButton)findViewById(R.id.backToBtn);
        backToBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LicenseAppInfoActivity.this, ViewerListActivity.class);
                startActivity(intent);
            }
        });

        final VKSettingButtonOnTouchListener setBtnTouch = new VKSettingButtonOnTouchListener();
        setBtnTouch.setResources(getResources());
        backToBtn.setOnTouchListener(setBtnTouch);

        // the checksum is shown only after pressing buttons 1, 2 and 3 in order
        final Button btnSet1 = (Button)findViewById(R.id.checksumButton1);
        // Once set, this flag stays true until onStart, so any number of extra taps on button 1
        // are harmless.
        btnSet1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bButton1check = true;
            }
        });

        final Button btnSet2 = (Button)findViewById(R.id.checksumButton2);
        btnSet2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping button 2 before button 1 clears the flag, so the sequence must restart
                // from button 2 after a tap on button 1. Example: 2, 3 shows nothing, while 1, 2,
                // 3 or 1, 3, 2, 3 shows the checksum.
                if(bButton1check) {
                    bButton2check = true;
                }
                else
                    bButton2check = false;
            }
        });

        final Button btnSet3 = (Button)findViewById(R.id.checksumButton3);
        btnSet3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(bButton2check) {
                    displayChecksum();
                }
            }
        });

        TextView textView = (TextView)findViewById(R.id.license_more_link);
        final SpannableString spanStr = new SpannableString(
                MainApplication.getContext().getString(R.string.IDS_WHATS_LICENSE));
        // Underlines the whole string, from index 0 to its length, so the text reads as a link.
        // Tapping it opens the license_link resource in whatever app handles ACTION_VIEW.
        spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
        textView.setText(spanStr);

        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    Intent myIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(getResources().getString(R.string.license_link)));
                    startActivity(myIntent);
                }
            });


        // pro license
        final Button btnLicenseActivate = (Button)findViewById(R.id.button_apply);
        btnLicenseActivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The isTablet resource decides between a full-screen form activity on phones and
                // the inline dialog on tablets.
                if(!getResources().getBoolean(R.bool.isTablet)) {
                    Intent intent = new Intent();
                    intent.setClass(LicenseAppInfoActivity.this, LicenseFormActivity.class);
                    startActivity(intent);
                }
                else {
                    showLicenseDialog(MainApplication.getContext().getString(R.string.IDS_PRO_LICENSE_INFORMATION),LicenseAppInfoActivity.this);
                }

            }
        });

        final Button btnLicenseEnable = (Button)findViewById(R.id.button_enable);
        btnLicenseEnable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                final ConnectivityManager connectivityManager =
                        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // A null active network means no connection. In that case no task starts and only
                // the network alert is shown.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    mSpinner.show();
                    // The spinner is shown before the task starts and is also handed to it.
                    // licenseRequestHandler dismisses it when the result message arrives.
                    new LicenseCheckTask(getApplicationContext(), licenseRequestHandler, mSpinner)
                            .execute(new String[]{"https://license.vendor.example/rest/license/checkLic", null, null});
                } else {
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
                }
            }
        });

	    // Not cancelable, so the user cannot close the spinner while a request is pending. Only
	    // the handler's dismiss removes it.
	    mSpinner = new ProgressDialog(this, R.style.CustomDialog);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

    }

    /**
     * Adds a top-end image button whose size equals the intrinsic pixel size of the demo_quit
     * drawable.
     */
    public void attachQuitDemoButton(RelativeLayout layout) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        RelativeLayout.LayoutParams param;

        // only reads the image size into options
        BitmapFactory.decodeResource(this.getResources(), R.drawable.demo_quit, options);

        final ImageButton ibHelp = new ImageButton(MainApplication.getContext());
        // With inJustDecodeBounds set, decodeResource returns no bitmap and fills only outWidth
        // and outHeight. Those two values size the button here.
        param = new RelativeLayout.LayoutParams(options.outWidth, options.outHeight);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.addRule(RelativeLayout.ALIGN_PARENT_END);
        ibHelp.setBackground(getResources().getDrawable(R.drawable.demo_quit));
        ibHelp.setLayoutParams(param);
        ibHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // Leaving demo mode clears the global flag, starts StartActivity and finishes this
                // screen so it cannot be returned to in demo state.
                MainApplication.setDemo(false);
                Intent intent = new Intent();
                intent.setClass(LicenseAppInfoActivity.this, StartActivity.class);
                startActivity(intent);

                LicenseAppInfoActivity.this.finish();
            }
        });

        VKSettingButtonOnTouchListener setBtnTouch = new VKSettingButtonOnTouchListener();
        setBtnTouch.setResources(getResources());
        ibHelp.setOnTouchListener(setBtnTouch);
        layout.addView(ibHelp);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        // The quit button is added on every onStart while demo mode is on. The layout is taken
        // from the current window and set again as content after the button is added.
        if(MainApplication.isDemo()) {
            RelativeLayout layout = (RelativeLayout)(getWindow().getDecorView().findViewById(R.id.appInfoLayout));

            attachQuitDemoButton(layout);

            setContentView(layout);
        }

        // Clearing the text and both flags means the checksum disappears whenever the screen
        // returns to the foreground. The full 1, 2, 3 sequence is then needed again.
        TextView tv = (TextView)findViewById(R.id.checksumView);
        tv.setText("");
        bButton1check = false;
        bButton2check = false;
    }

    public void displayChecksum() {
        TextView tv = (TextView)findViewById(R.id.checksumView);
        tv.setText(MainApplication.getChecksum());
    }

    /**
     * Calling setContentView each time inflates a fresh form, so the fields start empty and new
     * listeners are attached to new views. The activity parameter is not read in this method.
     */
    public void showLicenseDialog(String title, final Activity activity) {

        myDialog.setContentView(R.layout.dialog_alert_lic_form);
        myDialog.setTitle(title);
        myDialog.setCancelable(false);
        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Button ibClose = (Button)myDialog.findViewById(R.id.closeDialogBtn);
        ibClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        Button confirmBtn = (Button)myDialog.findViewById(R.id.button_lic_form_confirm);

        final EditText emailEditText = (EditText)myDialog.findViewById(R.id.emailEditText);
        final TextView emailTextView = (TextView)myDialog.findViewById(R.id.emailTextView);
        final EditText companyEditText = (EditText)myDialog.findViewById(R.id.companyEditText);
        final TextView companyTextView = (TextView)myDialog.findViewById(R.id.companyTextView);
        final EditText noteEditText = (EditText)myDialog.findViewById(R.id.noteEditText);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // mark every empty required field in red
                boolean hasEmptyField = false;
                // compareToIgnoreCase with "" is zero only for an empty string, so a field holding
                // only spaces passes the check. Both fields are checked before the alert, so both
                // labels can turn red at once. The note field is optional.
                if (emailEditText.getText().toString().compareToIgnoreCase("") == 0) {
                    emailTextView.setTextColor(Color.RED);
                    hasEmptyField = true;
                }
                if (companyEditText.getText().toString().compareToIgnoreCase("") == 0) {
                    companyTextView.setTextColor(Color.RED);
                    hasEmptyField = true;
                }

                if (hasEmptyField) {
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SOME_FIELDS_REQUIRED));
                }
                else {
                    final ConnectivityManager connectivityManager =
                            (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null) {

                        mSpinner.show();

                        // The company, email and note fields are read at click time and passed to
                        // the task. The result arrives as a message on licenseRequestHandler.
                        new LicenseUploadTask(getApplicationContext(), licenseRequestHandler,
                        companyEditText.getText().toString(), emailEditText.getText().toString(), noteEditText.getText().toString())
                        .execute(new String[]{"https://license.vendor.example/rest/license/sid/raw", null, null});

                    } else {
                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
                    }
                }
            }
        });

        // Any edit to a field resets its label to black, clearing the red required-field marker
        // set by the confirm button.
        emailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                emailTextView.setTextColor(Color.BLACK);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count){
            }

        });

        companyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                companyTextView.setTextColor(Color.BLACK);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count){
            }

        });

        myDialog.show();

    }

    /**
     * Shows a modal warning that can be closed only with OK. Outside taps and back are disabled,
     * and OK closes just this alert.
     */
    public void showAlertMessage(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        final TextView textMsg = (TextView) dialogView.findViewById(R.id.alertMsg);
        final TextView textTitle = (TextView) dialogView.findViewById(R.id.alertTitle);
        textTitle.setText(MainApplication.getContext().getString(R.string.IDALERT_WARNING));
        textMsg.setText(message);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.IDS_OK,
            new android.content.DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Unlike showAlertMessage, this sets no title. Its OK button also dismisses myDialog, so a
     * successful upload closes the license form along with the message.
     */
    public void showSuccessMsg(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        final TextView textMsg = (TextView) dialogView.findViewById(R.id.alertMsg);
        textMsg.setText(msg);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.IDS_OK,
            new android.content.DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dlg, int which) {
                    dlg.dismiss();
                    myDialog.dismiss();
                }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Inner class, so it reaches the outer mSpinner and dialog methods directly. mActivity is used
     * only for the liveness check.
     */
    public class LicenseRequestHandler extends Handler {

        private final Activity mActivity;

        public LicenseRequestHandler(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {

            // Results that arrive after the activity is finishing or destroyed are dropped
            // entirely. The spinner is left alone and no dialog is created on a dead window.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {

                // The spinner is dismissed for every message, including codes with no case below.
                // An unmatched code therefore just closes the spinner without showing anything.
                if (mSpinner != null && mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }

                super.handleMessage(msg);
                // Each result code selects one string resource. Codes 1574 and 1576 go through
                // showSuccessMsg, which also closes the license form; every other listed code
                // shows a warning and leaves the form open for another try.
                switch (msg.what) {
                    case 1574:

                        showSuccessMsg(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_ACTIVATE_SUCCESS));

                        break;
                    case 1573:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_NOT_READY));
                        break;
                    case 1586:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_APPLY_LICENSE_FIRST));
                        break;
                    case 1572:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_SERVER_CONNECT_TIMEOUT));
                        break;
                    case 1570:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_SERVER_CONNECT_FAIL));
                        break;
                    case 1575:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_ACTIVATE_FAIL));
                        break;
                    case 1587:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SEND_SID_FAIL));
                        break;
                    case 1585:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SID_NOT_RECORD));
                        break;
                    case 1576:

                        showSuccessMsg(MainApplication.getContext().getString(R.string.IDALERT_SEND_SID_SUCCESS));
                        break;
                    case 1571:

                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SEND_MAIL_FAIL));
                        break;
                }
            }
        }
    }

    /**
     * Gives outside code the same handler instance that this activity's tasks post their results
     * to.
     */
    public LicenseRequestHandler getLicenseRequestHandler() {
        return licenseRequestHandler;
    }
}
