package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIDialog;
import com.obterel.vk6000.Model.ObjectBook.UIMessage;
import com.obterel.vk6000.Model.ObjectBook.View.CustomDialog;
import com.obterel.vk6000.Model.ObjectBook.View.CustomMessage;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.HTTP.DisconnectThread;
import com.obterel.vk6000.NetworkModule.TCP.OpenTCPClientTask;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.BusyBoxTask;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Task.GetExtStatusTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.GuiChksumTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.KeepAliveTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Task.VEGetPreviewTask;
import com.obterel.vk6000.Task.ViewerSyncTask;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.KeepAliveService;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.RBSUtils.RFIDReceiver;
import com.obterel.vk6000.Utils.SleepModeTimer;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;
import com.obterel.vk6000.Utils.StringTransformer;
import com.obterel.vk6000.Utils.VKAlertBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import org.json.JSONObject;

public class ViewerActivity extends Activity {

    public static final long PARSING_TIMEOUT = 15000;
    /**
     * This is static and therefore shared across all instances of the activity.
     */
    public static Rect m_curRect = new Rect(0, 0, 0, 0);
    private static final String CURRENT_VIEWER_INFO = "CURRENT_VIEWER_INFO";

    /**
     * target file path data
     **/
    static final String TARGET_BASE_PATH;
    static boolean mInitializeUIDone;

    private static ViewerActivity instance;
    public ViewerInfo viewerInfo = null;  //current viewer
    private GetInfoTask mGetInfoTask;
    private BusyBoxTask mBusyBoxTask;
    private DiscoveryTask mDiscoveryTask;
    private ViewerSyncTask mViewerSyncTask;
    private GetExtStatusTask mExtStatusTask;
    private OpenTCPClientTask mOpenTCPClientTask;
    private VEGetPreviewTask mVEGetPreviewTask;
    private GuiChksumTask mGuiChksumTask;

    ProgressDialog mProgressDialog;
    public ProgressDialog mSpinner;

    //CGI Message Handler for CGI callback receive
    public CGIMessageHandler myMessageHandler = new CGIMessageHandler(this);

    //Image updater
    public final UpdateImageHandler updateImageHandler = new UpdateImageHandler();

    private KeepAliveTask mKeepAliveTask;

    private KeepAliveTCPTask mKeepAliveTCPTask;

    private DisconnectThread disconnectThread;

    private static final int NOTIFICATION_EX = 1;

    static {
        // Runs when the class is first loaded, so MainApplication's context must already be set.
        // The trailing "/" lets file names be appended directly.
        TARGET_BASE_PATH = MainApplication.getContext().getFilesDir().getPath() + "/";
    }

    public int currentViewIdx;
    public CustomDialog currentDialog = null;
    public CustomMessage currentMessage = null;
    public boolean allReceiveFlag = false;
    public int receiveCount = 0;
    public int receiceError = 0;
    public boolean mVEFuncLock = false;
    public TCPClient tcpClient;
    public SleepModeTimer m_sleepTimer;

    Queue<String> mConnectQ = new LinkedList<>();
    OnTaskCompleted onTaskCompleted;
    KeepAliveService keepAliveService;
    RFIDReceiver getIdReceiver;
    NetworkReceiver mReceiver = null;
    public boolean bAutoRetry = false;
    public boolean bAutoRetrySetting = false;
    public boolean bDemoMode = false;
    private AlertDialog mAccessKeyDialog;

    public boolean isBgReconnecting() {
        return bBgReconnecting;
    }

    public void setBgReconnecting(boolean bBgReconnecting) {
        this.bBgReconnecting = bBgReconnecting;
    }

    private boolean bBgReconnecting = false;

    public AlertDialog alertDialog;
    private Animation statusAnim;
    private ImageView statusView = null;
    public boolean activityVisible = true;
    public AlertDialog passwordDialog;
    public final int mNotificationId = 1;

    public CustomDialog getCurrentDialog() {
        return currentDialog;
    }

    public void setCurrentDialog(CustomDialog currentDialog) {
        this.currentDialog = currentDialog;
    }


    public CustomMessage getCurrentMessage() {
        return currentMessage;
    }

    public void startCurrentMessage(StateMachine stateMachine) {
        if (currentMessage != null)
            currentMessage.start(stateMachine);
    }

    public void setCurrentMessage(CustomMessage currentMessage) {
        this.currentMessage = currentMessage;
    }

    public void setNewMessage(UIMessage object) {
        currentMessage = new CustomMessage(this, object);
    }

    public void startCurrentDialog() {
        if (currentDialog != null)
            currentDialog.show();
    }

    public void endCurrentDialog() {
        if (currentDialog != null)
            currentDialog.dismiss();
    }

    public void setNewDialog(UIDialog object) {
        currentDialog = new CustomDialog(this, object);
    }

    public ArrayList<ViewerInfo> viewerInfos = new ArrayList<ViewerInfo>();

    public AlertDialog exitDialog;
    public ObjectBook objectBook;

    StringBuffer alertMsg = new StringBuffer();
    Map<String, ArrayList<String>> selectedViewerInfoList = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> selectedViewerInfoListNoKey = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> selectedViewerInfoListWithKey = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> viewerNotCompleted = new HashMap<String, ArrayList<String>>();
    AlertDialog msgAckAlertDlg;
    AlertDialog msgErrorAckAlertDlg;

    boolean bTryAccessKey = false;
    private String accessKey = "";
    boolean mbTerminate = false;

    public boolean m_bFromOnCreate = false;
    public UIButton m_initialScriptBtn = null;

    public boolean m_bImmActive = false;

    public int m_flowType = 0;
    public String m_demoXmlPath = "";

    Map<String, String> domainNameIpMap = new HashMap<>();

    /**
     * This is a reverse lookup from ip to domain name. It returns the first key whose value equals
     * ip, and falls back to the ip itself when there is none. If several domains share one ip,
     * which one is returned follows HashMap iteration order.
     */
    public String getDomainNameFromIp(String ip)
    {
        String domain = null;

        for (Map.Entry<String, String> entry : domainNameIpMap.entrySet())
        {
            if (entry.getValue().equals(ip))
            {
                domain = entry.getKey();
                break;
            }
        }

        if (domain != null)
        {
            return domain;
        }
        else
        {
            return ip;
        }
    }

    public ViewerInfo getCurrentViewerInfo() {
        return viewerInfo;
    }

    public Queue<String> getConnectQ() {
        return mConnectQ;
    }

    public synchronized static ViewerActivity getInstance() {
        return instance;
    }

    public CGIMessageHandler getMyMessageHandler() {
        return myMessageHandler;
    }

    // Controller id of the current viewer's connection that maps to the given ip, 0 if none
    public int getViewerDid(String ip) {
        ArrayList<IpMappingRecord> mappingRecords = IpMappingTable.getInstance()
                .getMappingRecordByIp(ip, domainNameIpMap);
        int did = 0;
        for (ControllerInfo controllerInfo : viewerInfo.getConnectionList()) {
            for (IpMappingRecord record : mappingRecords) {
                if (controllerInfo.getDid() == record.getControllerId()) {
                    did = controllerInfo.getDid();
                    break;
                }
            }
        }
        return did;
    }

    public boolean isNetworkAlive() {
        VKPreferenceManager vkPreferenceManager = VKPreferenceManager.getInstance();
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null;

        boolean bShowNetwork = false;
        try {
            // An empty preference means the network check is on by default. Any value other than
            // "true" (case-insensitive) turns it off.
            String mShowNetwork = vkPreferenceManager.getPreference(8);
            if ("".equals(mShowNetwork))
                bShowNetwork = true;
            else
                bShowNetwork = Boolean.valueOf(mShowNetwork);
            Log.e("bShowNetwork:", bShowNetwork + "");

        } catch (FileIntegrityException e) {
            AlertDialog alert = e.createBackToStartPageAlert(this);
            alert.show();
        }

        // The method returns false and starts the disconnect flow only when there is no active
        // network and the check is enabled.
        if (!isConnected && bShowNetwork) {
            MainApplication.appendLog(getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
            disconnectFlow(getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
            return false;
        } else {
            return true;
        }
    }

    public void showAlert(String title, String msg, String btn_text, final boolean bContinueConnect) {
        if (btn_text.isEmpty())
            btn_text = getString(R.string.IDS_OK);

        AlertDialog.Builder alert = new VKAlertBuilder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View Dialogview = layoutInflater.inflate(R.layout.dialog_alert, null);

        TextView alertTitle = (TextView) Dialogview.findViewById(R.id.alertTitle);
        alertTitle.setText(title);

        TextView alertMsg = (TextView) Dialogview.findViewById(R.id.alertMsg);

        /**append dialogs to combine multiple alert**/
        if (msgAckAlertDlg != null && msgAckAlertDlg.isShowing()) {
            TextView tempAlertMsg = (TextView) msgAckAlertDlg.getWindow().findViewById(R.id.alertMsg);
            if (tempAlertMsg != null) {
                if (tempAlertMsg.getText().toString().length() < 8000) {
                    msg = tempAlertMsg.getText().toString() + "\r\n" + msg;
                } else {
                    msg = tempAlertMsg.getText().toString().replace("\r\n...", "") + "\r\n...";
                }
            }
        }

        alertMsg.setText(msg);
        // set options
        alert.setView(Dialogview)
                .setNeutralButton(btn_text, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the flag is set, connecting resumes only after the user
                        // acknowledges the alert.
                        if (bContinueConnect) {
                            doConnectTaskByMode();
                        }

                        dialog.dismiss();
                    }
                });

        // The previous dialog is dismissed only after its text has been read, because the merge
        // above needs its window.
        if (msgAckAlertDlg != null && msgAckAlertDlg.isShowing()) {
            msgAckAlertDlg.dismiss();
            msgAckAlertDlg = null;
        }

        msgAckAlertDlg = alert.create();

        msgAckAlertDlg.setCanceledOnTouchOutside(false);
        msgAckAlertDlg.setCancelable(false);

        msgAckAlertDlg.show();
    }

    public void showErrorTableAlert(String title, String msg, String btn_text, final boolean bContinueConnect) {
        if (btn_text.isEmpty())
            btn_text = getString(R.string.IDS_OK);

        AlertDialog.Builder alert = new VKAlertBuilder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View Dialogview = layoutInflater.inflate(R.layout.dialog_alert, null);

        TextView alertTitle = (TextView) Dialogview.findViewById(R.id.alertTitle);
        alertTitle.setText(title);

        TextView alertMsg = (TextView) Dialogview.findViewById(R.id.alertMsg);

        /**append dialogs to combine multiple alert**/
        if (msgErrorAckAlertDlg != null && msgErrorAckAlertDlg.isShowing()) {
            TextView tempAlertMsg = (TextView) msgErrorAckAlertDlg.getWindow().findViewById(R.id.alertMsg);
            if (tempAlertMsg != null) {
                if (tempAlertMsg.getText().toString().length() < 8000) {
                    msg = tempAlertMsg.getText().toString() + "\r\n" + msg;
                } else {
                    msg = tempAlertMsg.getText().toString().replace("\r\n...", "") + "\r\n...";
                }
            }
        }

        alertMsg.setText(msg);
        alertMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        // set options
        alert.setView(Dialogview)
                .setNeutralButton(btn_text, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bContinueConnect) {
                            doConnectTaskByMode();
                        }

                        dialog.dismiss();
                    }
                });

        if (msgErrorAckAlertDlg != null && msgErrorAckAlertDlg.isShowing()) {
            msgErrorAckAlertDlg.dismiss();
            msgErrorAckAlertDlg = null;
        }

        msgErrorAckAlertDlg = alert.create();

        msgErrorAckAlertDlg.setCanceledOnTouchOutside(false);
        msgErrorAckAlertDlg.setCancelable(false);

        msgErrorAckAlertDlg.show();
    }


    public void sendDiscovery() {

        Log.e("VK", "sendDiscovery");
        // Previous discovery results of type 2 are cleared so that only replies to this discovery
        // are kept.
        ControlBoxBook.getInstance().clearAllItem(2);

        // During a background reconnect, discovery runs without a visible spinner. Otherwise
        // mSpinner must already exist.
        if (isBgReconnecting()) {
            if (mSpinner != null && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
        } else {
            mSpinner.show();
        }

        // Only one discovery may run at a time. The earlier task's thread and AsyncTask are both
        // cancelled before a new task replaces it.
        if (mDiscoveryTask != null) {// cancel discovery task if there's any
            mDiscoveryTask.cancelThread();
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }

        mDiscoveryTask = new DiscoveryTask(mSpinner, 2);

        mDiscoveryTask.execute(myMessageHandler, null, null);
    }


    private Thread bgReconnectThread = null;

    public void attachConnectStatusIcon(RelativeLayout rlBackground) {

        Point outSize = MainApplication.getActivityDisplaySize();
        Log.d("VK", "Display size:" + outSize.toString());

        // The layout is scaled against a 1024x768 base, and the smaller of the two ratios is used
        // so the icon keeps its aspect and fits both axes. For example, a 2048x1536 layout gives
        // 2.0, while 2048x768 gives 1.0.
        double ratioW = (objectBook.getLayoutWidth() / 1024.0);
        double ratioH = (objectBook.getLayoutHeight() / 768.0);
        double ratioWH;
        if (ratioW > ratioH)
            ratioWH = ratioH;
        else
            ratioWH = ratioW;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the drawable's pixel size without decoding the bitmap, so the scaled target
        // size can be computed before the real, sampled decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_unlink, options);

        double ratio = MainApplication.getScaleRatio();

        int width = (int) (options.outWidth * ratioWH * ratio);
        int height = (int) (options.outHeight * ratioWH * ratio);
        BitmapDrawable d = new BitmapDrawable(getResources(), MainApplication.decodeSampledBitmapFromResource(getResources(), R.drawable.icon_unlink, width, height));

        statusView = new ImageView(MainApplication.getContext());
        statusAnim = AnimationUtils.loadAnimation(this, R.anim.connect_status_anim);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);

        Point offsetXY = MainApplication.getOffsetXY();
        // Pins the icon to the top-right corner: the display width minus the icon width minus the
        // horizontal offset.
        params.leftMargin = outSize.x - width - offsetXY.x;
        params.topMargin = (int) (0);

        statusView.setBackground(d);
        statusView.setLayoutParams(params);
        // The icon stays hidden until a background reconnect starts; stopBgReconnect hides it
        // again.
        statusView.setVisibility(View.INVISIBLE);

        rlBackground.addView(statusView);
    }

    public void startBgReconnect() {
        // Any earlier reconnect thread is interrupted first, so that at most one reconnect flow is
        // started from here.
        if (bgReconnectThread != null) {
            bgReconnectThread.interrupt();
            bgReconnectThread = null;
        }

        Log.e("VK", "sendDisconnect10");
        // The current connections are dropped before reconnecting.
        sendDisconnect();

        // With no network, only an alert is shown and no reconnect thread is started.
        // isNetworkAlive may itself have started the disconnect flow already.
        if (!isNetworkAlive()) {
            showAlert(getResources().getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE), "", false);
        } else {
            MainApplication.DismissAllRbsDialog();

            if (statusView != null) {
                if (MainApplication.m_coapModule != null) {
                    try {
                        // An empty viewer name is sent so that listeners see no viewer as active
                        // while reconnecting.
                        JSONObject json_data = new JSONObject();
                        String name_data = "";
                        json_data.put("viewerName", name_data);
                        MainApplication.m_coapModule.notifyViewerChanged(json_data.toString());
                    } catch (Exception e) {
                    }
                }
                statusView.setVisibility(View.VISIBLE);
                statusView.bringToFront();
                statusView.startAnimation(statusAnim);
            }

            bgReconnectThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // This locks on the thread object itself, which no other code shown here
                        // shares. Any exception from reconnectFlow is swallowed and ends the
                        // thread.
                        synchronized (this) {
                            Log.d("VK", "ALL_FLOW_DONE_START1");
                            Log.d("VK", "ALL_FLOW_DONE_START2");
                            reconnectFlow();
                        }
                    } catch (Exception e) {

                    }
                }
            };

            bgReconnectThread.start();
        }
    }

    public void stopBgReconnect() {

        Log.e("VK", "stopBgReconnect DONE");
        setBgReconnecting(false);
        if (bgReconnectThread != null) {
            bgReconnectThread.interrupt();
            bgReconnectThread = null;
        }

        if (statusView != null) {
            statusView.clearAnimation();
            statusView.setVisibility(View.INVISIBLE);
        }
        if (MainApplication.m_coapModule != null && viewerInfo != null) {
            try {
                String name_data = "";
                // The viewer name is expected as "<prefix>_<hex>"; the second token is hex-decoded
                // into the display name. With only one token, nextToken throws, and the catch
                // skips the notification.
                StringTokenizer tokenizer = new StringTokenizer(viewerInfo.getViewerName(), "_");
                if (tokenizer.hasMoreTokens()) {
                    tokenizer.nextToken();
                    String viewerName = tokenizer.nextToken();
                    StringTransformer mTransformer = new StringTransformer();
                    name_data = mTransformer.hexToStringUnicode(viewerName);
                }
                JSONObject json_data = new JSONObject();

                json_data.put("viewerName", name_data);
                MainApplication.m_coapModule.notifyViewerChanged(json_data.toString());

            } catch (Exception e) {
            }
        }

        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }

        // The offline warning is shown only when some, but not all, of the viewer's controllers
        // answered. An empty queue or a complete one shows nothing.
        if (viewerInfo != null && mConnectQ != null && mConnectQ.size() > 0
                && mConnectQ.size() < viewerInfo.getConnectionList().size()) {
            List<String> offline_connectionList = new LinkedList<>();
            IpMappingTable mappingTable = IpMappingTable.getInstance();
            for (ControllerInfo controllerInfo : viewerInfo.getConnectionList()) {
                IpMappingRecord record_controller = mappingTable.getMappingRecord(controllerInfo.getDid());
                // A controller counts as offline when neither its LAN nor its WAN ip is in the
                // connect queue.
                if (!mConnectQ.contains(record_controller.getLanIp()) &&
                        !mConnectQ.contains(record_controller.getWanIp())) {
                    offline_connectionList.add(String.valueOf(record_controller.getControllerId()));
                }
            }

            String warning_desc = "";
            String description = getResources().getString(R.string.IDS_EXIST_OFFLINE_BOX);
            // The offline IDs are joined with commas and no trailing separator. For example,
            // controllers 3 and 7 give "ID3,ID7".
            for (int i = 0; i < offline_connectionList.size(); i++) {
                if (i == offline_connectionList.size() - 1)
                    warning_desc = warning_desc + "ID" + offline_connectionList.get(i);
                else
                    warning_desc = warning_desc + "ID" + offline_connectionList.get(i) + ',';
            }
            description = String.format(description, warning_desc);

            AlertDialog.Builder alert = new VKAlertBuilder(ViewerActivity.this);

            LayoutInflater layoutInflater = getLayoutInflater();
            View Dialogview = layoutInflater.inflate(R.layout.dialog_alert, null);

            TextView alertMsg = (TextView) Dialogview.findViewById(R.id.alertMsg);
            alertMsg.setText(description);
            // set options
            alert.setView(Dialogview)
                    .setNeutralButton(R.string.IDS_OK, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alert.create();

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);

            alertDialog.show();
            // The pending alert text is reset once the warning has been shown.
            this.alertMsg = new StringBuffer();
        }

        Log.d("VK", "ReconnectFlow End.");
    }

    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under NOTIFICATION_EX, the same id used for the silent
        // reconnect.
        notificationManager.cancel(NOTIFICATION_EX);
        MainApplication.appendLog("Silent reconnect end.");
    }

}
