/*
 * Lets the user find control boxes, tick viewers listed under each box, and download the ticked
 * viewers. A discovery broadcast or a single typed IP runs a background task that fills
 * ControlBoxBook.getInfoQ and posts a message to DiscoveryMessageHandler, which calls
 * refreshIpTable to rebuild the expandable list. The download button gathers the ticks per IP and
 * runs GetInfoTask again. On GET_INFO_DONE with bBoxCheckBeforeDownLoad set, the handler compares
 * device IDs, splits the IPs by access-key type and starts DownloadTask. DownloadTask reports back
 * through onTaskCompleted, which shows the outcome or asks for an access key for the IPs still
 * held in viewerNotCompleted.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IPHistory;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.UDP.UdpDiscoveryQueue;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Utils.CheckIPWrapper;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.StringTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import com.obterel.vk6000.Utils.MessageCodeDefine;

/**
 * The activity is its own retained non-configuration object, and the static instance field points
 * at the most recently created one, which is what new DownloadTask objects receive.
 */
public class DownloadActivity extends Activity{

    private ImageButton backBtn;
    private Button discoveryBtn;
    private Button ipCheckBtn;
    private AutoCompleteTextView ipText;
    private ArrayList<String> history;
    /**
     * Set in onCreate, so after a rotation any DownloadTask built later (access-key OK,
     * pre-download check) is given the new activity rather than the destroyed one.
     */
    public static DownloadActivity instance = null;
    protected Button downloadBtn;
    private ExpandableListView downloadViewerListView;

    private String accessKey = "";
    /**
     * Group position mapped to the child positions ticked through the child-click listener; it
     * only drives the download button's enabled state, while the download itself reads the
     * adapter's check states.
     */
    Map<Integer, ArrayList<Integer>> selectedViewerList = new HashMap<>();
    /**
     * Handed to every DownloadTask; onDestroy keeps this reference only while the dialog is
     * showing, and the next instance's onCreate relies on that to detect a running download.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Shared by discovery, manual search and the pre-download check; the message handler dismisses
     * it when the task reports back.
     */
    ProgressDialog mSpinner = null;
    //AccessKey模組
    private AlertDialog mAccessKeyDialog = null;
    //onTaskCompleted:callback in downloadTask
    OnTaskCompleted onTaskCompleted;
    //  false : In this download activity not do box check
    //  true  : In this download activity do box check  of selected viewer
    boolean bBoxCheckBeforeDownLoad = false;
    /**
     * Assigned true only just before the first DownloadTask of a pre-download check is built, and
     * nothing shown sets it back, so completions are ignored only until the first download starts.
     */
    boolean bTryAccessKey = false;
    /**
     * Filled by the download button from the adapter's check states; reset and the access-key
     * Cancel button clear it.
     */
    Map<String, ArrayList<String>> selectedViewerInfoList = new HashMap<>(); // key: Ip address , value: selected viewer list
    /**
     * IPs whose freshly read box reports an access-key type other than 2 or 3; these are
     * downloaded first without asking for a key.
     */
    Map<String, ArrayList<String>> selectedViewerInfoListNoKey = new HashMap<>();
    /**
     * IPs whose box reports access-key type 2 or 3; they are copied into viewerNotCompleted so
     * they wait for the key dialog.
     */
    Map<String, ArrayList<String>> selectedViewerInfoListWithKey = new HashMap<>();
    /**
     * Passed to DownloadTask as its second argument; onTaskCompleted decides between the result
     * dialog and the key dialog only by whether this map is empty.
     */
    Map<String, ArrayList<String>> viewerNotCompleted = new HashMap<>();    // key: Ip, values: viewers not downloaded yet
    /**
     * The connection header is added only while this buffer is empty, so only the first error of a
     * check carries it; the buffer is replaced after the error dialog is shown and whenever a key
     * dialog is built.
     */
    StringBuffer alertMsg = new StringBuffer();         //若有多台error ,須透過字串串接來通知
    DownloadTask downloadTask;

    NetworkReceiver mReceiver = null;

    /**
     * Given as the first execute argument to DiscoveryTask and GetInfoTask; as a no-argument
     * Handler made with the activity, it runs handleMessage on the main thread, so it may touch
     * views.
     */
    public final DiscoveryMessageHandler myMessageHandler = new DiscoveryMessageHandler();

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The whole activity is handed over on a configuration change, so onCreate can take over
        // a running download task from the old instance.
        return(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones are forced to portrait; tablets keep whatever orientation they start in.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTablet) {
            // phone mode : switch to portrait when started in landscape
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        instance = this;

        setContentView(R.layout.activity_download);

        // Holds the activity returned by onRetainNonConfigurationInstance of the instance being
        // replaced, or null on a fresh launch.
        final DownloadActivity lastNonConfigurationInstance =
                (DownloadActivity) getLastNonConfigurationInstance();

        if (lastNonConfigurationInstance != null) {
            mProgressDialog = lastNonConfigurationInstance.mProgressDialog;
        }

        // The old instance's spinner belongs to its destroyed window, so a new one is made. A
        // search still running reports to the old instance, so the new spinner is not shown.
        mSpinner = new ProgressDialog(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

        // The old instance's onDestroy nulls mProgressDialog unless it was showing, so this branch
        // runs only when a download's progress dialog was up during the configuration change; on a
        // fresh launch the field is still its initial null.
        if(null != mProgressDialog) {
            // The old instance's task is pointed at this activity through
            // downloadTaskChangeActivity before cancel(true) is called on it.
            downloadTask = lastNonConfigurationInstance.downloadTask;

            downloadTask.downloadTaskChangeActivity(this);
            downloadTask.cancel(true);
        }
        // Like the spinner, the progress dialog is made anew for this window.
        mProgressDialog = new ProgressDialog(this, R.style.Theme_Aten_Dialog_Alert);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        if(null != mAccessKeyDialog)
            mAccessKeyDialog.show();

        // This lookup is replaced in onStart by the button held in DownloadModeFragment.
        ipCheckBtn = (Button) findViewById(R.id.ipCheckBtn);

        backBtn = (ImageButton) findViewById(R.id.backBtn);
        ipText = (AutoCompleteTextView) findViewById(R.id.ipText);
        // Receives the result string from DownloadTask; str is empty when every viewer was
        // downloaded, otherwise it carries the error text, and viewerNotCompleted tells whether
        // IPs still wait for a key.
        onTaskCompleted = new OnTaskCompleted() {

            @Override
            public void onTaskCompleted(String str) {
                //download 後會回來這裡
                if (bTryAccessKey) //only after a download was started from this activity
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
                    View view = getLayoutInflater().inflate(R.layout.dialog_alert, null);
                    TextView msgText = (TextView) view.findViewById(R.id.alertMsg);
                    // An empty map means no IP is left waiting for a key, so the selection is
                    // finished and all three viewer maps can be dropped.
                    if(viewerNotCompleted.isEmpty()) {
                        //當viewerNotCompleted為空，下載已完成
                        //將所有viewer資訊清空
                        selectedViewerInfoList.clear();
                        selectedViewerInfoListNoKey.clear();
                        selectedViewerInfoListWithKey.clear();

                        // Success gets an OK that opens ViewerListActivity; an error only closes
                        // the dialog so the user stays here and can retry.
                        if (str.isEmpty()){
                            //當str為空，代表每台都下載成功
                            String str_download_success = getResources().getString(R.string.IDS_DOWNLOAD_SUCCESS);
                            //message dialog content
                            msgText.setText(str_download_success);
                            //添加下載成功到日誌log
                            MainApplication.appendLogWithId(str_download_success, "00001010");

                            //按鈕點擊會跳到viewer列表頁面
                            builder.setView(view).setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(DownloadActivity.this, ViewerListActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                        } else{
                            //設置出問題的時候，str將會是下載錯誤的訊息
                            msgText.setText(str);
                            //按鈕點擊只會關閉dialog
                            builder.setView(view).setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }

                        // Neither a touch outside nor the back key closes this dialog, so the user
                        // must press OK.
                        AlertDialog ad = builder.create();
                        ad.setCanceledOnTouchOutside(false);
                        ad.setCancelable(false);

                        ad.show();
                    } else{  //mainly for accessError
                        //當viewerNotCompleted不為空，代表有裝置需要AccessKey
                        //生成輸入AccessKey dialog
                        mAccessKeyDialog =  createAccessKeyDialog(str); // str comes from downloadTask for alertMsg display
                        mAccessKeyDialog.setCanceledOnTouchOutside(false);
                        mAccessKeyDialog.setCancelable(false);
                        mAccessKeyDialog.show();
                    }
                }
            }
        };
    }

    /**
     * Builds but does not show the key prompt. The message is msg followed by a newline and the
     * fixed access alert text, so msg "X" becomes "X" above that text. The key field accepts at
     * most access_key_length characters from a limited set. OK sends the pending IPs through a new
     * DownloadTask with the typed key, and Cancel drops every selection map.
     */
    private AlertDialog createAccessKeyDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );

        final View dialogView = inflater.inflate(R.layout.dialog_access_key, null);
        final TextView exceedLenMsg = (TextView) dialogView.findViewById(R.id.accessKeyOutOfRangeHint);

        StringBuffer tempString = new StringBuffer();
        tempString.append(msg.toString()).append("\n").append(getString(R.string.IDALERT_ACCESS_ALERT_MESSAGE));
        TextView msgText = (TextView) dialogView.findViewById(R.id.accessKeyMsg);
        msgText.setText(tempString.toString());

        //get access key length
        final int maxLength = getResources().getInteger(R.integer.access_key_length);

        EditText accessKeyField = (EditText) dialogView.findViewById(R.id.accessKeyField);
        accessKeyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        //輸入達到長度上限時顯示提示
        accessKeyField.addTextChangedListener(new TextWatcher() {
            // beforeTextChanged sees the text before the edit, so the hint appears when an edit
            // starts on a field already at the limit; with a limit of 8 and 8 characters typed,
            // the ninth key press shows the hint while LengthFilter rejects the character. The
            // hint is not hidden again here.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(s.length() >= maxLength) {
                    exceedLenMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        //萬用字元過濾
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions reach the filter as an empty source and must pass through unchanged,
                // or backspace would stop working.
                if (source.equals("")) {
                    return source; // for backspace
                }
                if (source.toString().matches("[a-zA-Z0-9@#_. ]+")) {
                    return source;
                }
                return "";
            }
        };
        // setFilters replaces the array set above, so the length filter is given again together
        // with the character filter and both apply.
        accessKeyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength), filter});

        //accessKey progress dialog
        builder.setView(dialogView).setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is shown before the task is built so the user sees activity
                // at once; the task receives this same dialog.
                mProgressDialog.show();
                EditText accessKeyField = (EditText) dialogView.findViewById(R.id.accessKeyField);
                accessKey = accessKeyField.getText().toString();

                downloadTask = new DownloadTask(instance, mProgressDialog, onTaskCompleted, accessKey);

                // The pending IPs are copied out and the shared map is cleared, so the task works
                // from its own copy while viewerNotCompleted starts empty and is handed over as
                // the second argument.
                Map<String, ArrayList<String>> localViewerSet = new HashMap<String, ArrayList<String>>();
                localViewerSet.putAll(viewerNotCompleted);
                viewerNotCompleted.clear();
                downloadTask.execute(localViewerSet, viewerNotCompleted);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {

            // Cancelling drops the three selection maps and hides the spinner; viewerNotCompleted
            // is left as it is.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //將所有viewer資料清空
                selectedViewerInfoList.clear();
                selectedViewerInfoListNoKey.clear();
                selectedViewerInfoListWithKey.clear();
                dialog.dismiss();
                mSpinner.dismiss();
            }
        });

        // Started fresh each time a key dialog is built, so the next check's header test sees an
        // empty buffer.
        alertMsg = new StringBuffer();
        return builder.create();
    }

    /**
     * All listeners are attached here rather than in onCreate, so they are set again on every
     * start, after the fragments from the layout have created their views.
     */
    @Override
    protected void onStart() {
        super.onStart();


        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar is painted opaque black; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for
        // setStatusBarColor to take effect.
        window.setStatusBarColor(0xFF000000);

        //*** obtain buttons from fragment ***
        FragmentManager fm = getFragmentManager();
        // The mode fragment owns the discovery and IP-check buttons; its field replaces the
        // ipCheckBtn found in onCreate.
        DownloadModeFragment modeFragment = (DownloadModeFragment) fm.findFragmentById(R.id.downloadModeFragment);
        discoveryBtn = modeFragment.discoveryBtn;
        ipCheckBtn = modeFragment.ipCheckBtn;
        //**********************************


        discoveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(DownloadActivity.this);

                // isNetworkAlive has already shown its alert when it returns false, so the click
                // just stops here.
                if (!isNetworkAlive()) return;

                reset();

                // Disabled to stop a second discovery; the DISCOVERY_DONE branch of the handler
                // enables it again.
                discoveryBtn.setEnabled(false);
                ControlBoxBook book = ControlBoxBook.getInstance();
                // List 1 of the book is emptied with selectedViewerList so that old boxes and old
                // ticks do not survive into the new results.
                book.clearAllItem(1);
                selectedViewerList.clear();

                DiscoveryTask dTask = new DiscoveryTask(mSpinner, 1);
                dTask.execute(myMessageHandler, null, null);

                mSpinner.setCanceledOnTouchOutside(false);
                mSpinner.setCancelable(false);
                mSpinner.show();
            }
        });

        //put search history to list from memory
        history = IPHistory.getInstance().getHistory();
        setAutoCompleteSource();

        ipCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(DownloadActivity.this);

                if (!isNetworkAlive()) return;

                manualSearch();
            }

        });

        // Touching the field opens the suggestion drop-down at once; returning false lets normal
        // touch handling place the cursor.
        ipText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ipText.showDropDown();
                ipText.requestFocus();
                return false;
            }
        });

        // manual search
        ipText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftKeyboard(DownloadActivity.this);
                    manualSearch();
                    handled = true;
                }
                return handled;
            }
        });

        //確保ipText 在點下去之後 不能長按貼上
        ipText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false; // Return false if you did not handle the click event
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that on phones the title back button also
                // returns from the table page to the mode page before leaving.
                instance.onBackPressed();
            }
        });
        VKSettingButtonOnTouchListener Listener = new VKSettingButtonOnTouchListener();
        Listener.setResources(this.getResources());
        backBtn.setOnTouchListener(Listener);

        //*** obtain button and listview from fragment ***
        FragmentManager fm2 = getFragmentManager();
        // The table fragment owns the download button and the expandable list that refreshIpTable
        // fills.
        DownloadTableFragment tableFragment = (DownloadTableFragment) fm2.findFragmentById(R.id.downloadFragment);
        downloadBtn = tableFragment.downloadBtn;
        downloadViewerListView = tableFragment.downloadViewerListView;
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(DownloadActivity.this);

                if (!isNetworkAlive()) return;

                //整理勾選結果 (包含每台機器資訊自存放資料夾名字到viewerListArray
                ControlBoxBook book = ControlBoxBook.getInstance();

                // getChildCheckStates maps a group position to a boolean per child, true where the
                // viewer is ticked.
                ExpandableAdapter adapter = (ExpandableAdapter) downloadViewerListView.getExpandableListAdapter();
                HashMap<Integer, boolean[]> map = adapter.getChildCheckStates();

                // Clearing first makes the maps hold only this click's selection, and clears the
                // pre-download flag until the check below sets it again.
                reset();

                int count = 0;
                // The group position is used as an index into getInfoQ; this works because
                // refreshIpTable adds groups in getInfoQ order.
                for (int groupIndex : map.keySet())
                {
                    //加入vList
                    ControlBox box = ControlBoxBook.getInfoQ.get(groupIndex);
                    ArrayList<String> viewerListArray = new ArrayList<>();
                    boolean[] states = map.get(groupIndex);

                    for (int childIndex = 0; childIndex < states.length; childIndex++)
                    {
                        if (states[childIndex])
                        {
                            // Child positions match vList positions for the same reason, so the
                            // raw vList entry is stored, not the decoded label.
                            viewerListArray.add( (String) box.getvList().get(childIndex) );
                            count++;
                        }
                    }

                    // IPs with no ticked viewer are left out, so only those IPs are checked and
                    // downloaded.
                    if (!viewerListArray.isEmpty())
                        selectedViewerInfoList.put(box.getIp(), viewerListArray);
                }

                // With nothing ticked the click does nothing further; reset has already emptied
                // the maps.
                if (count == 0) { //if there is no selected viewer
                    return;
                }
                else{   //開始一台一台檢查設備是否需要access Key
                    // This flag sends the coming GET_INFO_DONE down the pre-download branch of the
                    // handler instead of the table refresh.
                    bBoxCheckBeforeDownLoad = true;

                    Queue<String> ipQ = new LinkedList<>();
                    for (String s: selectedViewerInfoList.keySet())
                        ipQ.offer(s);

                    // The task gets 2 as its second argument and a null spinner; the activity
                    // shows mSpinner itself, and the handler dismisses it.
                    GetInfoTask gTask = new GetInfoTask(ipQ, 2, GetInfoTask.Type.AUTO_SEARCH, null);
                    gTask.execute(myMessageHandler, null, null);

                    mSpinner.setCanceledOnTouchOutside(false);
                    mSpinner.setCancelable(false);
                    mSpinner.show();

                    // The progress dialog is locked before the download begins so the user cannot
                    // dismiss it while viewers are transferring.
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);

                }
            }
        });

        // Rebuilds the list from whatever getInfoQ already holds without switching the phone page,
        // so earlier results reappear when the activity starts again.
        refreshIpTable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Register for listening to connection changes
        final IntentFilter filters = new IntentFilter();
        filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new NetworkReceiver();
        this.registerReceiver(mReceiver, filters);
    }


    @Override
    protected void onPause() {
        //UnRegister connection changes Listening
        if (null != mReceiver)
            unregisterReceiver(mReceiver);

        super.onPause();
    }

    /**
     * On a phone the mode and table pages share one screen; back first returns from the table to
     * the mode page and only finishes the activity from the mode page.
     */
    @Override
    public void onBackPressed() {
        //Host device hit back button same click "Back"
        boolean is_table = getResources().getBoolean(R.bool.isTablet);
        if(!is_table) {
            RelativeLayout downloadModeLayout = (RelativeLayout) findViewById(R.id.downloadModeLayout);
            RelativeLayout downloadTableLayout = (RelativeLayout) findViewById(R.id.downloadTableLayout);

            // True when the mode layout is hidden, which together with a visible table layout
            // means the table page is in front.
            boolean isShowDownloadMode = (downloadModeLayout.getVisibility() == View.GONE);
            boolean isShowDownloadTable = (downloadTableLayout.getVisibility() == View.VISIBLE);
            if (isShowDownloadMode && isShowDownloadTable) {
                //show mode page and hide table page
                downloadModeLayout.setVisibility(View.VISIBLE);
                downloadTableLayout.setVisibility(View.GONE);

                //title bar : show download mode title text
                TextView downloadTitleText = (TextView) findViewById(R.id.downloadTitleText);
                downloadTitleText.setText(getString(R.string.IDS_DOWNLOAD_PAGE_TITLE));

            } else {
                finish();
                return;
            }
        } else{
            finish();
            return;
        }
    }

    @Override
    protected void onStop() {
        //write history to memory
        IPHistory his = IPHistory.getInstance();
        his.writeHistory();

        super.onStop();
    }

    /**
     * Dialogs still showing are dismissed but kept referenced; others are nulled. The next
     * instance's onCreate uses this to tell whether a download was running.
     */
    @Override
    protected void onDestroy() {
        if (null != mSpinner && mSpinner.isShowing())
            mSpinner.dismiss();
        else
            mSpinner = null;

        if(null != mAccessKeyDialog && mAccessKeyDialog.isShowing())
            mAccessKeyDialog.dismiss();
        else
            mAccessKeyDialog = null;

        if(null != mProgressDialog && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        else
            mProgressDialog = null;

        super.onDestroy();
    }

    /**
     * The adapter lists the history newest first: a history of [a, b, c] is offered as c, b, a.
     */
    private void setAutoCompleteSource() {

        AutoCompleteTextView ipText = (AutoCompleteTextView) findViewById(R.id.ipText);
        ArrayList<String> source = new ArrayList<>(history);
        Collections.reverse(source);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1,
                source.toArray(new String[history.size()]));

        ipText.setAdapter(adapter);
    }


    /***
     * check network connection
     * boolean key exists in the preference to maintain whether to give a alert dialog or not
     *
     * @return true if network alive
     */
    public boolean isNetworkAlive() {
        VKPreferenceManager localPreferences = VKPreferenceManager.getInstance();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null;
        boolean hasAlert = false;
        try {
            String alertStatus = localPreferences.getPreference(VKPreferenceManager.SHOW_NETWORK_IDX);
            // An empty preference counts as alerts on; otherwise the stored text is parsed, and
            // any value other than "true" turns alerts off.
            hasAlert = ("".equals(alertStatus) ? true : Boolean.valueOf(alertStatus));
        }catch (FileIntegrityException ex) {
            ex.createBackToStartPageAlert(this).show();
            hasAlert = false;
        }

        if (!isConnected && hasAlert){
            final AlertDialog.Builder networkAlertDialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_alert, null);

            TextView content = (TextView) dialogView.findViewById(R.id.alertMsg);
            String networkNotValid = getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE);
            MainApplication.appendLogWithId(networkNotValid, "00001016");
            content.setText(networkNotValid);
            networkAlertDialog.setView(dialogView).setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Update the AlertDialog
            AlertDialog NetworkDialog = networkAlertDialog.create();
            NetworkDialog.setCanceledOnTouchOutside(false);
            NetworkDialog.setCancelable(false);
            NetworkDialog.show();

            return false;
        }


        return true;
    }

    /**
     * Adds a new IP and, at the limit, drops the oldest one. With a limit of 3 and history [a, b,
     * c], input d gives [b, c, d]. A duplicate input leaves the order unchanged.
     */
    private void addSearchInput(String input) {
        if (!history.contains(input)) {
            int ip_history_size = getResources().getInteger(R.integer.ip_history_size);
            if (history.size() >= ip_history_size) {
                // drop the oldest entry
                for (String str : history) {
                    history.remove(str);
                    break;
                }
            }
            history.add(input);
            this.setAutoCompleteSource();
        }
        // The singleton is updated even for a duplicate input; the file is written later in
        // onStop.
        IPHistory his = IPHistory.getInstance();
        his.setHistory(history);
    }

    /**
     * Clears the pre-download flag and the three selection maps; viewerNotCompleted and
     * selectedViewerList are left for their own callers to clear.
     */
    public void reset() {
        bBoxCheckBeforeDownLoad = false;
        if(!selectedViewerInfoList.isEmpty())
            selectedViewerInfoList.clear();
        if(!selectedViewerInfoListNoKey.isEmpty())
            selectedViewerInfoListNoKey.clear();
        if(!selectedViewerInfoListWithKey.isEmpty())
            selectedViewerInfoListWithKey.clear();
    }

    /**
     * Validates the typed IP and stores it in the history. It then empties book list 1 and the UDP
     * queue, puts only this IP in the queue and runs GetInfoTask. Because reset cleared
     * bBoxCheckBeforeDownLoad, the result comes back as GET_INFO_DONE on the table-refresh branch.
     */
    private void manualSearch() {
        reset();

        // A negative result from CheckIPWrapper is taken as a format error; any other value
        // continues.
        int checkIndex = checkIPPress();
        //format error path
        if (checkIndex < 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_alert, null);
            TextView msgText = (TextView) view.findViewById(R.id.alertMsg);

            //message dialog content
            String str_ip_incorrect = getResources().getString(R.string.IDALERT_IP_FORMAT_INCORRECT);
            msgText.setText(str_ip_incorrect);

            //message: add to log
            MainApplication.appendLogWithId(getString(R.string.IDALERT_IP_FORMAT_INCORRECT),
                    "00001017");

            builder.setView(view).setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog ad = builder.create();
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);
            ad.show();

            return;
        }

        //add this IP to local storage
        addSearchInput(ipText.getText().toString());

        ControlBoxBook book = ControlBoxBook.getInstance();
        book.clearAllItem(1);
        selectedViewerList.clear();

        UdpDiscoveryQueue udpQueue = UdpDiscoveryQueue.getInstance();
        String ip = new String( ipText.getText().toString());
        // The queue is cleared before the push, so GetInfoTask queries only the typed IP.
        udpQueue.clearAllItem();
        udpQueue.pushBack(ip);

        mSpinner.setCanceledOnTouchOutside(false);
        mSpinner.setCancelable(false);
        mSpinner.show();

        // This path passes mSpinner to the task with 1 as its second argument, while the download
        // check passes null and 2.
        GetInfoTask gTask = new GetInfoTask(udpQueue.getDiscoveryQ(), 1, GetInfoTask.Type.AUTO_SEARCH, mSpinner);
        gTask.execute(myMessageHandler, null, null);
    }

    /**
     * The root view's window token identifies the window, so the keyboard hides whichever view
     * holds focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getWindow().getDecorView().getRootView();

        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Passes the field text to CheckIPWrapper and returns its result; manualSearch treats a
     * negative value as an invalid address.
     */
    public int checkIPPress() {
        return new CheckIPWrapper().checkIPAddress(ipText.getText().toString());
    }

    /**
     * Every touch while a view has focus hides the keyboard first; the event is then dispatched as
     * usual, so taps still reach their views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Rebuilds the expandable list from ControlBoxBook.getInfoQ, one group per box and one child
     * per vList entry. isTable is true after a search, which on a phone also switches to the table
     * page and picks the no-box empty view.
     */
    private void refreshIpTable(boolean isTable) {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTablet && isTable) {
            RelativeLayout downloadModeLayout = (RelativeLayout) findViewById(R.id.downloadModeLayout);
            RelativeLayout downloadTableLayout = (RelativeLayout) findViewById(R.id.downloadTableLayout);

            downloadModeLayout.setVisibility(View.GONE);
            downloadTableLayout.setVisibility(View.VISIBLE);

            //title bar : show search result title text
            TextView searchTitleText = (TextView) findViewById(R.id.downloadTitleText);
            searchTitleText.setText(getString(R.string.IDS_SEARCH_RESULT));
        }

        ControlBoxBook book = ControlBoxBook.getInstance();
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        StringTransformer transformer = new StringTransformer();
        boolean hasSameDid = false;
        // Groups follow getInfoQ order; the download button relies on this when it maps group
        // positions back to boxes.
        for (int brdIndex = 0; brdIndex < ControlBoxBook.getInfoQ.size(); brdIndex++) {
            ControlBox box = ControlBoxBook.getInfoQ.get(brdIndex);

            // More than one box in list 1 with the same device ID sets the flag for the
            // duplicate-ID alert at the end.
            List<ControlBox> sdidBoxes = book.getBoxByDid(box.getDeviceId(), 1);

            if (sdidBoxes.size()>1)
                hasSameDid = true;

            Map<String, String> boxItem = new HashMap<String, String>();
            // The group label joins model name and device ID, for example "<model> - ID 5".
            boxItem.put("group", box.getModelName()+ " - ID " + box.getDeviceId());
            groups.add(boxItem);

            List<Map<String, String>> viewers = new ArrayList<Map<String, String>>();
            for (int viewerIndex = 0; viewerIndex < box.getvList().size(); viewerIndex++) {
                //transfer from hex to unicode string
                StringTokenizer stringToken = new StringTokenizer((String) box.getvList().get(viewerIndex), "_");
                String unicodeString;
                if (stringToken.hasMoreTokens()) {
                    stringToken.nextToken();
                    unicodeString = transformer.hexToStringUnicode(stringToken.nextToken());
                } else {
                    unicodeString = "";
                }

                Map<String, String> viewer = new HashMap<String, String>();
                viewer.put("child", unicodeString);
                viewers.add(viewer);
            }
            children.add(viewers);
        }

        ExpandableAdapter adapter = new ExpandableAdapter(this, groups, children);

        if (groups.isEmpty()) {
            // if there is no box existing, show a scene
            View emptyView = null;
            // After a search the no-box layout is used; on the first build from onStart the plain
            // empty layout is used.
            if (isTable)
                emptyView = getLayoutInflater().inflate(R.layout.list_no_box_view, null);
            else
                emptyView = getLayoutInflater().inflate(R.layout.list_empty_view, null);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The empty view is placed between the list's top and bottom separators so it fills
            // the same area as the list.
            params.addRule(RelativeLayout.ABOVE, R.id.downloadListBottomSeparator);
            params.addRule(RelativeLayout.BELOW, R.id.downloadListTopSeparator);
            emptyView.setLayoutParams(params);
            ((RelativeLayout) emptyView).setGravity(Gravity.CENTER_HORIZONTAL);
            downloadViewerListView.setEmptyView(emptyView);
            ((ViewGroup) downloadViewerListView.getParent()).addView(emptyView);
        } else
            downloadViewerListView.bringToFront();

        downloadViewerListView.setAdapter(adapter);
        downloadViewerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Returning true consumes group clicks, so groups neither expand nor collapse on a
            // tap.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //enable this listener, it can let group un-expandable
                return true;
            }
        });
        downloadViewerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // setItemChecked works on flat list positions, so the group and child pair is
                // packed and converted before the check state is toggled.
                int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                parent.setItemChecked(index, !parent.isItemChecked(index));

                //先把原本有存的記錄讀出來
                ArrayList<Integer> localList = selectedViewerList.get(groupPosition);

                // The check state has just been flipped, so true means this click ticked the
                // viewer and false means it unticked it.
                if (parent.isItemChecked(index)) { //如果 true: 更新localList 內容
                    //如果沒有local記錄，自己new 一個
                    if (localList == null)
                        localList = new ArrayList<Integer>();
                    //update localList 內容
                    localList.add(childPosition);
                } else { //如果 false: 更新localList 內容
                    localList.remove(localList.indexOf(childPosition));
                }

                //更新map記錄
                selectedViewerList.put(groupPosition, localList);

                // The enabled state follows only the list of the group just clicked.
                if (!localList.isEmpty())
                    downloadBtn.setEnabled(true);
                else
                    downloadBtn.setEnabled(false);

                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });

        //Alert to notify same device id(DID) appear in screen
        if (hasSameDid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_alert, null);
            TextView msgText = (TextView) view.findViewById(R.id.alertMsg);

            //message dialog content
            msgText.setText(getString(R.string.IDALERT_DID_DUPLICATE));

            //message: add to log
            MainApplication.appendLogWithId(getString(R.string.IDALERT_DID_DUPLICATE),
                    "00001009");

            builder.setView(view).setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog ad = builder.create();
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);
            ad.show();
        }
    }


    /**
     * Message handler class
     */
    public class DiscoveryMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ArrayList<CGIResult> result = (ArrayList<CGIResult>) msg.obj;

            switch(msg.what) {

                // Discovery results are already in the book, so the spinner is closed, the search
                // buttons are enabled again and the table is rebuilt with the phone page switched.
                case MessageCodeDefine.DISCOVERY_DONE: { // discovery done

                    if (null != mSpinner && mSpinner.isShowing())
                        mSpinner.dismiss();

                    discoveryBtn.setEnabled(true);
                    ipCheckBtn.setEnabled(true);

                    Log.e("VK:", "DISCOVERY_DONE");

                    //show box in list
                    refreshIpTable(true);

                    Log.e("VK:", "SHOW_TABLE");
                }break;

                // The same message ends both a manual search and the pre-download check;
                // bBoxCheckBeforeDownLoad tells them apart.
                case MessageCodeDefine.GET_INFO_DONE: { // get info done

                    ControlBoxBook book = ControlBoxBook.getInstance();
                    //bBoxCheckBeforeDownLoad means that this work is done for checking box before download
                    if (bBoxCheckBeforeDownLoad)
                    {
                        if(null != mSpinner && mSpinner.isShowing() )
                            mSpinner.dismiss();

                        /** check whether there is any error, there are two types of error:
                         *  1.  device not exist
                         *  2.  ID does not match the IP
                         * */
                        boolean errorHappened = true;

                        // An empty result list means GetInfoTask reported no failure; only then
                        // are device IDs compared.
                        if (result.isEmpty()) // result is empty after getInfo finished
                            errorHappened = false;

                        if (!errorHappened)
                        {
                            Set<String> ipSet = selectedViewerInfoList.keySet();
                            for (String ip : ipSet)
                            {
                                // For each selected IP, the boxes just read back (list 2) are
                                // compared with the boxes the table was built from (list 1).
                                ArrayList<ControlBox> difIDSameIPBox = book.getBoxByIp(ip, 2);// get the box in the search box list by the IP
                                ArrayList<ControlBox>d_boxList = book.getBoxByIp(ip, 1); //get the box in download box list by the IP
                                for (ControlBox b : d_boxList) {
                                    StringBuilder tempString = new StringBuilder();
                                    // No fresh box at this IP means the device did not answer; one
                                    // line with the ID and IP is added for each list-1 box.
                                    if (difIDSameIPBox.isEmpty()) {  //if I can't find this ip in this search box
                                        String final_str_no_box = MainApplication.getContext().getString(R.string.IDS_CHK_CONNECTION_N_ID);
                                        if(alertMsg.toString().isEmpty())
                                            tempString.append(final_str_no_box).append('\n');
                                        String final_str_no_box2 = MainApplication.getContext().getString(R.string.IDS_CHK_CONNECTION_AND_ID);
                                        tempString.append(final_str_no_box2).append("\nID:").append(b.getDeviceId()).append(", IP:").append(ip).append('\n');
                                        errorHappened = true;
                                        MainApplication.appendLogWithId(tempString.toString(), "10001010");
                                        alertMsg.append(tempString.toString());
                                    }
                                    else
                                    {
                                        for (ControlBox searchBox : difIDSameIPBox)
                                        {
                                            // Every fresh box at the IP whose ID differs adds a
                                            // line. If list 2 holds IDs 5 and 7 at one IP and the
                                            // ticked box is 5, one line for 7 is added.
                                            if (searchBox.getDeviceId() != b.getDeviceId())
                                            {
                                                //add this error to log page
                                                if(alertMsg.toString().isEmpty()) {
                                                    String str_no_box = MainApplication.getContext().getString(R.string.IDS_CHK_CONNECTION_N_ID);
                                                    tempString.append(str_no_box).append('\n');
                                                }
                                                String str_id_not_match = MainApplication.getContext().getString(R.string.IDS_CHK_CONNECTION_AND_ID);
                                                tempString.append(str_id_not_match).append("\nID:").append(b.getDeviceId()).append(", IP:").append(ip).append('\n');
                                                errorHappened = true;
                                                MainApplication.appendLogWithId(tempString.toString(), "10001011");
                                                alertMsg.append(tempString.toString());
                                            }
                                        }
                                    }
                                }


                                //when there is no error
                                if (!errorHappened)
                                {
                                    //need to know if these devices have accesskey function.
                                    int accessKeyType = 0;  // type 0 indicates no accesskey
                                    // The key type comes from the first fresh box at the IP; with
                                    // no fresh box it stays 0 and the IP counts as keyless.
                                    if(difIDSameIPBox.size()>0)
                                        accessKeyType = difIDSameIPBox.get(0).getEnAccKeyType();
                                    if (accessKeyType == 3 ||accessKeyType == 2)
                                        selectedViewerInfoListWithKey.put(ip, selectedViewerInfoList.get(ip));
                                    else
                                        selectedViewerInfoListNoKey.put(ip, selectedViewerInfoList.get(ip));
                                }

                            }//for ip

                            //if there is not any error prompt, then go for all device to download
                            if (alertMsg.toString().isEmpty())
                            {
                                // accessKey still holds the last key entered in this activity, or
                                // "" if none, and it is used for the keyless IPs too.
                                downloadTask = new DownloadTask(DownloadActivity.instance, mProgressDialog, onTaskCompleted, accessKey);
                                viewerNotCompleted.clear();
                                bTryAccessKey = true;
                                // Keyed IPs are parked in viewerNotCompleted; after the keyless
                                // download, onTaskCompleted finds them there and opens the key
                                // dialog.
                                viewerNotCompleted.putAll(selectedViewerInfoListWithKey);
                                if(!selectedViewerInfoListNoKey.isEmpty())
                                    downloadTask.execute(selectedViewerInfoListNoKey, viewerNotCompleted);

                                else{ //if all of them need accessKey, shows access key dialog.
                                    // When every IP needs a key there is nothing to download
                                    // without one, so the key dialog opens at once; the buffer is
                                    // empty here, so its text is only the fixed alert.
                                    mAccessKeyDialog =  createAccessKeyDialog(alertMsg.toString());
                                    mAccessKeyDialog.show(); //show accesskey dialog
                                    mAccessKeyDialog.setCanceledOnTouchOutside(false);
                                    mAccessKeyDialog.setCancelable(false);
                                }
                            } // if alertMsg is empty
                        }//! error happened
                        else{
                            // Each failed IP adds the connection header and one line chosen by its
                            // error code; a code other than -2 or -3 gets the no-box line. The ID
                            // is taken from the first list-1 box at that IP, or 0 if none is
                            // there.
                            for (CGIResult ret : result) {
                                ArrayList<ControlBox> b = book.getBoxByIp(ret.getIp(), 1);
                                /*
                                    error:
                                    -2 error, FW not support this device
                                    -3 error, device firmware not support this APP
                                    */
                                try {
                                    int did = 0;
                                    if (b.size() != 0)
                                        did = b.get(0).getDeviceId();
                                    int resultCode = ret.getErrCode();

                                    String final_str_no_box = MainApplication.getContext().getString(R.string.IDS_CHK_CONNECTION_N_ID);
                                    String final_str_fw_not_support_app = MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP);
                                    String final_str_app_not_support_fw = MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE);
                                    String final_str_no_box1 = MainApplication.getContext().getString(R.string.IDALERT_NO_BOX);

                                    alertMsg.append(final_str_no_box).append('\n');
                                    switch (resultCode) {
                                        case -2:
                                            alertMsg.append(final_str_app_not_support_fw).append("\nID:").append(did).append(", IP:").append(ret.getIp()).append('\n');
                                            break;
                                        case -3:
                                            alertMsg.append(final_str_fw_not_support_app).append("\nID:").append(did).append(", IP:").append(ret.getIp()).append('\n');
                                            break;

                                        case 1:
                                        default:
                                            // error handling : device not exist
                                            alertMsg.append(final_str_no_box1).append("\nID:").append(did).append(", IP:").append(ret.getIp()).append('\n');
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if(alertMsg.toString().isEmpty()) {

                                for (CGIResult ret : result) {
                                    ArrayList<ControlBox> b = book.getBoxByIp(ret.getIp(), 1);
                                    try {
                                        int did = 0;
                                        if (b.size() != 0)
                                            did = b.get(0).getDeviceId();
                                        int resultCode = ret.getErrCode();

                                        String final_str_fw_not_support_app = MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP);
                                        String final_str_app_not_support_fw = MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE);

                                        switch (resultCode) {
                                            case -2:
                                                alertMsg.append(final_str_app_not_support_fw).append("\nID:").append(did).append(", IP:").append(ret.getIp()).append('\n');
                                                break;
                                            case -3:
                                                alertMsg.append(final_str_fw_not_support_app).append("\nID:").append(did).append(", IP:").append(ret.getIp()).append('\n');
                                                break;

                                            default:
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // All collected error lines are shown in one locked dialog, then the
                        // buffer is replaced so the next check starts empty.
                        if (!alertMsg.toString().isEmpty()){
                            //show error message
                            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
                            View view = getLayoutInflater().inflate(R.layout.dialog_alert, null);
                            TextView msgText = (TextView) view.findViewById(R.id.alertMsg);

                            //用錯誤訊息存取顯示對話框內容
                            msgText.setText(alertMsg.toString());

                            builder.setView(view).setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog ad = builder.create();
                            ad.setCanceledOnTouchOutside(false);
                            ad.setCancelable(false);

                            ad.show();

                            alertMsg = new StringBuffer();

                        }
                    }//if(bBoxCheckBeforeDownLoad)
                    else {
                        mSpinner.dismiss();

                        discoveryBtn.setEnabled(true);
                        ipCheckBtn.setEnabled(true);

                        Log.e("VK:", "DISCOVERY_DONE");

                        //show box in list
                        refreshIpTable(true);

                        Log.e("VK:", "SHOW_TABLE");
                    }//else for bBoxCheckBeforeDownLoad
                }break;

            }//switch
        }
    }
}
