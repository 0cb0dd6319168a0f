/*
 * Shows the controllers stored in the IP mapping table as an expandable list, with one group per
 * record and its LAN devices as children, and keeps that table in step with the boxes on the
 * network. Opening or refreshing the screen queues each record's LAN and WAN IP into connectQ and
 * runs GetInfoTask, whose result arrives as a GET_INFO_DONE message on myMessageHandler. That
 * handler rebuilds the list and sorts reachable boxes into boxNoKey and boxWithKey. Keyless boxes
 * are downloaded first, and keyed ones wait in boxNotComplete until an access key is entered, with
 * onTaskCompleted deciding after each task whether to prompt again, show an error or fetch
 * extender status. Taps open LanDeviceDetailDialog, whose UPLOAD_TABLE messages start uploads and
 * a fresh scan, so mOpType, the box lists, accessKey and alertMsg are shared state whose order of
 * updates matters.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IpMapping.ACPMappingData;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.IpMapping.PanelMappingData;
import com.obterel.vk6000.Module.VKSettingButtonOnTouchListener;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DownloadIPTableTask;
import com.obterel.vk6000.Task.GetExtStatusTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Task.UploadIPTableTask;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class IpManagementActivity extends Activity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    public ArrayList<AbstractMap.SimpleEntry<Integer,String>> boxNoKey = new ArrayList<AbstractMap.SimpleEntry<Integer,String>>(); //no access key needed
    public ArrayList<AbstractMap.SimpleEntry<Integer,String>> boxWithKey = new ArrayList<AbstractMap.SimpleEntry<Integer,String>>(); //access key needed
    /**
     * Holds (device id, IP) pairs that still wait for an access key. It is seeded from boxWithKey
     * in GET_INFO_DONE, loses entries whose IP came back in a GetInfo result, and is handed to the
     * download and upload tasks as their second argument; onTaskCompleted checks whether it is
     * empty to decide between prompting again and finishing.
     */
    public ArrayList<AbstractMap.SimpleEntry<Integer,String>> boxNotComplete  = new ArrayList<AbstractMap.SimpleEntry<Integer,String>>();
    /**
     * IPs that GetInfoTask and GetExtStatusTask work through; it is cleared and refilled before
     * every scan, and the UPDATE_IP branch of GET_INFO_DONE walks it again to spot IPs that got no
     * result.
     */
    Queue<String> connectQ = new LinkedList<String>();
    private ExpandableListView ipListView;

    private ImageButton backBtn;
    private ImageButton refreshBtn;
    private AlertDialog mAccessKeyDialog;
    private ProgressDialog mSpinner;
    private String accessKey = "";
    /**
     * Selects the branch of onTaskCompleted: true while keyed boxes are being worked through after
     * a scan, false for a direct LAN upload, where a completed task updates the list instead of
     * prompting for a key.
     */
    boolean bTryAccessKey = false;
    OnTaskCompleted onTaskCompleted;
    /**
     * Collects alert text across several GetInfo results so they can be shown in one dialog; it is
     * replaced by a new empty buffer once its text has been shown or copied into the access key
     * dialog.
     */
    StringBuffer alertMsg = new StringBuffer();
    NetworkReceiver mReceiver = null;
    /**
     * Detail dialog for the tapped record or LAN device; onGroupClick and onChildClick replace it
     * each time, and task callbacks dismiss whichever instance is current.
     */
    LanDeviceDetailDialog dialog = null;

    /**
     * Record being edited: set by an UPLOAD_TABLE message and passed to UploadIPTableTask;
     * getGroupView also checks it to pick the box lookup type while an IP update is running.
     */
    public IpMappingRecord uploadRecord = null;
    public MappingData uploadMappingData = null;
    /**
     * Controller id of the last tapped group or child, used by UPLOAD_TABLE to find the record a
     * LAN device edit belongs to.
     */
    int selectId = 0;

    /**
     * Kind of operation under way: DOWNLOAD for a full scan, UPDATE_IP when a controller record's
     * IPs were edited, UPDATE_LAN when a single LAN device entry was edited. It chooses the
     * branches in GET_INFO_DONE, the access key dialog and onTaskCompleted.
     */
    enum OP_TYPE
    {
        DOWNLOAD,
        UPDATE_IP,
        UPDATE_LAN
    }
    public OP_TYPE mOpType = OP_TYPE.DOWNLOAD;

    /**
     * Created with the activity so the tasks and the detail dialog can post their results back to
     * it on the main thread.
     */
    public final GetInfoMessageHandler myMessageHandler = new GetInfoMessageHandler(this);

    /**
     * Builds the screen once: it locks phones to portrait, wires the back and refresh buttons,
     * prepares the shared spinner and detail dialog, and defines the onTaskCompleted callback that
     * every download and upload task reports to. No scan starts here; onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a phone that is already in landscape is switched to portrait; tablets keep whatever
        // orientation the user has.
        if(!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        // The system bar background flag has to be set for setStatusBarColor to take effect, which
        // here paints the status bar black.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        setContentView(R.layout.activity_ip_management);

        ipListView  = (ExpandableListView) findViewById(R.id.ipListView);
        backBtn = (ImageButton) findViewById(R.id.manageIpbackBtn);
        // Back reuses the normal back handling so the activity closes as it would from the system
        // back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IpManagementActivity.this.onBackPressed();
            }
        });
        VKSettingButtonOnTouchListener listener = new VKSettingButtonOnTouchListener();
        listener.setResources(getResources());
        backBtn.setOnTouchListener(listener);


        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        // In demo mode there are no real boxes to query, so refresh does nothing; otherwise it
        // reruns the full scan in DOWNLOAD mode.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainApplication.isDemo()) {
                    sendGetInfoUsingMappingRecords(null);
                }
            }
        });
        refreshBtn.setOnTouchListener(listener);

        // One non-cancelable spinner is shared by GetInfoTask, GetExtStatusTask and the download
        // and upload tasks, which get it through their constructors.
        mSpinner = new ProgressDialog(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

        ipListView.setOnGroupClickListener(this);
        ipListView.setOnChildClickListener(this);
        // The dialog gets the message handler so its edits come back as UPLOAD_TABLE messages.
        dialog = new LanDeviceDetailDialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, myMessageHandler);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Called when a download or upload task ends. errmsg is read with isEmpty, so tasks are
        // expected to pass an empty string, not null, on success.
        onTaskCompleted = new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String errmsg) {
                if (bTryAccessKey) {
                    // An empty boxNotComplete means no keyed box is still waiting, so this round
                    // ends; a non-empty one means the task left boxes that still need a key, and
                    // the user is asked again.
                    if (boxNotComplete.isEmpty()) {
                        boxWithKey.clear();
                        boxNoKey.clear();
                        // On failure the error is shown and the pending alert text is dropped; on
                        // success the extender status of the queued IPs is fetched, and its
                        // GET_EXT_STATUS_DONE message refreshes the list.
                        if (!errmsg.isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IpManagementActivity.this);
                            LayoutInflater inflater = (LayoutInflater) IpManagementActivity.this.getLayoutInflater();
                            final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                            TextView msg = (TextView) dialogView.findViewById(R.id.alertMsg);
                            msg.setText(errmsg);
                            builder.setView(dialogView)
                                    .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog pollingFailed = builder.create();
                            pollingFailed.setCanceledOnTouchOutside(false);
                            pollingFailed.setCancelable(false);
                            pollingFailed.show();
                            alertMsg = new StringBuffer();
                        } else {
                            GetExtStatusTask task = new GetExtStatusTask(connectQ, mSpinner);
                            task.execute(myMessageHandler, null, null);
                        }
                    } else {
                        //access key required
                        mAccessKeyDialog = createAccessKeyDialog(errmsg);
                        mAccessKeyDialog.setCanceledOnTouchOutside(false);
                        mAccessKeyDialog.setCancelable(false);
                        mAccessKeyDialog.show();
                    }
                } else
                {
                    // Outside the key round only LAN uploads reach this point: a failure is
                    // reported, while success applies the edited device to the local table and
                    // closes the detail dialog.
                    if (!errmsg.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IpManagementActivity.this);
                        LayoutInflater inflater = (LayoutInflater) IpManagementActivity.this.getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                        TextView msg = (TextView) dialogView.findViewById(R.id.alertMsg);
                        msg.setText(errmsg);
                        builder.setView(dialogView)
                                .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog pollingFailed = builder.create();
                        pollingFailed.setCanceledOnTouchOutside(false);
                        pollingFailed.setCancelable(false);
                        pollingFailed.show();
                        alertMsg = new StringBuffer();
                    } else {
                        // For UPDATE_LAN the uploaded device entry replaces the local one and the
                        // list is redrawn; other operation types only close the dialog.
                        if (mOpType == OP_TYPE.UPDATE_LAN) {
                            updateLanDevice();
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        };
    }

    /**
     * Adds a quit-demo button to the top end corner of the given layout. Its size is taken from
     * the bounds of the demo_quit drawable, and tapping it leaves demo mode, opens StartActivity
     * and finishes this screen.
     */
    public void attachQuitDemoButton(RelativeLayout layout)
    {

        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight without
        // loading pixels, which is all that is needed to size the button.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.demo_quit, options);
        ImageButton quitDemoBtn = new ImageButton(MainApplication.getContext());

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(options.outWidth, options.outHeight);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        // The end margin equals the button width, so the button sits one button width in from the
        // end edge.
        relativeParams.setMarginEnd(options.outWidth);
        quitDemoBtn.setBackground(getResources().getDrawable(R.drawable.demo_quit));
        quitDemoBtn.setLayoutParams(relativeParams);

        quitDemoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainApplication.setDemo(false);
                Intent intent = new Intent();
                intent.setClass(IpManagementActivity.this, StartActivity.class);
                startActivity(intent);
                IpManagementActivity.this.finish();
            }
        });
        VKSettingButtonOnTouchListener quitDemoOnTouch = new VKSettingButtonOnTouchListener();
        quitDemoOnTouch.setResources(getResources());

        quitDemoBtn.setOnTouchListener(quitDemoOnTouch);
        layout.addView(quitDemoBtn);

    }


    /**
     * Every return to the screen starts a fresh scan outside demo mode, and a connectivity
     * receiver is registered for the time the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(MainApplication.isDemo()){
            RelativeLayout relativeLayout = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.ipManageLayout);
            attachQuitDemoButton(relativeLayout);
            // In demo mode the root layout with the added quit button is set again as the content
            // view instead of scanning.
            setContentView(relativeLayout);
        }else {
            mReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(mReceiver, filter);
            sendGetInfoUsingMappingRecords(null);
        }
    }

    /**
     * Outside demo mode the receiver registered in onResume is removed and the mapping table is
     * written to file, so edits made on this screen persist.
     */
    @Override
    protected void onPause() {
        if(!MainApplication.isDemo()) {
            try {
                if (mReceiver != null)
                    this.unregisterReceiver(mReceiver);
                // The IOException caught below can only come from this save, since unregistering
                // the receiver does not declare it.
                IpMappingTable ipMappingTable = IpMappingTable.getInstance();
                ipMappingTable.saveMappingTableToFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Showing dialogs are dismissed before the activity goes away so their windows are not left
     * attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mSpinner != null && mSpinner.isShowing())
            mSpinner.dismiss();
        if(mAccessKeyDialog != null && mAccessKeyDialog.isShowing())
            mAccessKeyDialog.dismiss();
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Builds the access key prompt, with msg above the standard access alert text. OK stores the
     * entered key in accessKey and retries the boxes in boxNotComplete with a download or an
     * upload task, depending on mOpType; Cancel drops every pending box list.
     */
    private AlertDialog createAccessKeyDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_access_key, null);
        final TextView exceedLenMsg = (TextView) dialogView.findViewById(R.id.accessKeyOutOfRangeHint);
        // Upper bound on key length, from an integer resource; it feeds both the length filter and
        // the over-length hint.
        final int maxLength = getResources().getInteger(R.integer.access_key_length);
        StringBuffer sb = new StringBuffer();
        sb.append(msg.toString()).append("\n").append(getString(R.string.IDALERT_ACCESS_ALERT_MESSAGE));
        ((TextView) dialogView.findViewById(R.id.accessKeyMsg)).setText(sb.toString());

        EditText accessKeyField = (EditText) dialogView.findViewById(R.id.accessKeyField);
        // These filters are replaced by the pair set below, which keeps the length limit and adds
        // the character check.
        accessKeyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        accessKeyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged sees the text before the edit, so the hint appears on the
                // first edit attempted once the field already holds maxLength characters; for
                // example, with a limit of 8 and 8 characters entered, the next keystroke shows
                // it. Nothing here hides it again.
                if (s.length() >= maxLength) {
                    exceedLenMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The length filter runs first, then the character filter.
        accessKeyField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions arrive as an empty source, which must pass or backspace would stop
                // working.
                if(source.equals("")){ // for backspace
                    return source;
                }
                // The whole inserted chunk must be letters, digits, @, #, _, dot or space; a paste
                // such as "ab!" fails as a unit and nothing is inserted.
                if(source.toString().matches("[a-zA-Z0-9@#_. ]+")){
                    return source;
                }
                return  "";
            }
        } });

        builder.setView(dialogView)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView accessKeyField = (TextView) dialogView.findViewById(R.id.accessKeyField);
                        // The key is kept in a field, so later scans and LAN uploads reuse it
                        // without prompting.
                        accessKey = accessKeyField.getText().toString();
                        // boxNotComplete is also handed to the task as its second list, so the
                        // boxes to try are copied out first and the shared list starts empty for
                        // this attempt; onTaskCompleted then reads that list to decide whether to
                        // prompt again.
                        final ArrayList<AbstractMap.SimpleEntry<Integer,String>> boxNoKeyTmp = new ArrayList<AbstractMap.SimpleEntry<Integer,String>>();
                        boxNoKeyTmp.addAll(boxNotComplete);
                        boxNotComplete.clear();
                        if(mOpType == OP_TYPE.DOWNLOAD) {
                            DownloadIPTableTask task = new DownloadIPTableTask(IpManagementActivity.this, mSpinner, onTaskCompleted, accessKey);
                            task.execute(boxNoKeyTmp, boxNotComplete);
                        }else
                        {
                            UploadIPTableTask uploadIPTableTask = new UploadIPTableTask(IpManagementActivity.this, mSpinner, onTaskCompleted, accessKey, uploadRecord, uploadMappingData);
                            uploadIPTableTask.execute(boxNoKeyTmp, boxNotComplete);
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling abandons the key round: none of the waiting boxes are retried
                        // until the next scan fills the lists again.
                        boxWithKey.clear();
                        boxNoKey.clear();
                        boxNotComplete.clear();
                        dialog.dismiss();
                    }
                });
        // The pending alert text has already been copied into the prompt, so it is cleared to
        // avoid showing it twice.
        alertMsg = new StringBuffer();
        return builder.create();
    }

    /**
     * Starts a GetInfo scan. With null every record's non-empty LAN and WAN IPs are queued and the
     * mode becomes DOWNLOAD; with a record only that record's two IPs are queued and the mode
     * becomes UPDATE_IP. The answer comes back later as GET_INFO_DONE.
     */
    public void sendGetInfoUsingMappingRecords(IpMappingRecord uploadRecord){
        // connectQ is shared with earlier tasks, so leftover IPs are dropped before queueing new
        // ones.
        connectQ.clear();
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        if (uploadRecord == null) {
            mOpType = OP_TYPE.DOWNLOAD;
            ArrayList<IpMappingRecord> mappingRecords = ipMappingTable.getIpMappingRecords();
            for (IpMappingRecord record : mappingRecords) {
                if (!record.getLanIp().isEmpty())
                    connectQ.add(record.getLanIp());
                if (!record.getWanIp().isEmpty())
                    connectQ.add(record.getWanIp());
            }
        } else //upload
        {
            // Here both IPs are queued even when one is empty, unlike the full scan, which skips
            // empty ones.
            mOpType = OP_TYPE.UPDATE_IP;
            connectQ.add(uploadRecord.getLanIp());
            connectQ.add(uploadRecord.getWanIp());
        }

        // The spinner is shown before the task starts and is dismissed in GET_INFO_DONE.
        mSpinner.setCanceledOnTouchOutside(false);
        mSpinner.setCancelable(false);
        mSpinner.show();
        GetInfoTask getInfoTask = new GetInfoTask(connectQ, 2, GetInfoTask.Type.IP_MANAGE, mSpinner);
        getInfoTask.execute(myMessageHandler, null, null);
    }

    /**
     * Refreshes MAC addresses and display names of the mapping records from the box book. Every
     * record's MAC is first cleared, so a record whose controller is not found in the box list
     * ends with an empty MAC.
     */
    public void updateMACFromBoxBook()
    {
        ControlBoxBook boxBook = ControlBoxBook.getInstance();
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        ArrayList<ControlBox> boxList = boxBook.getBoxList(2);
        ArrayList<IpMappingRecord> mappingRecords = ipMappingTable.getIpMappingRecords();
        for(IpMappingRecord record: mappingRecords)
        {
            record.setMac("");
        }
        // A record gets the box's MAC only when the IP matches and the record's controller id
        // equals the box's device id, so two controllers behind one IP do not overwrite each
        // other.
        for(ControlBox box : boxList)
        {
            ArrayList<IpMappingRecord> records = ipMappingTable.getMappingRecordByIp(box.getIp(), null);
            if(records.size() > 0)
            {
                for(IpMappingRecord record : records)
                {
                    if(record.getControllerId() == box.getDeviceId())
                    {
                        record.setMac(box.getMac());
                        // Device id is zero-padded to two digits: model name M with device id 5
                        // gives "M - ID05", and id 12 gives "M - ID12".
                        String controllerName = box.getModelName() + " - " + "ID" + String.format("%02d", box.getDeviceId());
                        record.setControllerName(controllerName);
                    }
                }
            }
        }
    }

    /**
     * Applies a just-uploaded LAN device entry to the local table, saves the table and pushes a
     * rebuilt group list into the existing adapter. It also runs after extender status arrives,
     * when uploadMappingData may be null; then only the save and the redraw happen.
     */
    public void updateLanDevice()
    {
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        if(uploadMappingData != null) {
            ArrayList<IpMappingRecord> mappingRecords = ipMappingTable.getIpMappingRecords();

            for (IpMappingRecord record : mappingRecords) {
                List<MappingData> datas = record.getMappingDatas();
                for (MappingData data : datas) {
                    if (data instanceof PanelMappingData) {
                        // The existing entry's type decides the match: panel entries match on
                        // controller id, all other entries on serial number.
                        if (uploadMappingData.getControllerID() == data.getControllerID()) {
                            // The replacement is removed and re-added, so it moves to the end of
                            // the record's device list; the break right after leaves the for-each
                            // before its iterator is used again on the changed list, which would
                            // otherwise throw ConcurrentModificationException.
                            record.getMappingDatas().remove(data);
                            record.getMappingDatas().add(uploadMappingData);
                            break;
                        }
                    } else {
                        if (uploadMappingData.getSerialNumber() == data.getSerialNumber()) {
                            record.getMappingDatas().remove(data);
                            record.getMappingDatas().add(uploadMappingData);
                            break;
                        }
                    }
                }
            }
        }
        // Cleared so a later status refresh does not apply the same entry again.
        uploadMappingData = null;
        try {
            ipMappingTable.saveMappingTableToFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Groups are rebuilt as single-entry maps under the "group" key, the shape the adapter
        // reads.
        List<Map<String, IpMappingRecord>> groupItems = new ArrayList<Map<String, IpMappingRecord>>();
        ArrayList<IpMappingRecord> mappingRecords = ipMappingTable.getIpMappingRecords();
        for(IpMappingRecord record : mappingRecords)
        {
            Map<String, IpMappingRecord> curGroupMap = new HashMap<String, IpMappingRecord>();
            curGroupMap.put("group", record);
            groupItems.add(curGroupMap);
        }

        // The adapter exists only after prepareIpTable has run at least once; before that the
        // table is saved but nothing is redrawn.
        ExpandableMappingTableAdapter mAdapter = (ExpandableMappingTableAdapter) ipListView.getExpandableListAdapter();
        if(mAdapter!=null) {
            mAdapter.setGroups(groupItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the list from scratch after a scan: every record's device list is emptied, a new
     * adapter is made with the scan results, and all groups are expanded. The results are kept
     * only to mark groups with a warning icon.
     */
    public void prepareIpTable(ArrayList<CGIResult> getInfoResult)
    {
        ArrayList<IpMappingRecord> curRecords;
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        List<Map<String,IpMappingRecord>> groupItems = new ArrayList<>();
        curRecords = ipMappingTable.getIpMappingRecords();
        // Clearing the device lists here means children show only what is added after this scan.
        for (IpMappingRecord record : curRecords) {
            record.getMappingDatas().clear();
            Map<String, IpMappingRecord> curGroupMap = new HashMap<>();
            curGroupMap.put("group", record);
            groupItems.add(curGroupMap);
        }
        ExpandableMappingTableAdapter mAdapter = new ExpandableMappingTableAdapter(this, groupItems, getInfoResult);
        ipListView.setAdapter(mAdapter);
        // Groups start expanded, because tapping a group row opens the detail dialog instead of
        // toggling it.
        for ( int i = 0; i < mAdapter.getGroupCount(); i++) {
            ipListView.expandGroup(i);
        }
    }

    /**
     * Opens the detail dialog for the tapped controller record and remembers its controller id in
     * selectId. Returning true consumes the click, so the row tap never expands or collapses the
     * group; only the arrow icon does.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long groupId) {
        Log.e("VK:","Alex Log onGroupClick");

        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        ArrayList<IpMappingRecord> mappingRecords = new ArrayList<IpMappingRecord>();
        mappingRecords = ipMappingTable.getIpMappingRecords();
        // The group position indexes the table's records directly, which holds because the
        // adapter's groups are built from the same list in the same order.
        IpMappingRecord record = mappingRecords.get(groupPosition);
        selectId = record.getControllerId();
        // A new dialog is made for every tap so it starts with only this record's data.
        dialog = new LanDeviceDetailDialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, myMessageHandler);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMappingRecordData(record);
        dialog.show();

        return true;
    }

    /**
     * Adapter over the mapping table: each group is a map holding one record under "group", each
     * child is one of that record's MappingData entries. Views are inflated fresh on every call
     * and convertView is not reused.
     */
    class ExpandableMappingTableAdapter extends BaseExpandableListAdapter {
        List<Map<String, IpMappingRecord>> groups;
        private Context context;
        /**
         * GetInfo results from the scan that built this adapter; any result whose IP matches a
         * record's LAN or WAN IP turns that group's icon into a warning.
         */
        ArrayList<CGIResult> groupResults;

        public ExpandableMappingTableAdapter(Context context, List<Map<String, IpMappingRecord>>groups, ArrayList<CGIResult> getInfoResult) {
            this.groups = groups;
            this.context = context;
            this.groupResults = getInfoResult;
        }

        /**
         * Swaps in a new group list; the caller must call notifyDataSetChanged afterwards for the
         * list to redraw.
         */
        public void setGroups(List<Map<String, IpMappingRecord>> groups) {this.groups=groups;}

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get("group").getMappingDatas().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Shows one LAN device with its decoded name and IP. ACP entries show the extender status
         * image, switched to the linked icon when the table reports that extender online; other
         * entries show the text status instead.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            RelativeLayout childRelativeLayout;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.lan_child, null);
            IpMappingRecord record = groups.get(groupPosition).get("group");

            // If the device list shrank after the count was taken, an empty row is returned
            // instead of indexing past the end.
            if(record.getMappingDatas().size() <= childPosition)
                return childRelativeLayout;

            MappingData data = record.getMappingDatas().get(childPosition);
            StringTransformer tran = new StringTransformer();
            // Device names are stored in hex form and are converted to text for display.
            String name = tran.hexToStringUnicode(data.getDeviceName());
            String ip = data.getIp();

            ((TextView) childRelativeLayout.findViewById(R.id.lanDeviceName)).setText(name);
            ((TextView)childRelativeLayout.findViewById(R.id.lanDeviceIP)).setText(ip);

            TextView name1 = (TextView) childRelativeLayout.findViewById(R.id.deviceStatus);
            ImageView name2 = (ImageView) childRelativeLayout.findViewById(R.id.expanderStatus);
            IpMappingTable ipMappingTable = IpMappingTable.getInstance();
            if(data instanceof ACPMappingData) {
                ACPMappingData acpmappingData = (ACPMappingData)data;
                // The online check is keyed by the controller id of the group's record plus the
                // extender's serial number.
                if (ipMappingTable.isExpanderOnline(record.getControllerId(), acpmappingData.getSerialNumber())) {
                    name2.setImageResource(R.drawable.icon_linked);
                }
                name2.setVisibility(View.VISIBLE);
                name1.setVisibility(View.INVISIBLE);
            }
            else
            {
                name2.setVisibility(View.INVISIBLE);
                name1.setVisibility(View.VISIBLE);
            }

            return childRelativeLayout;
        }

        /**
         * Child count follows the record's live device list, so changes to that list show after
         * notifyDataSetChanged.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).get("group").getMappingDatas().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Shows a controller record with its reachable IP and type, a web button and an expand
         * icon. The record is matched to the first box in the box book with its controller id; its
         * IP must equal the record's LAN or WAN IP, or the record is shown offline with the web
         * button disabled and the type label hidden.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean groupExpanded, View convertView, ViewGroup parent) {
            final IpMappingRecord record = groups.get(groupPosition).get("group");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout recordLayout = (RelativeLayout) inflater.inflate(R.layout.controller_record, null);
            ((TextView)recordLayout.findViewById(R.id.controllerName)).setText(record.getControllerName());

            TextView controllerIp = ((TextView) recordLayout.findViewById(R.id.controllerIp));
            TextView controllerIpType = ((TextView) recordLayout.findViewById(R.id.controllerIpType));
            ImageView webButton = ((ImageView) recordLayout.findViewById(R.id.webButton));
            VKSettingButtonOnTouchListener listener = new VKSettingButtonOnTouchListener();
            listener.setResources(IpManagementActivity.this.getResources());
            webButton.setOnTouchListener(listener);

            // The box book is searched with lookup type 3 instead of 2 only for the record
            // currently being IP-updated, and only while mOpType is UPDATE_IP.
            int failBoxType = 2;
            if(IpManagementActivity.this.uploadRecord != null && IpManagementActivity.this.uploadRecord.getControllerId() == record.getControllerId() && mOpType == OP_TYPE.UPDATE_IP)
                failBoxType = 3;

            ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();
            ArrayList<ControlBox> boxes = controlBoxBook.getBoxByDid(record.getControllerId(), failBoxType);
            String controllerIPStatus;
            // LAN is checked before WAN, so when both IPs equal the box IP the row is labelled as
            // LAN.
            if(!boxes.isEmpty()) {
                if(record.getLanIp().equals(boxes.get(0).getIp())) {
                    controllerIPStatus = boxes.get(0).getIp();
                    controllerIpType.setText(getString(R.string.IDS_LAN_IP));
                    webButton.setEnabled(true);
                    // The web button opens the box's own IP over HTTPS in an in-app web dialog.
                    final String ipAndPort ="https://" + controllerIPStatus;
                    webButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VKWebDialog webUI = new VKWebDialog(IpManagementActivity.this, ipAndPort);
                            webUI.show();
                        }
                    });

                }else if(record.getWanIp().equals(boxes.get(0).getIp()))
                {
                    controllerIPStatus = boxes.get(0).getIp();
                    controllerIpType.setText(getString(R.string.IDS_WAN_IP));
                    webButton.setEnabled(true);
                    final String ipAndPort ="https://" + controllerIPStatus;
                    webButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VKWebDialog webUI = new VKWebDialog(IpManagementActivity.this, ipAndPort);
                            webUI.show();
                        }
                    });
                }
                else {
                    controllerIPStatus = MainApplication.getContext().getResources().getString(R.string.IDS_OFFLINE);
                    controllerIpType.setVisibility(View.INVISIBLE);
                    webButton.setEnabled(false);
                }

            }
            else
            {
                controllerIPStatus = MainApplication.getContext().getResources().getString(R.string.IDS_OFFLINE);
                controllerIpType.setVisibility(View.INVISIBLE);
                webButton.setEnabled(false);
            }
            controllerIp.setText(controllerIPStatus);

            // The icon shows the collapse state, but a scan error or an offline status replaces it
            // with the warning image set further down.
            final ImageView icon = (ImageView) recordLayout.findViewById(R.id.iconView);

            if (groupExpanded)
                icon.setBackgroundResource(R.drawable.btn_collapse_selected);
            else
                icon.setBackgroundResource(R.drawable.btn_collapse_normal);
            icon.setClickable(true);

            // The group position travels in the tag so the click listener can find which group to
            // toggle.
            icon.setTag(Integer.valueOf(groupPosition));

            final ExpandableListView parentListView = (ExpandableListView) parent;

            // groupExpanded is the state when this view was built; since every toggle redraws the
            // group, the captured value matches what the user sees.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickedPosition = ((Integer) icon.getTag()).intValue();
                    if(groupExpanded)
                        parentListView.collapseGroup(clickedPosition);
                    else
                        parentListView.expandGroup(clickedPosition);
                }
            };
            icon.setOnClickListener(clickListener);

            // A warning is shown when any scan result carries this record's LAN or WAN IP,
            // regardless of the result's error code.
            for(CGIResult result : groupResults)
            {
                if(result.getIp().equals(record.getLanIp()) || result.getIp().equals(record.getWanIp())){
                    icon.setBackgroundResource(R.drawable.warning);
                }
            }

            // Offline is detected by comparing the shown text with the offline string, so it
            // depends on that string not also being a box IP.
            if(controllerIPStatus.equals(MainApplication.getContext().getResources().getString(R.string.IDS_OFFLINE))){
                icon.setBackgroundResource(R.drawable.warning);
            }
            return recordLayout;
        }

        /**
         * Ids are positions, which change when records are added or removed, so they are declared
         * unstable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Opens the detail dialog for the tapped LAN device, passing both the record and the device's
     * position in its list. Returning false leaves default child click handling in place.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        Log.e("VK:","Alex Log onChildClick");
        IpMappingTable ipMappingTable = IpMappingTable.getInstance();
        ArrayList<IpMappingRecord> mappingRecords = new ArrayList<IpMappingRecord>();
        mappingRecords = ipMappingTable.getIpMappingRecords();
        IpMappingRecord record = mappingRecords.get(groupPosition);
        selectId = record.getControllerId();
        // The child position indexes the record's live device list, matching the adapter's
        // getChild.
        final MappingData data = record.getMappingDatas().get(childPosition);
        dialog = new LanDeviceDetailDialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, myMessageHandler);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMappingRecordData(record);
        dialog.setDeviceMappingData(data, childPosition);
        dialog.show();
        return false;
    }




    /**
     * Inflates the screen's menu resource into the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ip_management, menu);
        return true;
    }

    /**
     * The settings item is reported as handled without doing anything; other items fall through to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

            //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives results on the main thread: GET_INFO_DONE from GetInfoTask, GET_EXT_STATUS_DONE
     * from GetExtStatusTask and UPLOAD_TABLE from the detail dialog. As an inner class it reads
     * and changes the activity's fields directly.
     */
    public class GetInfoMessageHandler extends Handler {
        private final WeakReference<IpManagementActivity> mActivity;

        public GetInfoMessageHandler(IpManagementActivity activity) {
            mActivity = new WeakReference<IpManagementActivity>(activity);
        }

        /**
         * Status results are not read here; the list is simply redrawn from the table, which also
         * applies any pending LAN device entry, and the detail dialog is closed.
         */
        private void onGetExtStatusDone(Object obj) {
            updateLanDevice();
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }
        /**
         * The three message codes each start a different stage of the scan, key and upload flow;
         * any other code is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IpMappingTable ipMappingTable = IpMappingTable.getInstance();
            switch (msg.what) {
                case MessageCodeDefine.GET_INFO_DONE: // get info done
                {
                    // The box lists are rebuilt from this scan, so results of the previous one are
                    // dropped first.
                    boxWithKey.clear();
                    boxNoKey.clear();
                    if (mSpinner != null && mSpinner.isShowing())
                        mSpinner.dismiss();
                    Log.e("VK:", "GETINFO_DONE");
                    // msg.obj is expected to be the ArrayList of CGIResult that GetInfoTask posts.
                    ArrayList<CGIResult> getInfoResult = (ArrayList<CGIResult>) msg.obj;
                    // MACs and names are refreshed before the list is rebuilt, so the groups show
                    // the current names.
                    updateMACFromBoxBook();
                    prepareIpTable(getInfoResult);

                    Log.e("VK:", "SHOW_TABLE");
                    ControlBoxBook boxBook = ControlBoxBook.getInstance();
                    // In UPDATE_IP mode each result becomes an alert line for the edited
                    // controller; in every other mode the results only decide which boxes need a
                    // key. The box lists stay empty in UPDATE_IP mode, so the download and key
                    // block below only runs after a full scan.
                    if(mOpType == OP_TYPE.UPDATE_IP){
                        for (CGIResult result : getInfoResult) {
                            StringBuilder sb = new StringBuilder();
                            if (uploadRecord != null) {
                                // SimpleEntry compares key and value, so a pending entry with
                                // controller id 5 and this result's IP is removed even though it
                                // is a different object.
                                final AbstractMap.SimpleEntry<Integer,String> id_ip = new AbstractMap.SimpleEntry<Integer,String>(uploadRecord.getControllerId(), result.getIp());
                                if(boxNotComplete.contains(id_ip))
                                    boxNotComplete.remove(id_ip);
                                // Error code 1 and any unlisted code produce the no-box alert,
                                // with different log ids; -3 and -2 produce the two firmware and
                                // app update alerts with an empty log id.
                                switch (result.getErrCode()) {
                                    case 1:
                                        sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nID:").append(id_ip.getKey()).append(", IP:").append(result.getIp()).append('\n');
                                        MainApplication.appendLogWithId(sb.toString(), "10001012");
                                        break;
                                    case -3:
                                        sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP)).append("\nID:").append(id_ip.getKey()).append(", IP:").append(result.getIp()).append('\n');
                                        MainApplication.appendLogWithId(sb.toString(), "");
                                        break;
                                    case -2:
                                        sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE)).append("\nID:").append(id_ip.getKey()).append(", IP:").append(result.getIp()).append('\n');
                                        MainApplication.appendLogWithId(sb.toString(), "");
                                        break;
                                    default:
                                        sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nID:").append(id_ip.getKey()).append(", IP:").append(result.getIp()).append('\n');
                                        MainApplication.appendLogWithId(sb.toString(), "10001012d");
                                        break;
                                }
                            }
                            alertMsg.append(sb.toString());
                        }
                        // Finds queued IPs with no result at all; match is reset for each IP
                        // because the inner loop sets it again on every result.
                        boolean match = false;
                        for(String ip : connectQ){
                            for(CGIResult result : getInfoResult){
                                if(result.getIp().equals(ip)) {
                                    match = true;
                                    break;
                                }else
                                    match = false;
                            }
                            // A missing result is reported only when the box book has no type 3
                            // box for the edited controller id, or its first box has another
                            // device id.
                            if(!match)
                            {
                                ArrayList<ControlBox> boxes2 = ControlBoxBook.getInstance().getBoxByDid(uploadRecord.getControllerId(), 3);
                                if(boxes2.isEmpty() || uploadRecord.getControllerId() != (boxes2.get(0)).getDeviceId()) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(MainApplication.getContext().getResources().getString(R.string.IDS_CHK_CONNECTION_AND_ID)).append("\nID:").append(uploadRecord.getControllerId()).append(", IP:").append(ip).append('\n');
                                    MainApplication.appendLogWithId(sb.toString(), "10001013");
                                    alertMsg.append(sb.toString());
                                }
                            }
                            // This check runs once per queued IP, so with two IPs the alert may
                            // show after the first and again after the second if new lines were
                            // added in between; after each shown alert the buffer is emptied.
                            if(!alertMsg.toString().isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(IpManagementActivity.this);
                                LayoutInflater inflater = (LayoutInflater) IpManagementActivity.this.getLayoutInflater();
                                final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                                TextView msgView = (TextView) dialogView.findViewById(R.id.alertMsg);
                                msgView.setText(alertMsg.toString());
                                builder.setView(dialogView)
                                        .setNeutralButton(R.string.IDS_DONE, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                // A result can arrive after the activity has closed, and showing a
                                // dialog on a finishing activity would fail, so the alert is kept
                                // for later in that case.
                                if(!isDestroyed() && !isFinishing()) {
                                    AlertDialog pollingFailed = builder.create();
                                    pollingFailed.setCanceledOnTouchOutside(false);
                                    pollingFailed.setCancelable(false);
                                    pollingFailed.show();
                                    alertMsg = new StringBuffer();
                                }
                            } else{
                                // With nothing to report the IP edit is treated as finished and
                                // the detail dialog is closed.
                                if(dialog.isShowing()){
                                    dialog.dismiss();
                                }
                            }
                        }
                    }else
                    {
                        // Each record's scanned IPs are first removed from the pending keyed list,
                        // then its box is looked up and classified.
                        for (IpMappingRecord record : ipMappingTable.getIpMappingRecords()) {
                            for(CGIResult result: getInfoResult)
                            {
                                if(result.getIp().equals(record.getWanIp()) || result.getIp().equals(record.getLanIp()) )
                                {
                                    // The pair uses the record's controller id with the result IP,
                                    // the same shape the lists use.
                                    final AbstractMap.SimpleEntry<Integer, String> id_ip2 = new AbstractMap.SimpleEntry<Integer, String>(record.getControllerId(), result.getIp());
                                    if(boxNotComplete.contains(id_ip2))
                                        boxNotComplete.remove(id_ip2);
                                }
                            }
                            // The LAN IP is tried first and the WAN IP only when no box answers on
                            // LAN.
                            ArrayList<ControlBox> boxes = boxBook.getBoxByIp(record.getLanIp(), 2);
                            if (boxes.isEmpty())
                                boxes = boxBook.getBoxByIp(record.getWanIp(), 2);

                            if (!boxes.isEmpty()) {
                                //check if need login
                                final AbstractMap.SimpleEntry<Integer, String> id_ip = new AbstractMap.SimpleEntry<Integer, String>(boxes.get(0).getDeviceId(), boxes.get(0).getIp());
                                // Access key types 2 and 3 need a key; any other type is treated
                                // as open. For example, a box of type 3 goes to boxWithKey and one
                                // of type 1 to boxNoKey.
                                if(boxes.get(0).getEnAccKeyType() != 3 && boxes.get(0).getEnAccKeyType() != 2){
                                    boxNoKey.add(id_ip);
                                }else{
                                    boxWithKey.add(id_ip);
                                }
                            }
                        }
                    }
                    // From here on onTaskCompleted treats results as part of the key round, and
                    // the keyed boxes become the pending list.
                    if (!boxNoKey.isEmpty() || !boxWithKey.isEmpty())
                    {
                        boxNotComplete.clear();
                        bTryAccessKey = true;
                        boxNotComplete.addAll(boxWithKey);
                        // Open boxes are downloaded first with whatever key is stored; afterwards
                        // onTaskCompleted prompts for keyed boxes if any remain pending. With only
                        // keyed boxes the prompt appears at once, carrying any alert text
                        // collected so far.
                        if(!boxNoKey.isEmpty()) {
                            if (mOpType == OP_TYPE.DOWNLOAD) {
                                DownloadIPTableTask task = new DownloadIPTableTask(IpManagementActivity.this, mSpinner, onTaskCompleted, accessKey);
                                task.execute(boxNoKey, boxNotComplete);
                            }
                        }
                        else
                        { //access key must be input
                            mAccessKeyDialog = createAccessKeyDialog(alertMsg.toString());
                            mAccessKeyDialog.setCanceledOnTouchOutside(false);
                            mAccessKeyDialog.setCancelable(false);
                            mAccessKeyDialog.show();
                        }
                    }
                }
                break;
                // Extender status finished; the list is redrawn and the detail dialog closed.
                case MessageCodeDefine.GET_EXT_STATUS_DONE: // get ext status done
                    Log.d("VK:","GET_EXT_STATUS_DONE");
                    onGetExtStatusDone(msg.obj);
                    break;
                // Sent by the detail dialog after an edit. A record object means its IPs changed;
                // a MappingData object means one LAN device changed and belongs to the record of
                // selectId. The record's IPs are queued, a LAN change is uploaded straight away,
                // and a full scan follows.
                case MessageCodeDefine.UPLOAD_TABLE: // device update
                    if(msg.obj instanceof IpMappingRecord) {
                        mOpType = OP_TYPE.UPDATE_IP;
                        IpManagementActivity.this.uploadRecord = (IpMappingRecord) msg.obj;
                    }
                    boolean bLanChange = false;
                    if(msg.obj instanceof MappingData) {
                        mOpType = OP_TYPE.UPDATE_LAN;
                        IpManagementActivity.this.uploadMappingData = (MappingData) msg.obj;
                        // LAN edits carry no record, so the record is looked up from the
                        // controller id remembered at tap time.
                        IpManagementActivity.this.uploadRecord = ipMappingTable.getMappingRecord(IpManagementActivity.this.selectId);
                        bLanChange = true;
                    }
                    // Only non-empty IPs are queued.
                    connectQ.clear();
                    if(!IpManagementActivity.this.uploadRecord.getLanIp().isEmpty())
                        connectQ.add(IpManagementActivity.this.uploadRecord.getLanIp());
                    if(!IpManagementActivity.this.uploadRecord.getWanIp().isEmpty())
                        connectQ.add(IpManagementActivity.this.uploadRecord.getWanIp());
                    mSpinner.setCanceledOnTouchOutside(false);
                    mSpinner.setCancelable(false);
                    mSpinner.show();

                    // LAN edits are uploaded to the box straight away, a keyed box with the access
                    // key entered for this screen's download, along with the empty boxNotComplete.
                    if(bLanChange) { //upload to KVM box
                        // The upload's result should apply the edit, not start a key round, so the
                        // flag is cleared along with every box list.
                        bTryAccessKey = false;
                        boxNoKey.clear();
                        boxWithKey.clear();
                        boxNotComplete.clear();
                        // Only the first box with the record's controller id in lookup type 2 is
                        // used; with no box the spinner is closed and nothing is uploaded.
                        ArrayList<ControlBox> boxes = ControlBoxBook.getInstance().getBoxByDid(IpManagementActivity.this.uploadRecord.getControllerId(), 2);
                        if(!boxes.isEmpty())
                        {
                            //check if need login
                            final AbstractMap.SimpleEntry<Integer, String> id_ip = new AbstractMap.SimpleEntry<Integer, String>(boxes.get(0).getDeviceId(), boxes.get(0).getIp());
                            // As in the scan, types 2 and 3 need a key, and exactly one of the two
                            // lists ends up with the box, so the ternary below passes that one.
                            if((boxes.get(0).getEnAccKeyType() == 3 || boxes.get(0).getEnAccKeyType() == 2)) {
                                boxWithKey.add(id_ip);
                            }else{ // do it directly
                                boxNoKey.add(id_ip);
                            }
                            UploadIPTableTask uploadIPTableTask = new UploadIPTableTask(IpManagementActivity.this, mSpinner, onTaskCompleted, IpManagementActivity.this.accessKey, IpManagementActivity.this.uploadRecord, IpManagementActivity.this.uploadMappingData);
                            uploadIPTableTask.execute(boxWithKey.isEmpty() ? boxNoKey : boxWithKey, boxNotComplete);
                        }
                        else if(mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                    }
                    // Rebuilds connectQ from every record and sets mOpType to DOWNLOAD, replacing
                    // the IPs queued above and the UPDATE_IP or UPDATE_LAN mode set at the start
                    // of this case.
                    sendGetInfoUsingMappingRecords(null);
                    break;
            }
        }
    }
}
