/*
 * Collects a company name, an email address and optional notes, checks the required fields, and
 * hands them to LicenseUploadTask together with licenseRequestHandler. The task's outcome comes
 * back as a Message, and LicenseRequestHandler maps its what code to a string resource. That
 * string appears either in a warning dialog that just closes or in a success dialog whose OK opens
 * AppInfoActivity. The confirm click shows mSpinner before starting the task, and the handler
 * dismisses it on every message it acts on. In demo mode onStart also adds a quit-demo button that
 * clears the demo flag and returns to StartActivity.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.obterel.vk6000.Task.LicenseTask.LicenseUploadTask;

public class LicenseFormActivity extends Activity{
    /**
     * Receives result codes from the upload task and turns each known what value into a dialog; an
     * unknown code only closes the spinner. The no-argument Handler constructor binds it to the
     * looper of the thread that builds the activity, so handleMessage runs on the main thread,
     * where dialogs may be shown.
     */
    public class LicenseRequestHandler extends Handler{
        private final Activity mActivity;

        public LicenseRequestHandler(Activity activity){
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops results that arrive after the activity is finishing or destroyed, since the
            // dialogs below need a live window; in that case the spinner is left as it is.
            if(mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()){return;}
            // The spinner is closed before the code is examined, so even an unrecognised what
            // value ends the waiting state.
            mSpinner.dismiss();
            super.handleMessage(msg);
            // Codes 1574 and 1576 go to showSuccessMsg, whose OK leads to AppInfoActivity; every
            // other listed code goes to showAlertMessage and keeps the form open for another try.
            switch (msg.what){
                case 1570:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_SERVER_CONNECT_FAIL));
                    break;

                case 1572:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_SERVER_CONNECT_TIMEOUT));
                    break;

                case 1573:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_NOT_READY));
                    break;

                case 1574:
                    showSuccessMsg(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_ACTIVATE_SUCCESS));
                    break;

                case 1575:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_LICENSE_ACTIVATE_FAIL));
                    break;

                case 1587:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SEND_SID_FAIL));
                    break;

                case 1571:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SEND_MAIL_FAIL));
                    break;

                case 1585:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SID_NOT_RECORD));
                    break;

                case 1586:
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_APPLY_LICENSE_FIRST));
                    break;

                case 1576:
                    showSuccessMsg(MainApplication.getContext().getString(R.string.IDALERT_SEND_SID_SUCCESS));
                    break;
            }
        }
    }

    /**
     * Created at the end of onCreate and dismissed by LicenseRequestHandler; it is not cancelable,
     * so the user cannot close it while a request is pending.
     */
    public ProgressDialog mSpinner;
    /**
     * Built during field initialisation with this activity, so the handler's finishing and
     * destroyed checks refer to the same instance that shows the dialogs.
     */
    public final LicenseRequestHandler licenseRequestHandler = new LicenseRequestHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the isTablet resource is false, a landscape start is switched to user portrait;
        // tablets keep any orientation.
        if(!getResources().getBoolean(R.bool.isTablet)){
            Configuration config = getResources().getConfiguration();
            if(config.orientation==Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }

        setContentView(R.layout.activity_license_form);
        Button confirmBtn = findViewById(R.id.button_lic_form_confirm);
        EditText emailEditText = findViewById(R.id.emailEditText);
        TextView emailText = findViewById(R.id.emailTextView);
        EditText companyEditText = findViewById(R.id.companyEditText);
        TextView companyText = findViewById(R.id.companyTextView);
        EditText noteEditText = findViewById(R.id.noteEditText);

        // Validates both required fields first, then checks for an active network, and only then
        // shows the spinner and starts the upload; notes are optional and never checked.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean emailAddrInvalid = false;
                boolean companyNameInvalid = false;
                // A field counts as missing only when its text is exactly empty, so a single space
                // passes; both fields are checked before alerting so both labels can turn red
                // together.
                if (emailEditText.getText().toString().compareToIgnoreCase("") == 0){
                    emailText.setTextColor(Color.RED);
                    emailAddrInvalid = true;
                }
                if (companyEditText.getText().toString().compareToIgnoreCase("")==0){
                    companyText.setTextColor(Color.RED);
                    companyNameInvalid = true;
                }
                if (emailAddrInvalid || companyNameInvalid){
                    showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_SOME_FIELDS_REQUIRED));
                }
                else{
                    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when there is no default network; a
                    // non-null result is all that is required here, and its connected state is not
                    // examined.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null)
                    {
                        // The spinner is shown before execute so it is already up when the task
                        // posts its result to licenseRequestHandler.
                        mSpinner.show();
                        String Company = companyEditText.getText().toString();
                        String Email = emailEditText.getText().toString();
                        String notes = noteEditText.getText().toString();
                        // The task gets the application context and the handler, never this
                        // activity directly; the endpoint string is the first execute argument and
                        // the other two are null.
                        new LicenseUploadTask(getApplicationContext(), licenseRequestHandler, Company, Email,notes).execute("https://license.vendor.example/rest/license/sid/raw", null, null);
                    }else{
                        showAlertMessage(MainApplication.getContext().getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
                    }
                }
            }
        });

        // Any edit, including clearing the field, turns the label back to white; only the next
        // confirm click can mark it red again.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                emailText.setTextColor(Color.WHITE);
            }
        });

        companyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                companyText.setTextColor(Color.WHITE);
            }
        });

        // Opens AppInfoActivity as a new activity without finishing this form.
        ImageButton backToAboutBtn = findViewById(R.id.backToAboutBtn);
        backToAboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LicenseFormActivity.this, AppInfoActivity   .class);
                startActivity(intent);
            }
        });

        // Created last in onCreate, but still before any click can call mSpinner.show, because
        // click handling only starts after onCreate returns.
        mSpinner = new ProgressDialog(this, R.style.CustomDialog);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);
    }

    /**
     * Builds a button sized to the demo_quit drawable's own pixel dimensions and pins it to the
     * top end corner of logoLayout.
     */
    public void attachQuitDemoButton(RelativeLayout logoLayout){
        BitmapFactory.Options options =  new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
        // returns no bitmap, so the size lookup does not load the image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.demo_quit,options);
        ImageButton quitDemoBtn = new ImageButton(MainApplication.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(options.outWidth, options.outHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);

        quitDemoBtn.setBackground(getResources().getDrawable(R.drawable.demo_quit));
        quitDemoBtn.setLayoutParams(params);
        // Clears the demo flag before launching StartActivity, then finishes this form so Back
        // does not return to it.
        quitDemoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.setDemo(false);
                Intent intent = new Intent();
                intent.setClass(LicenseFormActivity.this, StartActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The shared touch listener receives the resources it needs through setResources before it
        // is attached.
        VKSettingButtonOnTouchListener onTouchListener = new VKSettingButtonOnTouchListener();
        onTouchListener.setResources(getResources());
        quitDemoBtn.setOnTouchListener(onTouchListener);
        logoLayout.addView(quitDemoBtn);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(Color.BLACK);

        // Only in demo mode: finds appInfoLayout in the decor view, adds the quit button to it and
        // makes that layout the content view.
        if(MainApplication.isDemo()){
            View view = getWindow().getDecorView();
            RelativeLayout logoLayout = view.findViewById(R.id.appInfoLayout);
            attachQuitDemoButton(logoLayout);
            setContentView(logoLayout);
        }
    }

    /**
     * Shows a non-cancelable dialog from the dialog_alert layout with only the message text
     * replaced; OK opens AppInfoActivity and then dismisses the dialog, without finishing this
     * activity.
     */
    protected void showSuccessMsg(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View newView = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        TextView alertMsgView = newView.findViewById(R.id.alertMsg);
        alertMsgView.setText(msg);

        builder.setView(newView)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setClass(LicenseFormActivity.this, AppInfoActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        // Neither touching outside nor pressing Back closes the dialog, so the user must press OK
        // and so takes the navigation above.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Uses the same dialog_alert layout as showSuccessMsg but sets the warning string as its
     * title; OK only dismisses, leaving the form and its entered values in place.
     */
    public void showAlertMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View newView = getLayoutInflater().inflate(R.layout.dialog_alert, null);
        TextView alertTitle = newView.findViewById(R.id.alertTitle);
        alertTitle.setText(MainApplication.getContext().getString(R.string.IDALERT_WARNING));
        TextView alertMsgView = newView.findViewById(R.id.alertMsg);
        alertMsgView.setText(msg);

        builder.setView(newView)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Returns the same handler instance that the confirm click passes to LicenseUploadTask.
     */
    public LicenseRequestHandler getLicenseRequestHandler() {
        return licenseRequestHandler;
    }
}
