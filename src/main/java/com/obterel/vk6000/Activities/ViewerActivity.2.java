package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.HTTP.DisconnectThread;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.KeepAliveTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.KeepAliveService;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.VKAlertBuilder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ViewerActivity extends Activity {
    public ViewerInfo viewerInfo = null;
    Queue<String> mConnectQ = new LinkedList<String>();
    Map<String, String> domainNameIpMap;
    public ProgressDialog mSpinner;
    ProgressDialog mProgressDialog;
    public CGIMessageHandler myMessageHandler;
    NetworkReceiver mReceiver = null;
    private GetInfoTask mGetInfoTask;
    private KeepAliveTask mKeepAliveTask;
    private KeepAliveTCPTask mKeepAliveTCPTask;
    static boolean mInitializeUIDone;
    private static ViewerActivity instance;
    public ArrayList<ViewerInfo> viewerInfos;
    public TCPClient tcpClient;
    public boolean m_bFromOnCreate;
    public static Rect m_curRect = new Rect(0, 0, 0, 0);
    public int m_flowType;
    public boolean bAutoRetry = false;
    public boolean bAutoRetrySetting = false;
    public String m_demoXmlPath;
    private DisconnectThread disconnectThread;
    private AlertDialog mAccessKeyDialog;
    private String accessKey;
    OnTaskCompleted onTaskCompleted;
    StringBuffer alertMsg;
    boolean bTryAccessKey;
    Map<String, ArrayList<String>> selectedViewerInfoListWithKey;
    Map<String, ArrayList<String>> selectedViewerInfoListNoKey;
    Map<String, ArrayList<String>> selectedViewerInfoList;
    Map<String, ArrayList<String>> viewerNotCompleted;

    public AlertDialog alertDialog;
    public int currentViewIdx;

    /**
     * Tears down the current session and then either starts a fresh info fetch (checksum mismatch)
     * or asks the user whether to go back or reconnect.
     */
    public void disconnectFlow(final String strAlertMsg) {

        // Background reconnecting is stopped first so it cannot bring the session back up while
        // the disconnect below runs.
        if (isBgReconnecting()) {
            stopBgReconnect();
        }
        Log.e("VK", "sendDisconnect11");
        sendDisconnect();
        // Dialogs cannot be shown on a finishing or destroyed activity, so all UI work is skipped
        // in that case; the disconnect above still runs.
        if ((ViewerActivity.this.isFinishing() == false) && (!ViewerActivity.this.isDestroyed())) {

            if (mSpinner != null && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
            if (MainApplication.getCurrentPage() != null) {
                MainApplication.getCurrentPage().stopAllStreaming();
            }
            // A checksum mismatch is detected by the alert text containing that resource string.
            // The viewer is then fetched again from its download IP instead of showing the
            // back/reconnect dialog.
            if (strAlertMsg.contains(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_NOT_MATCH))) {
                prepareViewerList();
                if (isNetworkAlive()) {
                    ArrayList<String> arrViewerPath = new ArrayList<>();
                    arrViewerPath.add(viewerInfo.getViewerName());
                    // The selection is reduced to this single viewer, keyed by its download IP, so
                    // only this viewer is fetched again.
                    selectedViewerInfoList.clear();
                    selectedViewerInfoList.put(viewerInfo.getDownloadIp(), arrViewerPath);
                    Queue<String> mGetXMLQ = new LinkedList<>();
                    mGetXMLQ.offer(viewerInfo.getDownloadIp());
                    mGetInfoTask = (GetInfoTask) new GetInfoTask(mGetXMLQ, 2, GetInfoTask.Type.AUTO_SEARCH, mSpinner,1).execute(myMessageHandler, null, null);
                } else {
                    showAlert(ViewerActivity.this.getResources().getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE), "", false);
                }
            } else {
                AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = ViewerActivity.this.getLayoutInflater();
                View alert_view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMessage = (TextView) alert_view.findViewById(R.id.alertMsg);
                alertMessage.setText(strAlertMsg.toString());
                TextView alertTitle = (TextView) alert_view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(alert_view)
                        .setPositiveButton(R.string.IDS_BACK_WELCOME, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Any dialog or message held by the current instance is closed
                                // before leaving, so nothing is left on screen over the next page.
                                if (ViewerActivity.getInstance().getCurrentDialog()!=null && ViewerActivity.getInstance().getCurrentDialog().isShowing()){
                                    ViewerActivity.getInstance().getCurrentDialog().dismiss();
                                }
                                if (ViewerActivity.getInstance().getCurrentMessage()!=null && ViewerActivity.getInstance().getCurrentMessage().isShowing()){
                                    ViewerActivity.getInstance().getCurrentMessage().dismiss();
                                }
                                onDisconnectBackPressed();
                            }
                        });
                builder.setView(alert_view)
                        .setNegativeButton(R.string.IDS_RECONNECT, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (isNetworkAlive()) {
                                    mSpinner.show();
                                    reconnectFlow();
                                } else {
                                    ViewerActivity.this.showAlert(ViewerActivity.this.getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.this.getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE), "", false);
                                }
                            }
                        });
                // Only one alert is kept in alertDialog; an alert still showing is dismissed
                // before it is replaced.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();
                // The user must pick Back or Reconnect; touching outside or pressing back cannot
                // close this dialog.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Rebuilds mConnectQ from the IP mapping table and then starts either discovery or a CONNECT
     * info fetch.
     */
    public void reconnectFlow() {
        Log.d("VK", "ReconnectFlow Start.");
        // A new receiver is registered on every call. sendDisconnect unregisters it and clears the
        // field.
        mReceiver = new NetworkReceiver();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bAutoRetry = true;
        if (viewerInfo == null || viewerInfo.getConnectionList() == null) {
            // Looper.prepare is called only when the calling thread has no looper. Looper.loop
            // below then blocks this thread while the dialog runs, and the code after it runs only
            // once the loop quits.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = ViewerActivity.this.getLayoutInflater();
            View alert_view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMessage = (TextView) alert_view.findViewById(R.id.alertMsg);
            alertMessage.setText(new StringBuffer().append(getResources().getString(R.string.xml_parser_error)).toString());
            builder.setView(alert_view)
                    .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(ViewerActivity.this, ViewerListActivity.class);
                            startActivity(intent);
                            ViewerActivity.this.finish();
                        }
                    });
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            Looper.loop();
        }

        // For each controller, its LAN address is queued before its WAN address. An address
        // already in the queue is logged and skipped, so each IP is tried once.
        if (viewerInfo != null && viewerInfo.getConnectionList() != null) {
            IpMappingTable it = IpMappingTable.getInstance();
            mConnectQ.clear();
            for (ControllerInfo c : viewerInfo.getConnectionList()) {
                IpMappingRecord ipMappingRecord = it.getMappingRecord(c.getDid());
                // A controller with no mapping record adds no address.
                if (ipMappingRecord == null) {
                    //Record not found
                } else {
                    if (!ipMappingRecord.getLanIp().isEmpty()) {
                        // The LAN entry may be a domain name. It is resolved here, and the
                        // name-to-IP pair is kept in domainNameIpMap.
                        String ipResult = EthernetSettings.convertDomainNameToIp(ipMappingRecord.getLanIp());
                        // An empty result means resolution failed. The whole reconnect is dropped,
                        // and after this alert the user is sent back to the viewer list.
                        if (ipResult.isEmpty()) {
                            if (Looper.myLooper() == null) {
                                Looper.prepare();
                            }
                            AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                            LayoutInflater inflater = ViewerActivity.this.getLayoutInflater();
                            View alert_view = inflater.inflate(R.layout.dialog_alert, null);
                            TextView alertMessage = (TextView) alert_view.findViewById(R.id.alertMsg);
                            alertMessage.setText(new StringBuffer().append(getResources().getString(R.string.IDALERT_GET_HOST_BY_NAME_ERROR)).toString());
                            builder.setView(alert_view)
                                    .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setClass(ViewerActivity.this, ViewerListActivity.class);
                                            startActivity(intent);
                                            ViewerActivity.this.finish();
                                        }
                                    });
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            alertDialog = builder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                            Looper.loop();
                            // Returns without starting discovery or GetInfoTask, so a failed
                            // lookup never leads to a partial connect.
                            return;
                        }

                        domainNameIpMap.put(ipMappingRecord.getLanIp(), ipResult);
                        if (!mConnectQ.contains(ipResult)) {
                            mConnectQ.add(ipResult);
                        } else {
                            MainApplication.appendLogWithId("lanIp duplicate", "00001008");
                        }
                    }

                    if (!ipMappingRecord.getWanIp().isEmpty()) {
                        if (!mConnectQ.contains(ipMappingRecord.getWanIp())) {
                            mConnectQ.add(ipMappingRecord.getWanIp());
                        } else {
                            MainApplication.appendLogWithId("wanIp duplicate", "00001008");
                        }
                    }
                }
            }
        }

        // Discovery is used only when auto retry is enabled in settings and is also active for
        // this attempt.
        if (bAutoRetrySetting && bAutoRetry) {
            sendDiscovery();
        } else {
            mGetInfoTask = (GetInfoTask) new GetInfoTask(mConnectQ, 2, GetInfoTask.Type.CONNECT, mSpinner).execute(myMessageHandler, null, null);
        }
    }

    /**
     * Stops every piece of the live session, then tells the queued hosts to disconnect on a
     * background thread.
     */
    public void sendDisconnect() {
        Log.e("VK", "send disconnect");
        // The field is cleared after unregistering so a second call does not unregister the same
        // receiver again, which Android rejects with an exception.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mKeepAliveTask != null) {
            mKeepAliveTask.cancelAllThread();
            mKeepAliveTask.cancel(true);
            mKeepAliveTask = null;
        }

        if (mKeepAliveTCPTask != null) {
            mKeepAliveTCPTask.stop();
            mKeepAliveTCPTask.cancel(true);
            mKeepAliveTCPTask = null;
        }

        stopAllBtnVideo();
        stopVEPreviewTask();
        stopAllStreaming();
        if (tcpClient != null) {
            tcpClient.closeConnection();
            tcpClient = null;
        }

        // The filter accepts every request, so all pending Volley requests in the shared queue are
        // cancelled, not only this screen's.
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        // The thread uses the same mConnectQ object. A later reconnectFlow clears and refills that
        // queue.
        disconnectThread = new DisconnectThread(mConnectQ);
        Thread tDisconnect = new Thread(disconnectThread);
        tDisconnect.start();
    }

    /**
     * Builds the dialog that asks for an access key for the viewers still listed in
     * viewerNotCompleted. The text passed in is shown above the prompt.
     */
    private AlertDialog createAccessKeyDialog(String invalidLdIndex) {
        final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_access_key, null);

        final int tmpLength;
        final TextView tmpMsg;
        tmpLength = getResources().getInteger(R.integer.access_key_length);
        tmpMsg = (TextView) v.findViewById(R.id.accessKeyOutOfRangeHint);
        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append(invalidLdIndex.toString()).append("\n");
        msgBuffer.append(getString(R.string.IDALERT_ACCESS_ALERT_MESSAGE));
        TextView message = (TextView) v.findViewById(R.id.accessKeyMsg);
        message.setText(msgBuffer.toString());
        EditText accessKeyfield = (EditText) v.findViewById(R.id.accessKeyField);
        accessKeyfield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tmpLength)});

        accessKeyfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The hint becomes visible when an edit starts with the field already at the
                // maximum key length. It is never hidden again here.
                if (s.length() >= tmpLength) {
                    tmpMsg.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // setFilters replaces the earlier filter array, so the length limit is set again here
        // together with the character filter.
        accessKeyfield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(tmpLength), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions arrive as an empty source and must be allowed, or backspace would stop
                // working.
                if (source.equals("")) { // for backspace
                    return source;
                }
                // The whole inserted chunk must match. A paste with one character outside letters,
                // digits, '@', '#', '_', '.' or space is dropped entirely, not trimmed.
                if (source.toString().matches("[a-zA-Z0-9@#_. ]+")) {
                    return source;
                }
                return "";
            }
        }});
        builder.setView(v)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mProgressDialog.show();
                        TextView textView = (TextView) v.findViewById(R.id.accessKeyField);
                        accessKey = textView.getText().toString();
                        DownloadTask downloadTask = new DownloadTask(ViewerActivity.this, mProgressDialog, onTaskCompleted, accessKey);
                        // The pending viewers are copied out, and the shared map is then cleared.
                        // The task can then refill viewerNotCompleted with whatever still fails,
                        // which onTaskCompleted checks.
                        Map<String, ArrayList<String>> viewerCollect = new HashMap<>();
                        viewerCollect.putAll(viewerNotCompleted);
                        viewerNotCompleted.clear();
                        downloadTask.execute(viewerCollect, viewerNotCompleted);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel drops every selection, then falls back to a normal reconnect
                        // without the key.
                        selectedViewerInfoList.clear();
                        selectedViewerInfoListNoKey.clear();
                        selectedViewerInfoListWithKey.clear();
                        dialog.dismiss();
                        if (mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                        reconnectFlow();
                    }
                });
        alertMsg = new StringBuffer();
        return builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isMyServiceRunning(KeepAliveService.class)) {
            return;
        }
        VKPreferenceManager pm = VKPreferenceManager.getInstance();
        String flowType;
        try {
            // Preference 26 gives the flow type. Empty or "true" (case ignored) gives 1, any other
            // value gives 0. An integrity error leaves m_flowType at 0.
            flowType = pm.getPreference(26);

            if ("".equals(flowType)) {
                m_flowType = 1;
            } else if (Boolean.valueOf(flowType) ) {
                m_flowType = 1;
            } else {
                m_flowType = 0;
            }

        } catch (FileIntegrityException e) {
        }
        String product_name = DeviceInfo.getDeviceIdentify();
        if (product_name.compareTo("ATEN VK330") == 0) {
            registerReceiver();
        }
        // The static instance is set before the handler and the dialogs are built, because they
        // and the dialog callbacks go through getInstance().
        instance = ViewerActivity.this;

        mInitializeUIDone = false;
        if (myMessageHandler == null) {
            myMessageHandler = new CGIMessageHandler(instance);
        }

        Intent i = getIntent();
        this.viewerInfo = (ViewerInfo) i.getSerializableExtra("CurrentView");
        this.currentViewIdx = getIntent().getIntExtra("CurrentViewIdx", -1);

        if (MainApplication.isDemo()) {
            this.m_demoXmlPath = getIntent().getStringExtra("AssetXmlPath");
        }

        mSpinner = new ProgressDialog(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

        mProgressDialog = new ProgressDialog(this, R.style.Theme_Aten_Dialog_Alert);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        boolean isAndroid11;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            isAndroid11 = true;
        } else {
            isAndroid11 = false;
        }
        Log.e("VK", "Android11" + isAndroid11);
        // The visibility listener is not installed on the VK320 or when running on Android 11.
        if ((product_name.compareTo("ATEN VK320") != 0) && !isAndroid11) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            View decorView = getWindow().getDecorView();
                            Rect rect = new Rect(0, 0, 0, 0);
                            decorView.getWindowVisibleDisplayFrame(rect);
                            // The UI is rebuilt only when the visible frame changed size and this
                            // page was first opened from onCreate. Otherwise only the stored frame
                            // is updated.
                            if (m_bFromOnCreate && (rect.height() != m_curRect.height() || rect.width() != m_curRect.width())) {
                                m_curRect = rect;
                                initializeUI(false, false);
                            } else {
                                m_curRect = rect;
                            }
                        }
                    });
        }

        // With no viewer in the intent, the current viewer is loaded from file. If that also
        // fails, an error dialog is shown and onCreate ends.
        if (viewerInfo == null) {
            try {
                loadCurrentViewerFromFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (viewerInfo == null) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = ViewerActivity.this.getLayoutInflater();
                View alert_view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMessage = (TextView) alert_view.findViewById(R.id.alertMsg);
                alertMessage.setText(new StringBuffer().append(getResources().getString(R.string.xml_parser_error)).toString());
                builder.setView(alert_view)
                        .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(ViewerActivity.this, ViewerListActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                Looper.loop();
                return;
            } else {
                parseConnectionList(viewerInfo);
                bAutoRetry = true;
                // A viewer loaded from file reconnects with auto retry turned on.
                prepareConnectIp(false);
            }
        } else {
            if (!MainApplication.isDemo()) {
                parseConnectionList(viewerInfo);
                // Only String entries from the passed queue are used, and duplicates are skipped.
                // This extra is read only when the intent carries a viewer and the app is not in
                // demo mode.
                Object[] oa = (Object[]) i.getSerializableExtra("ConnectQ");
                for (Object o : oa) {
                    if (o instanceof String) {
                        String s = (String) o;
                        if (!mConnectQ.contains(s)) {
                            mConnectQ.add(s);
                        }
                    }
                }
            }

            if (MainApplication.getCurrentPage() == null) {
                m_bFromOnCreate = true;
            }
        }
        // Runs after each access-key download. When nothing is pending, the lists are reloaded and
        // the UI is rebuilt. Otherwise the key dialog is shown again with the failed id.
        onTaskCompleted = new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String failedId) {
                if (bTryAccessKey) {
                    if (viewerNotCompleted.isEmpty() == true) {
                        selectedViewerInfoList.clear();
                        selectedViewerInfoListNoKey.clear();
                        selectedViewerInfoListWithKey.clear();
                        prepareViewerList();
                        Log.e("currentViewIdx", "" + currentViewIdx);
                        // viewerInfo is switched to the reloaded entry with the same viewer path.
                        // If no entry matches, it stays unchanged.
                        for (ViewerInfo view : viewerInfos) {
                            if (viewerInfo.getViewerPath() == view.getViewerPath()) {
                                viewerInfo = view;
                                break;
                            }
                        }
                        initializeUI(true, true);
                    } else {
                        mAccessKeyDialog = createAccessKeyDialog(failedId);
                        mAccessKeyDialog.setCanceledOnTouchOutside(false);
                        mAccessKeyDialog.setCancelable(false);
                        mAccessKeyDialog.show();
                    }
                }
            }
        };
        // The keep-alive period defaults to 2 when preference 29 is unreadable or not a number.
        int keepAlivePeriod = 2;
        try {
            keepAlivePeriod = Integer.parseInt(VKPreferenceManager.getInstance().getPreference(29));
        } catch (FileIntegrityException | NumberFormatException e) {
        }
        // A period of 0 on the VK330A hands timing to radar events, which restart the timer on the
        // UI thread.
        if (MainApplication.IsATENDeviceVK330A() && keepAlivePeriod == 0) {
            // Add listener
            MainApplication.getRadarHandler().setListener(()->{
                runOnUiThread(()->{
                    restartTimer();
                });
            });
        }
    }
}
