/*
 * Shows the start screen, where the user either starts a discovery scan for control boxes or
 * enters demo mode, and turns the scan result into a download or an error report. onCreate sizes
 * the layout for a tablet or a phone and builds the two progress dialogs. onStart runs the
 * signature and emulator checks, may redirect to another activity by preference, then attaches the
 * click listeners and the download callback. A scan click starts a DiscoveryTask, and
 * StartMessageHandler then opens DownloadActivity, calls quickDownload for a single box with a
 * single viewer, or shows the collected errors. Access-key retries cycle through
 * createAccessKeyDialog, DownloadTask and onTaskCompleted, which share viewerNotCompleted,
 * accessKey, bTryAccessKey and the alertMsg buffer.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class StartActivity extends Activity{
    /**
     * Created in the constructor, on the main thread, so the Handler is bound to the main Looper
     * and handleMessage can touch views directly. DiscoveryTask receives it as its first execute
     * argument.
     */
    public final StartMessageHandler myMessageHandler;
    /**
     * Keys for looking bitmaps up in MainApplication.mLruCache before decoding the matching
     * drawable. adjustLayoutTablet reads START_BK_1920, START_BK_2736 and START_BK_2048.
     */
    public static final String START_BK_2736 = "bg_2736x1824";
    public static final String START_BK_1920 = "bg_1920x1080";
    public static final String START_BK_2732 = "bg_2732x2048";
    public static final String START_BK_2560 = "bg_2560x1600";
    public static final String START_BK_2048 = "bg_2048x1536";

    private Button scanBtn;
    private Button demoBtn;
    /**
     * Horizontal, cancelable progress dialog handed to every DownloadTask. This class shows it
     * itself only before an access-key retry.
     */
    private ProgressDialog mProgressDialog  ;
    /**
     * Non-cancelable spinner shown while discovery runs. The handler dismisses it, and so does the
     * key dialog's Cancel button if it is still showing.
     */
    private ProgressDialog mSpinner;
    private AlertDialog mAccessKeyDialog;;
    /**
     * Key last typed into the access-key dialog. It is passed to every DownloadTask, including the
     * quickDownload path for boxes that ask for no key.
     */
    private String accessKey = "";
    /**
     * Set only when discovery returns an empty error list. onTaskCompleted ignores completions
     * until it is true.
     */
    private boolean bTryAccessKey = false;
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the activity is
     * in the foreground.
     */
    NetworkReceiver mReceiver = null;

    /**
     * Maps a box IP to its viewer list for downloads waiting on an access key. quickDownload fills
     * it, the key dialog empties it before each retry and passes it to DownloadTask as the second
     * argument, and onTaskCompleted reads it to decide between the viewer list and another prompt.
     */
    Map<String, ArrayList<String>> viewerNotCompleted = new HashMap<>();

    /**
     * Shared error-text buffer: the handler appends scan errors, quickDownload hands its current
     * text to the key dialog, and onStart puts integrity failures in it. It is replaced by a new
     * buffer after each use rather than cleared.
     */
    StringBuffer alertMsg = new StringBuffer();
    /**
     * Refers to the live activity from onCreate until onDestroy sets it back to null.
     */
    public static StartActivity instance;

    public StartActivity(){
        myMessageHandler =  new StartMessageHandler();
    }
    /**
     * Handles only DISCOVERY_DONE, whose obj is either null or a list of CGIResult errors. null
     * opens DownloadActivity directly, an empty list tries a quick download, and a non-empty list
     * becomes one message block per entry.
     */
    public class StartMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != MessageCodeDefine.DISCOVERY_DONE) {
                return;
            }

            //
            // Discovery finished, allow scanning again
            //
            scanBtn.setEnabled(true);
            // The scan listener showed this spinner just before starting discovery; dismissing it
            // here ends the modal wait.
            if(mSpinner != null && mSpinner.isShowing()){
                mSpinner.dismiss();
            }
		
	    ControlBoxBook cbook = ControlBoxBook.getInstance();
            //
            // Empty: discovery succeeded, download directly or open the download list.
            // Non-empty: some control boxes reported errors.
            //
            ArrayList<CGIResult> errCode = (ArrayList<CGIResult>) msg.obj;
            if (errCode == null){
                Intent intent = new Intent(StartActivity.this, DownloadActivity.class);
                startActivity(intent); 
            }else if (errCode.isEmpty()) {
                // Marks that a download may follow, so the shared onTaskCompleted callback will
                // act on its completion.
                bTryAccessKey = true;
                ControlBox aBox = null;
                boolean bQuickDownload = false;
                // A quick download needs exactly one box in list 1 of ControlBoxBook with exactly
                // one viewer. For example, one box with two viewers goes to DownloadActivity
                // instead.
                if (cbook.getBoxList(1).size() == 1) {
                    aBox = (ControlBox) cbook.getBoxList(1).get(0);
                    if (aBox.getvList().size() == 1)
                        bQuickDownload = true;
                }
                /* can quick download */
                if (bQuickDownload) {
                    quickDownload(aBox);
                } else {
                    Intent intent = new Intent(StartActivity.this, DownloadActivity.class);
                    startActivity(intent);
                }
            }else {
                // Each error adds a block ending with the IP address and a newline. Codes -3, -2
                // and 1 build their text in sb, and -3 and -2 are also logged under distinct ids.
                for (CGIResult s : errCode ) {
                    StringBuilder sb = new StringBuilder();

                    switch (s.getErrCode()){
                        case -3:
                            sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP))
                                    .append(getString(R.string.IDS_IP_ADDRESS))
                                    .append(": ")
                                    .append(s.getIp())
                                    .append('\n');

                            MainApplication.appendLogWithId(sb.toString(), "10001060");

                            break;
                        case -2:
                            sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE))
                                    .append(getString(R.string.IDS_IP_ADDRESS))
                                    .append(": ")
                                    .append(s.getIp())
                                    .append('\n');

                            MainApplication.appendLogWithId(sb.toString(), "10001061");


                            break;
                        case 1:
                            // Error show reason and its name
                            sb.append(MainApplication.getContext().getResources().getString(R.string.IDLOG_GET_INFO_FAIL))
                                    .append(getString(R.string.IDS_IP_ADDRESS))
                                    .append(": ")
                                    .append(s.getIp())
                                    .append('\n');
                            break;
                        // This branch writes straight into alertMsg, so the append of sb after the
                        // switch adds an empty string for it.
                        default:
                            // Error show message and its name
                            alertMsg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_CONNECT_FAIL))
                                    .append(getString(R.string.IDS_IP_ADDRESS)).append(": ").append(s.getIp()).append('\n');

                            break;
                    }

                    alertMsg.append(sb.toString());
                }

                // The dialog built below shows the errors and its OK opens the download list. The
                // buffer is reset, so the next scan's messages start empty.
                if (!alertMsg.toString().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                    ((TextView)dialogView.findViewById(R.id.alertMsg)).setText(alertMsg.toString());
                    builder.setView(dialogView)
                            .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(StartActivity.this, DownloadActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dlg = builder.create();
                    // Neither an outside touch nor Back closes this dialog, so OK is the only way
                    // out and it always leads to DownloadActivity.
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setCancelable(false);
                    dlg.show();

                    alertMsg = new StringBuffer();
                }
            }
        }
    }
    /**
     * Minimum gap, in milliseconds, between two accepted scan clicks.
     */
    private static final int FAST_CLICK_DELAY_TIME= 1000;
    /**
     * Time of the last accepted scan click. Starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    /*
     ** Downloads the viewers of the box right away, unless its access key
     ** type requires the user to enter an access key first.
     */
    public void quickDownload(ControlBox box){

        // Clears the demo flag, which the demo buttons set to true, before a real box is
        // downloaded.
        MainApplication.setDemo(false);

        // The queue maps the box IP to its viewer list, the same shape as viewerNotCompleted, so
        // it can be merged into that map unchanged.
        Map aQueue = new HashMap<>();
        aQueue.put(box.getIp(), box.getvList());

        // Records the box in list 2 of ControlBoxBook, separate from list 1, which the scan fills.
        ControlBoxBook.getInstance().addItem(2, box);

        // Access key types 2 and 3 prompt for a key first. Every other type starts downloading at
        // once with the current accessKey.
        if(box.getEnAccKeyType() != 3
                && box.getEnAccKeyType() != 2){

            DownloadTask task = new DownloadTask(StartActivity.this, mProgressDialog, onTaskCompleted, accessKey);
            task.execute(aQueue, viewerNotCompleted);
        }else {
            // The box waits in viewerNotCompleted so that the key dialog's OK button can hand it
            // to a DownloadTask.
            viewerNotCompleted.putAll(aQueue);
            // The dialog shows alertMsg's current text followed by the access-key prompt, and
            // createAccessKeyDialog then resets alertMsg.
            mAccessKeyDialog = createAccessKeyDialog(alertMsg.toString());
            mAccessKeyDialog.setCanceledOnTouchOutside(false);
            mAccessKeyDialog.setCancelable(false);

            mAccessKeyDialog.show();
        }

    }

    //
    // Critical Security: filter user input for Access Key
    //
    private AlertDialog createAccessKeyDialog(String message){
        // Builds the key-entry dialog but does not show it; callers make it non-cancelable and
        // show it. OK starts a DownloadTask with the typed key on a copy of viewerNotCompleted,
        // while Cancel only closes this dialog and the spinner.
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View v = inflater.inflate(R.layout.dialog_access_key, null);

        //
        // Show the hint once the access key reaches its length limit
        //
        final TextView exceedLenMsg = (TextView) v.findViewById(R.id.accessKeyOutOfRangeHint);
        // The incoming message is logged under a fixed id before it is shown.
        MainApplication.appendLogWithId(message, "00001003");

        StringBuffer sb = new StringBuffer();
        sb.append(message.toString())
                .append("\n")
                .append(getString(R.string.IDALERT_ACCESS_ALERT_MESSAGE));
        ((TextView)v.findViewById(R.id.accessKeyMsg)).setText(sb.toString());

        // The maximum key length comes from an integer resource and is used by both the length
        // filter and the hint watcher.
        final int maxLength = getResources().getInteger(R.integer.access_key_length);

        EditText et = (EditText)v.findViewById(R.id.accessKeyField);
        // This filter array is replaced by the one set below, which repeats the same length limit.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

        et.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
                // beforeTextChanged sees the text before the edit, so the hint appears on the
                // first edit made while the field already holds maxLength characters. For example,
                // with a limit of 8, typing a ninth character shows it.
                if(s.length() >= maxLength){
                    exceedLenMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // Filters run in array order: LengthFilter trims the insertion first, then the character
        // check sees the trimmed text.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // A source equal to the empty String is returned as it is.
                if(source.equals("")){
                    return source;
                }

                //
                // Only letters, digits, '@', '#', '_', '.' and space are accepted,
                // any other input is replaced by an empty string
                //
                if(source.toString().matches("[a-zA-Z0-9@#_. ]+")){
                    return source;
                }else{
                    return "";
                }
            }
        }});

        builder.setView(v)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The typed key goes into the shared field, so later DownloadTasks created
                        // by quickDownload use it too.
                        TextView accTv = (TextView)v.findViewById(R.id.accessKeyField);
                        accessKey = accTv.getText().toString();
                        DownloadTask task = new DownloadTask(StartActivity.this, mProgressDialog, onTaskCompleted, accessKey);
                        //
                        // Avoid side effect to the origin hash map
                        //
                        Map<String, ArrayList<String>> failed = new HashMap<>();
                        failed.putAll(viewerNotCompleted);
                        // After the copy, the task receives the full queue while
                        // viewerNotCompleted starts empty; onTaskCompleted later treats an empty
                        // map as success.
                        viewerNotCompleted.clear();

                        // The progress dialog is shown before execute; the task received the same
                        // dialog in its constructor.
                        mProgressDialog.show();
                        task.execute(failed, viewerNotCompleted);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        // Cancel leaves viewerNotCompleted unchanged and starts no download.
                        if(mSpinner != null && mSpinner.isShowing()){
                            mSpinner.dismiss();
                        }
                    }
                });;

        //
        // Empty the alert message buffer after ALL of data elements
        // set to related containers which in order to display its message
        //
        alertMsg = new StringBuffer();

        return builder.create();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Empties DownloadViewerBook's box list on every start.
        DownloadViewerBook.getInstance().boxList.clear();

        Window window;
        window = getWindow();
        // setStatusBarColor below only takes effect with this flag set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Ensure status bar blend into app, otherwise alert alpha over the status bar
        window.setStatusBarColor(Color.BLACK);

        VKPreferenceManager pref = VKPreferenceManager.getInstance();

        try{
            //
            // File integrity checking
            //
            if(!alertMsg.toString().isEmpty()){
                // A new buffer drops any text left from an earlier start or scan before the checks
                // append to it.
                alertMsg = new StringBuffer();
            }

            // A failed signature check or a detected emulator throws FileIntegrityException
            // carrying the message. The catch block below disables scanning and returns before any
            // listener is attached.
            if(!MainApplication.checkAppSignature(MainApplication.getContext())){
                alertMsg.append(getResources().getString(R.string.signed_key_invalid));
                MainApplication.appendLogWithId(alertMsg.toString(), "");
                throw new FileIntegrityException(alertMsg.toString());
            }else if(MainApplication.checkEmulator()){
                alertMsg.append(getResources().getString(R.string.run_emulator));
                MainApplication.appendLogWithId(alertMsg.toString(), "");
                throw new FileIntegrityException(alertMsg.toString());
            }else {

                // When MainApplication's device check passes, the stored preference may switch to
                // another activity. A true result returns at once, so no listeners are attached in
                // that case.
                if(MainApplication.IsATENDevice()){
                    //
                    // Set the start activity according to user preference
                    //
                    if(MainApplication.switchActivityByPref(this)){
                        return;
                    }
                }else {
                    // Other devices always use control mode
                    pref.putPreference(VKPreferenceManager.MODE_IDX, "controlMode");
                }

                // The stored start view is compared with Class.toString(), which has the form
                // "class " followed by the full class name.
                String display = pref.getPreference(VKPreferenceManager.START_VIEW_IDX);

                if (ViewerListActivity.class.toString().equals(display)) {
                    startActivity(new Intent(StartActivity.this, ViewerListActivity.class));
                    // finish() does not end this method, so the remaining checks and the listener
                    // setup still run.
                    finish();
                }

                //
                // For first time use only
                //
                if(pref.getPreference(VKPreferenceManager.VERSION_IDX) == ""){
                    pref.putPreference(VKPreferenceManager.VERSION_IDX, Integer.toString(1));
                }

                if (ViewerActivity.class.toString().equals(display)) {
                    startActivity(new Intent(StartActivity.this, ViewerActivity.class));
                    finish();
                }
            }
        }catch (FileIntegrityException e){

            // Scanning stays disabled, and the demo controls get no listener because the return
            // below skips that setup.
            scanBtn.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            //
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            //
            final View dialogView =  inflater.inflate(R.layout.dialog_alert, null);
            ((TextView)dialogView.findViewById(R.id.alertTitle)).setText(getString(R.string.IDS_WARNING));
            ((TextView)dialogView.findViewById(R.id.alertMsg)).setText(e.getMessage());
            builder.setView(dialogView)
                    .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    });

            AlertDialog dlg = builder.create();
            // Unlike the scan error dialog, this one can still be cancelled with Back or an
            // outside touch.
            dlg.show();

            return;
        }

        // One listener serves both the start button and the start text, so either one starts a
        // scan.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // Clicks less than FAST_CLICK_DELAY_TIME ms after the last accepted one are
                // ignored. For example, clicks at 5000 and 6000 are accepted and one at 5600 is
                // not; only accepted clicks update lastClickTime.
                if(currentTime - lastClickTime >= FAST_CLICK_DELAY_TIME){
                // The button stays disabled until the handler receives DISCOVERY_DONE.
                scanBtn.setEnabled(false);
                ControlBoxBook cBoxBook = ControlBoxBook.getInstance();
                // List 1 is emptied so that the handler's box count covers only this scan.
                cBoxBook.clearAllItem(1);

                mSpinner.setCanceledOnTouchOutside(false);
                mSpinner.setCancelable(false);
                mSpinner.show();

                // The task gets the spinner and the value 1, the same list number cleared above
                // and read by the handler. myMessageHandler is its first execute argument.
                DiscoveryTask task = new DiscoveryTask(mSpinner, 1);
                task.execute(myMessageHandler, null, null);
                lastClickTime = currentTime;
                }
            }
        };

        scanBtn.setOnClickListener(l);

        TextView myTextView = (TextView) findViewById(R.id.startText);
        myTextView.setOnClickListener(l);

        // The listener variable is reused for demo mode: the demo button and the demo text both
        // set the demo flag and open ViewerListActivity without a scan.
        l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApplication.setDemo(true);
                Intent intent = new Intent(StartActivity.this, ViewerListActivity.class);
                startActivity(intent);
            }
        };
        demoBtn.setOnClickListener(l);

        TextView demoTextView = (TextView)findViewById(R.id.demoText);
        demoTextView.setOnClickListener(l);

        // Assigned before any click can start a download, because every DownloadTask is given this
        // field when it is created. It is rebuilt on each start that gets this far.
        onTaskCompleted = new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String s) {
                Intent intent;
                // Completions are ignored until a discovery with no errors has set bTryAccessKey.
                // After that, an empty viewerNotCompleted opens ViewerListActivity and anything
                // left over prompts for a key again, repeating until success or Cancel.
                if (bTryAccessKey) {
                    if (viewerNotCompleted.isEmpty()) {
                        intent = new Intent(StartActivity.this, ViewerListActivity.class);
                        startActivity(intent);
                    } else {
                        mAccessKeyDialog = createAccessKeyDialog(getString(R.string.IDS_ASK_PROMPT));
                        mAccessKeyDialog.setCanceledOnTouchOutside(false);
                        mAccessKeyDialog.setCancelable(false);
                        mAccessKeyDialog.show();
                    }
                }
            }
        };
    }
    OnTaskCompleted onTaskCompleted;

    private void adjustLayoutTablet(){

        // Scale the layout to the real screen size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm2 = new DisplayMetrics();
        // Real metrics give the full screen size, including the system bars.
        display.getRealMetrics(dm2);
        getResources().getDisplayMetrics();

        // The ratio is always the long side over the short side, so orientation does not matter.
        // For example, 1600x2560 gives 1.6.
        float currentRatio = (float)dm2.widthPixels/(float)dm2.heightPixels;

        if ( dm2.widthPixels < dm2.heightPixels){
            currentRatio = (float)dm2.heightPixels/(float)dm2.widthPixels;
        }

        LayoutInflater inflater1 = (LayoutInflater) MainApplication.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater1.inflate(R.layout.activity_start, null);

        BitmapDrawable bmpDraw;
        // The ratio bands choose the background. From 1.6 upward the 1920x1080 image is used, from
        // 1.5 up to 1.6 the 2736x1824, from 4:3 up to 1.5 the 2048x1536, and anything narrower
        // falls back to 1920x1080. Each branch uses the cached bitmap if present and otherwise
        // decodes at screen size; for example, 2048x1536 gives 1.333 and the 2048 image.
        Bitmap bm = null;

        // Pick the background that best matches the screen aspect ratio
            if( currentRatio >= 16f/9f ){//1.7777778

                bm = MainApplication.mLruCache.get(START_BK_1920);
                if (bm == null){
                    bm = MainApplication.decodeSampledBitmapFromResource(getResources(),
                            R.drawable.bg_1920x1080, dm2.widthPixels, dm2.heightPixels);
                }

                bmpDraw = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
            }else if(currentRatio >= 16f/10f && currentRatio < 16f/9f){//1.6

                bm = MainApplication.mLruCache.get(START_BK_1920);

                if(bm == null){
                    bm = MainApplication.decodeSampledBitmapFromResource(getResources(),
                            R.drawable.bg_1920x1080, dm2.widthPixels, dm2.heightPixels);
                }

                bmpDraw = new BitmapDrawable(MainApplication.getContext().getResources(), bm);

            }else if(currentRatio >= 15f/10f && currentRatio < 16f/10f){//1.5

                bm = MainApplication.mLruCache.get(START_BK_2736);

                if(bm == null){
                    bm = MainApplication.decodeSampledBitmapFromResource(getResources(),
                            R.drawable.bg_2736x1824, dm2.widthPixels, dm2.heightPixels);
                }
                bmpDraw = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
            }else if(currentRatio >= 4f/3f && currentRatio <15f/10f){//1.3333

                bm = MainApplication.mLruCache.get(START_BK_2048);
                if(bm == null){
                    bm = MainApplication.decodeSampledBitmapFromResource(getResources(),R.drawable.bg_2048x1536,
                            dm2.widthPixels, dm2.heightPixels);
                }

                bmpDraw = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
            }else{

                bm = MainApplication.mLruCache.get(START_BK_1920);

                if(bm == null){
                    bm = MainApplication.decodeSampledBitmapFromResource(getResources(),
                            R.drawable.bg_1920x1080, dm2.widthPixels, dm2.heightPixels);
                }
                bmpDraw = new BitmapDrawable(MainApplication.getContext().getResources(), bm);
            }

        RelativeLayout myRlLayout = (RelativeLayout)v;


        myRlLayout.setBackground(bmpDraw);
        //adjust subView
        RelativeLayout subView = (RelativeLayout)myRlLayout.findViewById(R.id.subView);
        ImageView subImgView = (ImageView)subView.findViewById(R.id.subImageView);

        // The scale is the smaller of width/2048 and height/1536, so the panel fits both ways. For
        // example, 2560x1600 gives 1.25 and about 1.042, so 1.042 is used and the sub view becomes
        // 1458x1145 after truncation.
        float wRatio = (float)((float)(dm2.widthPixels)/2048f);
        float hRatio = (float)((float)(dm2.heightPixels)/1536f);

        float useRadio = wRatio < hRatio ? wRatio: hRatio;

        int subWidth = (int)(1400*useRadio);
        int subHeight = (int)(1100*useRadio);

        Bitmap bitmap = MainApplication.decodeSampledBitmapFromResource(getResources(),R.drawable.sub_view, subWidth, subHeight);
        subImgView.setImageBitmap(bitmap);
        subImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams subViewParams = (RelativeLayout.LayoutParams) subView.getLayoutParams();
        subViewParams.width = subWidth;
        subViewParams.height = subHeight;
        subView.setLayoutParams(subViewParams);

        //adjust demo Button

        Button demobutton = (Button)subView.findViewById(R.id.demoBtn);

        // Button sizes and margins are design values for 2048x1536 multiplied by the same scale;
        // at 1.042 the demo button is 223x129.
        float demoButtonWidth =(215);
        float demoButtonHeight =(124);
        demoButtonWidth *= useRadio;
        demoButtonHeight *= useRadio;

        float demoButtomRightMargin = 18;
        float demoButtomTopMargin = 20;
        demoButtomRightMargin *= useRadio;
        demoButtomTopMargin *= useRadio;

        RelativeLayout.LayoutParams demobuttonParams = (RelativeLayout.LayoutParams) demobutton.getLayoutParams();
        // The value named as a right margin is applied as the demo button's left margin.
        demobuttonParams.leftMargin = (int)demoButtomRightMargin;
        demobuttonParams.topMargin = (int)demoButtomTopMargin;
        demobuttonParams.width = (int)demoButtonWidth;
        demobuttonParams.height = (int)demoButtonHeight;
        demobutton.setLayoutParams(demobuttonParams);

        //adjust start button
        Button clickstartbutton = (Button)subView.findViewById(R.id.startBtn);
        float startButtonWidth = (215f);
        float startButtonHeight = (124f);;

        startButtonWidth *= useRadio;
        startButtonHeight *= useRadio;

        float startButtonMarginRight = 42;
        float startButtonMarginBottom = 25f;
        startButtonMarginRight *= useRadio;
        startButtonMarginBottom *= useRadio;

        RelativeLayout.LayoutParams clickstartButtonParams = (RelativeLayout.LayoutParams) clickstartbutton.getLayoutParams();
        clickstartButtonParams.rightMargin = (int)startButtonMarginRight;
        clickstartButtonParams.bottomMargin = (int)startButtonMarginBottom;
        clickstartButtonParams.width = (int)startButtonWidth;
        clickstartButtonParams.height = (int)startButtonHeight;

        clickstartbutton.setLayoutParams(clickstartButtonParams);

        // This view replaces the content set in onCreate, so any lookup made afterwards finds
        // views in this one.
        this.setContentView(v);
    }
    private void adjustLayoutPhone(){

        // Set layout height and width by phone
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm2 = new DisplayMetrics();
        display.getRealMetrics(dm2);

        LayoutInflater inflater1 = (LayoutInflater) MainApplication.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View paneV = inflater1.inflate(R.layout.activity_start, null);
        RelativeLayout myRlLayout = (RelativeLayout)paneV;
        //adjust subView
        RelativeLayout subView = (RelativeLayout) myRlLayout.findViewById(R.id.subView);
        //adjust subImageView to fit fullscreen.
        ImageView subImgView = (ImageView) subView.findViewById(R.id.subImageView);

        // The phone scale uses a 720x1280 design size. For example, 1080x1920 gives 1.5 both ways,
        // so the panel is 1020x840, the buttons are 157x94, and the start button margins are 36
        // and 24.
        float wRatio = (float)((float)(dm2.widthPixels)/720f);
        float hRatio = (float)((float)(dm2.heightPixels)/1280f);
        float useRadio = wRatio < hRatio ? wRatio: hRatio;

        int subWidth = (int) (680*useRadio);
        int subHeight = (int) (560*useRadio);;

        // The image is decoded for a fixed 1400x1100 target and stretched with FIT_XY to the
        // panel. The tablet path instead decodes at panel size and keeps the image's proportions.
        Bitmap bitmap = MainApplication.decodeSampledBitmapFromResource(getResources(),
                R.drawable.sub_view, 1400, 1100);
        subImgView.setImageBitmap(bitmap);
        subImgView.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout.LayoutParams subViewParams = (RelativeLayout.LayoutParams) subView.getLayoutParams();
        subViewParams.width = subWidth;
        subViewParams.height = subHeight;

        subView.setLayoutParams(subViewParams);

        //adjust demo Button
        Button demobutton = (Button) subView.findViewById(R.id.demoBtn);

        float demoButtonWidth = 105;
        float demoButtonHeight = 63;

        demoButtonWidth *= useRadio;
        demoButtonHeight *= useRadio;

        float demoButtomRightMargin = 10;
        float demoButtomTopMargin = 10;

        demoButtomRightMargin *= useRadio;
        demoButtomTopMargin *= useRadio;

        RelativeLayout.LayoutParams demobuttonParams = (RelativeLayout.LayoutParams) demobutton.getLayoutParams();
        demobuttonParams.leftMargin = (int)demoButtomRightMargin;
        demobuttonParams.topMargin = (int)demoButtomTopMargin;
        demobuttonParams.width = (int)demoButtonWidth;
        demobuttonParams.height = (int)demoButtonHeight;
        demobutton.setLayoutParams(demobuttonParams);

        //adjust start button
        Button clickstartbutton = (Button) subView.findViewById(R.id.startBtn);
        float startButtonWidth = 105f;
        float startButtonHeight = 63f;;


        startButtonWidth *= useRadio;
        startButtonHeight *= useRadio;

        float startButtonMarginRight = 24;
        float startButtonMarginBottom = 16f;

        startButtonMarginRight *= useRadio;
        startButtonMarginBottom *= useRadio;

        RelativeLayout.LayoutParams clickstartButtonParams = (RelativeLayout.LayoutParams) clickstartbutton.getLayoutParams();
        clickstartButtonParams.rightMargin = (int)startButtonMarginRight;
        clickstartButtonParams.bottomMargin = (int)startButtonMarginBottom;
        clickstartButtonParams.width = (int)startButtonWidth;
        clickstartButtonParams.height = (int)startButtonHeight;

        clickstartbutton.setLayoutParams(clickstartButtonParams);

        this.setContentView(myRlLayout);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A phone that starts in landscape asks for user portrait; tablets keep whatever
        // orientation they start in.
        if (!getResources().getBoolean(R.bool.isTablet) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
        {
                // Phones are kept in portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        }

        setContentView(R.layout.activity_start);

        instance = this;

        // The isTablet resource chooses which method scales and then replaces the content view.
        if (getResources().getBoolean(R.bool.isTablet)){
            adjustLayoutTablet();
        }else{
            adjustLayoutPhone();
        }

        // These lookups come after the adjust call so that they find the buttons in the view it
        // installed.
        scanBtn = (Button) findViewById(R.id.startBtn);

        demoBtn = (Button) findViewById(R.id.demoBtn);

        // Both dialogs are created once per activity instance and reused by every scan and
        // download.
        mProgressDialog = new ProgressDialog(StartActivity.this, R.style.Theme_Aten_Dialog_Alert);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        mSpinner = new ProgressDialog(StartActivity.this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is created on each resume to listen for connectivity changes while the
        // activity is visible.
        mReceiver = new NetworkReceiver();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause(){

        // The null check covers a pause with no receiver registered.
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        // Clearing the static reference stops it from pointing at a destroyed activity.
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The empty body keeps the user on this screen when Back is pressed.
     */
    @Override
    public void onBackPressed(){

    }
}
