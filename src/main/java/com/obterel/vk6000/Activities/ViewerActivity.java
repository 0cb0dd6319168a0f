/*
 * Shows a downloaded viewer GUI and drives its connection to the control boxes listed in the
 * viewer's connection list. onCreate takes the viewer and the box address queue (mConnectQ) from
 * the intent or from a saved file. The first window focus calls initializeUI, which decodes the
 * GUI into objectBook, draws a page and starts the connection steps. Each step is an async task
 * that posts its result to CGIMessageHandler, which starts the next step or ends in disconnectFlow
 * or a background reconnect. UpdateImageHandler feeds preview images and online state to the
 * current page's video buttons. viewerInfo, mConnectQ, objectBook and MainApplication's current
 * page are shared by every step.
 */
package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadBoxInfo;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ModelBook;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIBar;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.ObjectBook.UIDialog;
import com.obterel.vk6000.Model.ObjectBook.UIIFrame;
import com.obterel.vk6000.Model.ObjectBook.UILongPressButton;
import com.obterel.vk6000.Model.ObjectBook.UIMessage;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIPage;
import com.obterel.vk6000.Model.ObjectBook.UIVideo;
import com.obterel.vk6000.Model.ObjectBook.View.CustomDialog;
import com.obterel.vk6000.Model.ObjectBook.View.CustomMessage;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Model.VEPreview.VEDeviceDataModel;
import com.obterel.vk6000.Model.VEPreview.VEDeviceListDataModel;
import com.obterel.vk6000.Model.VEPreview.VEUpdateImageModel;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.ButtonStateMachine;
import com.obterel.vk6000.Module.HeaderInfo;
import com.obterel.vk6000.Module.HeaderParser;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Module.XML.CMPTInfoFileParser;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.HTTP.DisconnectThread;
import com.obterel.vk6000.NetworkModule.TCP.OpenTCPClientTask;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.BusyBoxTask;
import com.obterel.vk6000.Task.ClearMsgTask;
import com.obterel.vk6000.Task.ConnectTask;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.GetExtStatusTask;
import com.obterel.vk6000.Task.GetFeatureTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.GetRBSInfoTask;
import com.obterel.vk6000.Task.GuiChksumTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.KeepAliveTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;
import com.obterel.vk6000.Task.VEGetPreviewTask;
import com.obterel.vk6000.Task.ViewerSyncTask;
import com.obterel.vk6000.Utils.Compatibility.CMPTInfoWrapper;
import com.obterel.vk6000.Utils.Compatibility.CMPT_Info_Table;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.KeepAliveService;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;
import com.obterel.vk6000.Utils.RBSUtils.RFIDReceiver;
import com.obterel.vk6000.Utils.SleepModeTimer;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;
import com.obterel.vk6000.Utils.StringTransformer;
import com.obterel.vk6000.Utils.VKAlertBuilder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obterel.vk6000.Utils.MessageCodeDefine;


/**
 * Screen that loads a viewer's GUI definition, draws its pages and runs page start-up scripts.
 * Page state is kept in MainApplication (current page) and objectBook (the parsed GUI).
 *
 * Activity that runs the viewer connection flow. Each step is an async task whose result reaches
 * CGIMessageHandler, which starts the next task or ends in disconnectFlow or a background
 * reconnect.
 */
@SuppressWarnings("deprecation")
public class ViewerActivity extends Activity {

    public static final long PARSING_TIMEOUT = 15000;
    /**
     * Last visible display frame of the decor view. The system UI listener and
     * onWindowFocusChanged compare the new frame against it to detect a size change that needs a
     * redraw through initializeUI. It is static, so a recreated activity compares against the
     * frame the previous instance saw.
     */
    public static Rect m_curRect = new Rect(0, 0, 0, 0);
    private static final String CURRENT_VIEWER_INFO = "CURRENT_VIEWER_INFO";

    /**
     * target file path data
     * Built once when the class loads, and always ends in "/" so relative paths can be appended
     * directly.
     */
    static final String TARGET_BASE_PATH;
    /**
     * Cleared at the start of initializeUI and set only after a page has been drawn and the sleep
     * timer handled. onWindowFocusChanged keeps calling initializeUI on focus while it is false,
     * so a failed or unfinished draw is retried on the next focus gain.
     */
    static boolean mInitializeUIDone;

    /**
     * Set in onCreate. Handler callbacks, button scripts and sub page jumps reach the activity
     * through getInstance() rather than holding their own reference.
     */
    private static ViewerActivity instance;
    /**
     * Comes from the intent extra "CurrentView" or, when that is absent, from the
     * CURRENT_VIEWER_INFO file. parseConnectionList fills its connection list, and onTaskCompleted
     * may replace it with the freshly downloaded entry that has the same viewer path.
     */
    public ViewerInfo viewerInfo = null;  //current viewer
    /**
     * Handles of the async tasks in the connection chain. Each field holds the latest task of its
     * kind so that onDestroy, sendDiscovery and the handlers can cancel it before starting another
     * one.
     */
    private GetInfoTask mGetInfoTask;
    private BusyBoxTask mBusyBoxTask;
    private DiscoveryTask mDiscoveryTask;
    private ViewerSyncTask mViewerSyncTask;
    private GetExtStatusTask mExtStatusTask;
    private OpenTCPClientTask mOpenTCPClientTask;
    //for video  enc task
    private VEGetPreviewTask mVEGetPreviewTask;
    private GuiChksumTask mGuiChksumTask;

    /**
     * Horizontal, cancelable progress dialog handed to DownloadTask when a viewer is downloaded
     * again after a GUI checksum mismatch or an access key prompt.
     */
    ProgressDialog mProgressDialog;
    // spinner
    public ProgressDialog mSpinner;

    //CGI Message Handler for CGI callback receive
    public CGIMessageHandler myMessageHandler = new CGIMessageHandler(this);

    //Image updater
    //update image view active state
    public final UpdateImageHandler updateImageHandler = new UpdateImageHandler();

    /**
     * HTTP keep-alive task started by onViewerSyncDone when quick command is off. sendDisconnect
     * and onDestroy cancel its threads and drop the reference.
     */
    private KeepAliveTask mKeepAliveTask;

    //for reconnect task
    // task according to flow type when connect success
    private KeepAliveTCPTask mKeepAliveTCPTask;

    /**
     * Most recent DisconnectThread started by sendDisconnect; it receives the current connect
     * queue and runs on its own thread.
     */
    private DisconnectThread disconnectThread;

    /**
     * Notification id that removeNotification cancels.
     */
    private static final int NOTIFICATION_EX = 1;

    static {
        TARGET_BASE_PATH = MainApplication.getContext().getFilesDir().getPath() + "/";
    }

    /**
     * Read from the intent extra "CurrentViewIdx", -1 when the extra is absent.
     */
    public int currentViewIdx;
    /**
     * Dialog and message built from UIDialog and UIMessage objects of the GUI. The Back button of
     * the disconnect alert dismisses both before leaving.
     */
    public CustomDialog currentDialog = null;
    public CustomMessage currentMessage = null;
    public boolean allReceiveFlag = false;
    /**
     * Counts RUN_PROG_DONE results that reach the end of onRunProgDone. Once it reaches the
     * connect queue size it resets to 0 and the button's state machine gets MSG_MESSAGE_END.
     */
    public int receiveCount = 0;
    /**
     * Counts failed RUN_PROG_DONE batches; reset to 0 when it reaches the connect queue size.
     */
    public int receiveErrorCount = 0;
    //for lock vk
    public boolean mVEFuncLock = false;
    // TCP client
    public TCPClient tcpClient;
    /**
     * Replaced by restartTimer on every touch, resume or sensor callback while screen saver mode
     * is on; cancelled in onStop and onDestroy.
     */
    public SleepModeTimer m_sleepTimer;

    //for connection profile, before start connect task
    /**
     * Queue whose size is the number of responses expected per batch. It is also handed to
     * ClearMsgTask.
     * IPs of the boxes in the current connection. onGetInfoDone removes duplicates before the
     * later tasks use the queue.
     */
    // Connect queue
    Queue<String> mConnectQ = new LinkedList<>();
    /**
     * Callback handed to every DownloadTask; it is assigned in onCreate and decides between
     * redrawing the new viewer and asking for an access key again.
     */
    OnTaskCompleted onTaskCompleted;
    // Keep alive service
    KeepAliveService keepAliveService;
    /**
     * Tag receiver registered by registerReceiver() in onCreate for one device identity only;
     * onDestroy unregisters it under the same identity check.
     */
    RFIDReceiver getIdReceiver;
    /**
     * Connectivity receiver registered by onResume and reconnectFlow. sendDisconnect unregisters
     * it and sets the field to null, so a second sendDisconnect does not unregister it twice.
     */
    NetworkReceiver mReceiver = null;
    public boolean bAutoRetry = false;            // if true, send discovery one more time when finish connection flow
    /**
     * Loaded from the AUTO_SEARCH preference in onStart, false when unset. Discovery is retried
     * only while both this and bAutoRetry are true.
     */
    public boolean bAutoRetrySetting = false;
    // demo mode
    public boolean bDemoMode = false;
    private AlertDialog mAccessKeyDialog;

    public boolean isBgReconnecting() {
        return bBgReconnecting;
    }

    public void setBgReconnecting(boolean bBgReconnecting) {
        this.bBgReconnecting = bBgReconnecting;
    }

    /**
     * True while a reconnect runs in the background. Error handlers then restart startBgReconnect
     * instead of showing the disconnect alert, and a successful viewer sync calls stopBgReconnect
     * to clear it.
     */
    private boolean bBgReconnecting = false;

    /**
     * Shared slot for modal alerts. Each builder that fills it first dismisses the one that is
     * showing, so these alerts replace each other. The exit and password dialogs remember whether
     * it was showing and show it again on cancel.
     */
    public AlertDialog alertDialog;
    /**
     * Animation and unlink icon added by attachConnectStatusIcon; startBgReconnect makes the icon
     * visible and animates it, stopBgReconnect hides it.
     */
    private Animation statusAnim;
    private ImageView statusView = null;
    /**
     * False from onPause and onDestroy; true again in onResume and onRestart when not in demo mode
     * and the network is up.
     */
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

    /**
     * Does nothing when no message has been set.
     */
    public void startCurrentMessage(StateMachine stateMachine) {
        if (currentMessage != null)
            currentMessage.start(stateMachine);
    }

    public void setCurrentMessage(CustomMessage currentMessage) {
        this.currentMessage = currentMessage;
    }

    /**
     * Replaces the current message reference with a new CustomMessage for the given GUI object;
     * nothing is shown until startCurrentMessage runs.
     */
    public void setNewMessage(UIMessage object) {
        currentMessage = new CustomMessage(this, object);
    }

    /**
     * Shows the current dialog if one has been set with setNewDialog.
     */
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

    /**
     * Filled by prepareViewerList with the viewers of every downloaded box; onTaskCompleted
     * searches it by viewer path after a download.
     */
    public ArrayList<ViewerInfo> viewerInfos = new ArrayList<ViewerInfo>();

    public AlertDialog exitDialog;
    // XML Parser
    public ObjectBook objectBook;

    /**
     * Text collected by the GET_INFO_DONE download branch. It is empty when the download can
     * start, and it is reset after its alert shows, after createAccessKeyDialog and after the
     * offline warning in stopBgReconnect.
     */
    StringBuffer alertMsg = new StringBuffer();
    /**
     * Maps a box IP to the viewer names to download from it. The download branch of GET_INFO_DONE
     * splits it into the lists without and with an access key; viewerNotCompleted holds the
     * entries still waiting for a key.
     */
    Map<String, ArrayList<String>> selectedViewerInfoList = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> selectedViewerInfoListNoKey = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> selectedViewerInfoListWithKey = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> viewerNotCompleted = new HashMap<String, ArrayList<String>>();
    /**
     * Alert slot used only by showAlert, so later messages are merged into it while it shows.
     */
    AlertDialog msgAckAlertDlg;
    /**
     * Alert slot used only by showErrorTableAlert; it merges messages separately from
     * msgAckAlertDlg.
     */
    AlertDialog msgErrorAckAlertDlg;

    /**
     * Becomes true when the GET_INFO_DONE branch starts a download. Until then onTaskCompleted
     * does nothing.
     */
    boolean bTryAccessKey = false;
    /**
     * Key typed into the access key dialog, passed to every later DownloadTask; empty until the
     * user enters one.
     */
    private String accessKey = "";
    boolean mbTerminate = false;

    /**
     * Set in onCreate only when no page is current yet. The system UI listener redraws on a frame
     * size change only while it is true; onStop and onDestroy clear it.
     */
    public boolean m_bFromOnCreate = false;
    /**
     * Button on the drawn page whose initial script flag is 1. When several buttons carry the
     * flag, the last one in object order is kept. It is set to null after its script has been
     * started.
     */
    public UIButton m_initialScriptBtn = null;

    // for IME
    public boolean m_bImmActive = false;

    /**
     * 1 for the TCP flow, 0 for the HTTP flow. onCreate sets it from the TCP_FAST_CONNECTION
     * preference, where an unset value means 1.
     */
    public int m_flowType = 0;
    /**
     * Asset path of the demo GUI from the intent extra "AssetXmlPath"; parseGui prefers it over
     * the viewer's own XML path when it is not empty.
     */
    public String m_demoXmlPath = "";

    /**
     * Maps each LAN host name from the mapping table to the address reconnectFlow resolved it to.
     * Messages use it to show the name instead of the address, and getViewerDid passes it to the
     * mapping table lookup.
     */
    Map<String, String> domainNameIpMap = new HashMap<>();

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

    /**
     * Returns the instance stored by the most recent onCreate, or null before any onCreate has
     * run.
     */
    public synchronized static ViewerActivity getInstance() {
        return instance;
    }

    public CGIMessageHandler getMyMessageHandler() {
        return myMessageHandler;
    }

    // Controller id of the current viewer's connection that maps to the given ip, 0 if none
    public int getViewerDid(String ip) {
        // The mapping table returns the records for this address, also consulting the host name
        // map so that resolved LAN names match. viewerInfo and its connection list must be set
        // before this runs.
        ArrayList<IpMappingRecord> mappingRecords = IpMappingTable.getInstance()
                .getMappingRecordByIp(ip, domainNameIpMap);
        int did = 0;
        // The break only leaves the inner loop, so every controller is checked and the last
        // matching one in the connection list decides the id. Example: if controllers 3 and 5 both
        // map to the address, 5 is returned.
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

    /**
     * Returns false only when there is no active network and the SHOW_NETWORK preference is on. In
     * that case it also logs and runs disconnectFlow, so a caller that sees false already has the
     * disconnect alert on screen. With the preference off it returns true even when offline.
     */
    public boolean isNetworkAlive() {
        VKPreferenceManager vkPreferenceManager = VKPreferenceManager.getInstance();
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Any active network info counts as connected; its connected state is not examined.
        boolean isConnected = activeNetwork != null;

        boolean bShowNetwork = false;
        try {
            String mShowNetwork = vkPreferenceManager.getPreference(VKPreferenceManager.SHOW_NETWORK_IDX);
            // An unset preference counts as true, so the network check is on by default.
            if ("".equals(mShowNetwork))
                bShowNetwork = true;
            else
                bShowNetwork = Boolean.valueOf(mShowNetwork);
            Log.e("bShowNetwork:", bShowNetwork + "");

        } catch (FileIntegrityException e) {
            AlertDialog alert = e.createBackToStartPageAlert(this);
            alert.show();
        }

        if (!isConnected && bShowNetwork) {
            MainApplication.appendLog(getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
            disconnectFlow(getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows one non-cancelable information alert. When bContinueConnect is true, the button
     * resumes the connection through doConnectTaskByMode before dismissing. An empty button text
     * falls back to IDS_OK.
     */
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
            // If the previous alert from this method is still showing, its text is read back so
            // the new message is appended below it and both appear in the new dialog.
            TextView tempAlertMsg = (TextView) msgAckAlertDlg.getWindow().findViewById(R.id.alertMsg);
            if (tempAlertMsg != null) {
                // Merging stops growing at 8000 characters. After that the old text gets a single
                // trailing "\r\n..." (an earlier one is removed first) and the new message is
                // dropped. Example: an 8000-character text plus "X" shows the old text followed by
                // "\r\n...".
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
                        if (bContinueConnect) {
                            doConnectTaskByMode();
                        }

                        dialog.dismiss();
                    }
                });

        // The old dialog is dismissed only after its text was copied above, then the merged dialog
        // takes its slot.
        if (msgAckAlertDlg != null && msgAckAlertDlg.isShowing()) {
            msgAckAlertDlg.dismiss();
            msgAckAlertDlg = null;
        }

        msgAckAlertDlg = alert.create();

        msgAckAlertDlg.setCanceledOnTouchOutside(false);
        msgAckAlertDlg.setCancelable(false);

        msgAckAlertDlg.show();
    }

    /**
     * Works like showAlert on its own dialog slot, so error-table messages merge only with each
     * other, and the text is centered.
     */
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
            // Same merge rule as in showAlert: append under 8000 characters, otherwise keep the
            // old text and mark it with a single "\r\n...".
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


    /**
     * Starts a fresh discovery whose results come back to myMessageHandler and then to
     * onDiscoveryDone. It clears ControlBoxBook entries of kind 2, the same kind every box lookup
     * in this class uses, so only boxes found by this run are matched.
     */
    public void sendDiscovery() {

        Log.e("VK", "sendDiscovery");
        ControlBoxBook.getInstance().clearAllItem(2);

        // A background reconnect runs without the spinner; otherwise the spinner made in onCreate
        // is shown.
        if (isBgReconnecting()) {
            if (mSpinner != null && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
        } else {
            mSpinner.show();
        }

        // Only one discovery runs at a time: the previous task's threads are stopped and the task
        // cancelled before a new one starts.
        if (mDiscoveryTask != null) {// cancel discovery task if there's any
            mDiscoveryTask.cancelThread();
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }

        mDiscoveryTask = new DiscoveryTask(mSpinner, 2);

        mDiscoveryTask.execute(myMessageHandler, null, null);
    }


    /**
     * Worker thread that runs reconnectFlow for startBgReconnect; it is interrupted and replaced
     * on each restart and by stopBgReconnect and onDestroy.
     */
    private Thread bgReconnectThread = null;

    /**
     * Sizes the unlink icon by comparing the GUI layout against a 1024x768 design, taking the
     * smaller ratio to keep the aspect, then applying the app scale ratio. Example: a 1920x1080
     * layout gives 1.875 and 1.40625; with 1.40625 and a scale of 1.0, a 64x64 icon becomes 90x90.
     */
    public void attachConnectStatusIcon(RelativeLayout rlBackground) {

        Point outSize = MainApplication.getActivityDisplaySize();
        Log.d("VK", "Display size:" + outSize.toString());

        double ratioW = (objectBook.getLayoutWidth() / 1024.0);
        double ratioH = (objectBook.getLayoutHeight() / 768.0);
        double ratioWH;
        if (ratioW > ratioH)
            ratioWH = ratioH;
        else
            ratioWH = ratioW;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
        // allocating the bitmap.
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
        // Right-aligned at the top: left margin is display width minus icon width minus the
        // horizontal offset. The icon starts invisible until a background reconnect shows it.
        params.leftMargin = outSize.x - width - offsetXY.x;
        params.topMargin = (int) (0);

        statusView.setBackground(d);
        statusView.setLayoutParams(params);
        statusView.setVisibility(View.INVISIBLE);

        rlBackground.addView(statusView);
    }

    /**
     * Restarts the connection from scratch: any earlier reconnect thread is interrupted, the
     * current connection is torn down, and reconnectFlow runs on a new thread. Most callers set
     * bBgReconnecting beforehand, which makes later failures loop back here instead of showing the
     * disconnect alert.
     */
    public void startBgReconnect() {
        if (bgReconnectThread != null) {
            bgReconnectThread.interrupt();
            bgReconnectThread = null;
        }

        Log.e("VK", "sendDisconnect10");
        // The teardown runs before the network check, so the connection is dropped even when no
        // network is available.
        sendDisconnect();

        // isNetworkAlive may itself have run disconnectFlow; the alert here is shown on top of
        // that.
        if (!isNetworkAlive()) {
            showAlert(getResources().getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_NETWORK_NOT_AVALIABLE), "", false);
        } else {
            MainApplication.DismissAllRbsDialog();

            if (statusView != null) {
                // While reconnecting, the module is told the viewer name is empty; any failure in
                // building or sending the notice is ignored.
                if (MainApplication.m_coapModule != null) {
                    try {
                        JSONObject json_data = new JSONObject();
                        String name_data = "";
                        json_data.put("viewerName", name_data);
                        MainApplication.m_coapModule.notifyViewerChanged(json_data.toString());
                    } catch (Exception e) {
                    }
                }
                // Shows the unlink icon above the page and starts its animation until
                // stopBgReconnect hides it.
                statusView.setVisibility(View.VISIBLE);
                statusView.bringToFront();
                statusView.startAnimation(statusAnim);
            }

            // reconnectFlow runs off the UI thread here. Its error branches prepare a Looper for
            // this thread before building dialogs.
            bgReconnectThread = new Thread() {
                @Override
                public void run() {
                    try {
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

    /**
     * Leaves background reconnect mode. It hides the status icon, reports the viewer's display
     * name to the module, dismisses the spinner, and warns when the connect queue covers only part
     * of the connection list.
     */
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
                // The viewer name is split on "_" and its second token is decoded with
                // hexToStringUnicode. A name with only one token makes the second nextToken throw,
                // and the catch skips the notice.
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

        // The warning is built only when the queue is non-empty and holds fewer addresses than
        // there are controllers. Example: with three controllers and two queued addresses, each
        // controller whose LAN and WAN addresses are both absent from the queue is listed.
        if (viewerInfo != null && mConnectQ != null && mConnectQ.size() > 0
                && mConnectQ.size() < viewerInfo.getConnectionList().size()) {
            List<String> offline_connectionList = new LinkedList<>();
            IpMappingTable mappingTable = IpMappingTable.getInstance();
            for (ControllerInfo controllerInfo : viewerInfo.getConnectionList()) {
                IpMappingRecord record_controller = mappingTable.getMappingRecord(controllerInfo.getDid());
                // A controller counts as offline when it has no mapping record, or when neither
                // its LAN nor its WAN ip is in the connect queue.
                if (record_controller == null || (!mConnectQ.contains(record_controller.getLanIp()) &&
                        !mConnectQ.contains(record_controller.getWanIp()))) {
                    offline_connectionList.add(String.valueOf(controllerInfo.getDid()));
                }
            }

            String warning_desc = "";
            String description = getResources().getString(R.string.IDS_EXIST_OFFLINE_BOX);
            // Builds a list such as "ID3,ID7", with a comma between items and none after the last,
            // then formats it into the IDS_EXIST_OFFLINE_BOX text.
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
            // Starts a new collected-text buffer for the download flow once the warning is on
            // screen.
            this.alertMsg = new StringBuffer();
        }

        Log.d("VK", "ReconnectFlow End.");
    }

    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_EX);
        MainApplication.appendLog("Silent reconnect end.");
    }

    /**
     * Common exit for failed steps. It ends any background reconnect and tears down the
     * connection. If the activity is still alive, it either downloads the viewer again (GUI
     * checksum mismatch) or shows an alert with Back and Reconnect buttons.
     */
    public void disconnectFlow(final String strAlertMsg) {

        if (isBgReconnecting()) {
            stopBgReconnect();
        }
        Log.e("VK", "sendDisconnect11");
        sendDisconnect();
        // No dialogs are built once the activity is finishing or destroyed; the disconnect above
        // has already run.
        if ((ViewerActivity.this.isFinishing() == false) && (!ViewerActivity.this.isDestroyed())) {

            if (mSpinner != null && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
            if (MainApplication.getCurrentPage() != null) {
                MainApplication.getCurrentPage().stopAllStreaming();
            }
            // Messages are concatenated, so any mismatch line in the text takes this branch. The
            // viewer list is reloaded, the download address is mapped to this viewer in
            // selectedViewerInfoList, and a GetInfoTask on that address starts the download check.
            if (strAlertMsg.contains(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_NOT_MATCH))) {
                prepareViewerList();
                if (isNetworkAlive()) {
                    ArrayList<String> arrViewerPath = new ArrayList<>();
                    arrViewerPath.add(viewerInfo.getViewerName());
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
                // The previous alert in the shared slot is closed before the new one takes it, so
                // only one disconnect alert stays up.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Rebuilds mConnectQ from the mapping records of each controller, then starts either discovery
     * or a CONNECT-type GetInfoTask. It sets bAutoRetry itself, so the choice depends only on
     * bAutoRetrySetting. It also registers a new connectivity receiver, which sendDisconnect
     * unregisters.
     */
    public void reconnectFlow() {
        Log.d("VK", "ReconnectFlow Start.");
        mReceiver = new NetworkReceiver();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bAutoRetry = true;
        // Without a viewer or connection list an error alert is shown. Looper.prepare lets this
        // work on the background thread from startBgReconnect, and Looper.loop keeps that thread
        // serving the dialog, so the code below waits until the loop ends.
        if (viewerInfo == null || viewerInfo.getConnectionList() == null) {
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

        if (viewerInfo != null && viewerInfo.getConnectionList() != null) {
            IpMappingTable it = IpMappingTable.getInstance();
            mConnectQ.clear();
            for (ControllerInfo c : viewerInfo.getConnectionList()) {
                IpMappingRecord ipMappingRecord = it.getMappingRecord(c.getDid());
                // A controller with no mapping record adds nothing to the queue.
                if (ipMappingRecord == null) {
                    //Record not found
                } else {
                    if (!ipMappingRecord.getLanIp().isEmpty()) {
                        // LAN entries may be host names. An empty result means the name could not
                        // be resolved: an alert is shown, the loop runs, and the method returns
                        // without starting any task.
                        String ipResult = EthernetSettings.convertDomainNameToIp(ipMappingRecord.getLanIp());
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
                            return;
                        }

                        // Remembers the resolved address under the host name so messages can show
                        // the name and getViewerDid can match the record.
                        domainNameIpMap.put(ipMappingRecord.getLanIp(), ipResult);
                        // Duplicate addresses are skipped and logged, so two controllers sharing
                        // an address give one queue entry.
                        if (!mConnectQ.contains(ipResult)) {
                            mConnectQ.add(ipResult);
                        } else {
                            MainApplication.appendLogWithId("lanIp duplicate", "00001008");
                        }
                    }

                    // WAN entries are queued as given, without resolving them.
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

        // With auto search on, discovery runs first and onDiscoveryDone then rebuilds the queue
        // through prepareConnectIp(true).
        if (bAutoRetrySetting && bAutoRetry) {
            sendDiscovery();
        } else {
            mGetInfoTask = (GetInfoTask) new GetInfoTask(mConnectQ, 2, GetInfoTask.Type.CONNECT, mSpinner).execute(myMessageHandler, null, null);
        }
    }

    /**
     * Tears down the connection in this order: connectivity receiver, HTTP and TCP keep-alive,
     * button videos, previews, streaming, the TCP client, then every pending Volley request (the
     * filter accepts all). Finally a DisconnectThread is started on its own thread for the
     * addresses in mConnectQ.
     */
    public void sendDisconnect() {
        Log.e("VK", "send disconnect");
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

        // A request filter returning true for each request cancels everything in the shared queue,
        // including requests not made by this activity.
        MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        disconnectThread = new DisconnectThread(mConnectQ);
        Thread tDisconnect = new Thread(disconnectThread);
        tDisconnect.start();
    }

    /**
     * Builds the access key prompt. The message shows the failed id text followed by the standard
     * prompt. OK starts a DownloadTask for the viewers still waiting for a key; Cancel drops the
     * pending selection and returns to reconnectFlow.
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
        // This length filter is replaced by the filter pair set below, which keeps the same length
        // limit.
        accessKeyfield.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tmpLength)});

        accessKeyfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged sees the text before the edit, so the hint appears when a
                // change starts while the text is already at the maximum length; nothing here
                // hides it again.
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

        accessKeyfield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(tmpLength), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions pass an empty source, which is returned unchanged so the edit is kept.
                if (source.equals("")) { // for backspace
                    return source;
                }
                // An inserted chunk is kept only if every character is a letter, digit, '@', '#',
                // '_', '.' or space; otherwise the whole chunk is dropped. Example: typing "a" is
                // kept, pasting "ab-c" inserts nothing.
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
                        // onTaskCompleted decides what follows the download; an empty
                        // viewerNotCompleted there means every viewer arrived.
                        DownloadTask downloadTask = new DownloadTask(ViewerActivity.this, mProgressDialog, onTaskCompleted, accessKey);
                        Map<String, ArrayList<String>> viewerCollect = new HashMap<>();
                        // The pending viewers are copied into a new map before viewerNotCompleted
                        // is cleared, so the task can fill viewerNotCompleted again with viewers
                        // that still fail.
                        viewerCollect.putAll(viewerNotCompleted);
                        viewerNotCompleted.clear();
                        downloadTask.execute(viewerCollect, viewerNotCompleted);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        selectedViewerInfoList.clear();
                        selectedViewerInfoListNoKey.clear();
                        selectedViewerInfoListWithKey.clear();
                        dialog.dismiss();
                        if (mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                        // Cancelling resumes the connection instead of leaving the viewer
                        // disconnected.
                        reconnectFlow();
                    }
                });
        // Clears the collected text so the next download check starts empty.
        alertMsg = new StringBuffer();
        return builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the keep-alive service started in onPause is running, the activity skips all
        // setup; onResume stops the service.
        if (isMyServiceRunning(KeepAliveService.class)) {
            return;
        }
        VKPreferenceManager pm = VKPreferenceManager.getInstance();
        String flowType;
        try {
            // An unset value or "true" selects the TCP flow (1), "false" the HTTP flow (0). On a
            // preference integrity failure the field keeps its default of 0.
            flowType = pm.getPreference(VKPreferenceManager.TCP_FAST_CONNECTION_IDX);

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
        // The tag receiver is registered for one device identity only; onDestroy unregisters it
        // under the same comparison.
        if (product_name.compareTo("ATEN VK330") == 0) {
            registerReceiver();
        }
        // Stored before any task starts, because handler callbacks reach the activity through
        // getInstance().
        instance = ViewerActivity.this;

        mInitializeUIDone = false;
        // The field initializer already created the handler; this recreates it only when onDestroy
        // of the same object had cleared it.
        if (myMessageHandler == null) {
            myMessageHandler = new CGIMessageHandler(instance);
        }

        Intent i = getIntent();
        this.viewerInfo = (ViewerInfo) i.getSerializableExtra("CurrentView");
        this.currentViewIdx = getIntent().getIntExtra("CurrentViewIdx", -1);

        if (MainApplication.isDemo()) {
            this.m_demoXmlPath = getIntent().getStringExtra("AssetXmlPath");
        }

        // The spinner cannot be cancelled by the user; each step of the flow dismisses it itself.
        mSpinner = new ProgressDialog(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setCancelable(false);

        mProgressDialog = new ProgressDialog(this, R.style.Theme_Aten_Dialog_Alert);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        boolean isAndroid11;
        // True only on API level 30 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            isAndroid11 = true;
        } else {
            isAndroid11 = false;
        }
        Log.e("VK", "Android11" + isAndroid11);
        // The frame listener is installed except on one device identity and on API 30. It redraws
        // through initializeUI when the visible frame size changes, but only while m_bFromOnCreate
        // is set; otherwise it just records the frame.
        if ((product_name.compareTo("ATEN VK320") != 0) && !isAndroid11) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            View decorView = getWindow().getDecorView();
                            Rect rect = new Rect(0, 0, 0, 0);
                            decorView.getWindowVisibleDisplayFrame(rect);
                            if (m_bFromOnCreate && (rect.height() != m_curRect.height() || rect.width() != m_curRect.width())) {
                                m_curRect = rect;
                                initializeUI(false, false);
                            } else {
                                m_curRect = rect;
                            }
                        }
                    });
        }

        // Without an intent viewer, the last saved viewer is restored. When that fails too, a
        // parser error alert leads back to the viewer list and onCreate returns before the task
        // callback is set.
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
                // A restored viewer gets its connection list from its XML file.
                // prepareConnectIp(false) then fills the queue without starting any task, because
                // it only starts one when its argument is true.
                parseConnectionList(viewerInfo);
                bAutoRetry = true;
                prepareConnectIp(false);
            }
        } else {
            if (!MainApplication.isDemo()) {
                parseConnectionList(viewerInfo);
                // Non-demo starts expect the list screen to pass the queue as an Object[] in
                // "ConnectQ". Only String entries are added, and duplicates are skipped.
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

            // True only for a fresh open where no page is current; a page kept from an earlier
            // instance leaves it false.
            if (MainApplication.getCurrentPage() == null) {
                m_bFromOnCreate = true;
            }
        }
        // Runs after a DownloadTask. When every viewer arrived, the viewer list is reloaded,
        // viewerInfo is replaced by the downloaded entry with the same path, and the GUI is drawn
        // again from the start page. Otherwise the access key dialog is shown again with the
        // failed id.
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
                        for (ViewerInfo view : viewerInfos) {
                            if (viewerInfo.getViewerPath().equals(view.getViewerPath())) {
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
        // The wake mode (preference 29) defaults to 0, wake by sensor, when it is unset, unreadable or not a
        // number, as RadarHandler and the settings screen take an unset value on the VK330A.
        int keepAlivePeriod = 0;
        try {
            keepAlivePeriod = Integer.parseInt(VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX));
        } catch (FileIntegrityException | NumberFormatException e) {
        }
        // On the VK330A with wake mode 0, each callback from the radar handler restarts the sleep
        // timer on the UI thread, just as a touch does.
        if (MainApplication.IsATENDeviceVK330A() && keepAlivePeriod == 0) {
            // Add listener
            MainApplication.getRadarHandler().setListener(()->{
                runOnUiThread(()->{
                    restartTimer();
                });
            });
        }
    }

    /**
     * Compares the class name against every running service. The lifecycle methods use it to tell
     * that the keep-alive service from onPause is still active.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// While the keep-alive service is running, onStart leaves the window and preferences
		// untouched.
		if(isMyServiceRunning(KeepAliveService.class)) {
			return;
		}
		if (myMessageHandler == null) {
			myMessageHandler = new CGIMessageHandler(this);
		}
		if(!m_bFromOnCreate) {
			m_bFromOnCreate = false;
		}

		VKPreferenceManager preMng = VKPreferenceManager.getInstance();
		try {
			// An unset AUTO_SEARCH preference means no discovery retry.
			String strAutoRetry = preMng.getPreference(VKPreferenceManager.AUTO_SEARCH_IDX);
			if(strAutoRetry == "") {
				bAutoRetrySetting = false;
			}
			else {
				bAutoRetrySetting = Boolean.valueOf(strAutoRetry);
			}
		} catch (FileIntegrityException e) {
			Dialog alert = e.createBackToStartPageAlert(ViewerActivity.this);
			alert.show();
			// A preference integrity failure shows the back-to-start alert and skips the rest of
			// onStart.
			return;
		}

		try{
			String strValue = preMng.getPreference(VKPreferenceManager.DEMO_MODE_IDX);
			if(strValue == "") {
				bDemoMode = false;
			}
			else {
				bDemoMode = Boolean.valueOf(strValue);
			}
		}
		catch (FileIntegrityException e) {

		}

		String strSetting = "";
		try {
			strSetting = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.SLEEP_MODE_OPTION_IDX);
		} catch (FileIntegrityException e) {

		}

		// "Auto Lock" or "1" lets the screen turn off; any other value, including an unreadable
		// one, keeps it on.
		if(strSetting.compareTo("Auto Lock") == 0 || strSetting.equals(String.valueOf(1)) ) {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		Window window = this.getWindow();
		// The flag lets the window draw its own status bar background, which is set to black.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.BLACK);
	    //Save last Class
	    try {
	    	if(!MainApplication.isDemo()) {
				// Stores this activity's class name under START_VIEW_IDX; demo runs leave the
				// stored value unchanged.
				VKPreferenceManager.getInstance().putPreference(VKPreferenceManager.START_VIEW_IDX, ViewerActivity.class.toString());
			}
		} catch (FileIntegrityException e) {
			Dialog alert = e.createBackToStartPageAlert(ViewerActivity.this);
			alert.show();
			return;
		}
		Log.d("VK", "onStart");
		try{
			String strHide = preMng.getPreference(VKPreferenceManager.FLOATING_RBS_IDX);
			String strShow = preMng.getPreference(VKPreferenceManager.FLOATING_APP_LIST_IDX);

			// The floating button appears when either preference equals STRING_TRUE_DEF.
			if(strHide.compareTo(NormalDefine.STRING_TRUE_DEF)==0 || strShow.compareTo(NormalDefine.STRING_TRUE_DEF)==0) {
				MainApplication.showFloatingButton(ViewerActivity.this);
			}

		}
		catch (FileIntegrityException e) {
			Dialog alert = e.createBackToStartPageAlert(ViewerActivity.this);
			alert.show();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The activity registers itself with MainApplication first, so clearReferences in onPause
		// can tell whether it is still the current one.
		MainApplication.setCurrentActivity(this);
		m_bImmActive = false;
		// Resuming counts as user activity and restarts the sleep timer.
		restartTimer();
		// Coming back while the keep-alive service runs stops the service and returns without
		// registering a receiver.
		if(isMyServiceRunning(KeepAliveService.class)) {
			if(keepAliveService!=null) {
				keepAliveService.stopKeepAliveService(ViewerActivity.this);
			}
			return;
		}
		Log.e("getRes", "onResume");

		if (myMessageHandler == null) {
			myMessageHandler = new CGIMessageHandler(this);
		}

		// isNetworkAlive may run disconnectFlow as a side effect when offline; the receiver is
		// registered only when it returns true.
		if (!MainApplication.isDemo() && isNetworkAlive() && !bDemoMode) {
			mReceiver = new NetworkReceiver();
			registerReceiver(mReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			activityVisible = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus gains are ignored while the input method was active. A changed visible frame
		// triggers a redraw, and a UI not yet drawn is drawn here. Both calls pass isReconnect
		// true, so each successful draw also starts a background reconnect. After a successful
		// draw from the size check, mInitializeUIDone is true and the second call is skipped.
		if (hasFocus && !m_bImmActive) {
			Rect rectgle = new Rect(0, 0, 0, 0);
			Window window = getWindow();
			View decorView = window.getDecorView();
			Rect contentRect = new Rect(0, 0, 0, 0);
			decorView.getWindowVisibleDisplayFrame(contentRect);
			if ((contentRect.height() != m_curRect.height())
					|| (contentRect.width() != m_curRect.width())) {
				m_curRect = contentRect;
				initializeUI(true, false);
			}
			if(!mInitializeUIDone) {
				initializeUI(true, false);
			}
		}
		// Losing focus while the keyboard is active marks it, so the later focus gain does not
		// redraw.
		if (!hasFocus && imm.isActive()) {
			m_bImmActive = true;
		}
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// While the keep-alive service runs, the reconnect is left to onResume and later events.
		if(isMyServiceRunning(KeepAliveService.class)) {
			return;
		}
		if (myMessageHandler == null) {
			myMessageHandler = new CGIMessageHandler(this);
		}
		Log.d("VK", "onRestart");
		// Allows one discovery retry for the reconnect started below.
		bAutoRetry = true;
		// Returning from the background online and outside demo mode always reconnects in the
		// background.
		if (!MainApplication.isDemo() && isNetworkAlive() && !bDemoMode) {
			activityVisible = true;
			setBgReconnecting(true);
			Log.e("VK", "startBgReconnect11");
			startBgReconnect();
		}
	}

	public void prepareConnectIp(boolean isNoResponseVK) {
		IpMappingTable imTable = IpMappingTable.getInstance();
		mConnectQ.clear();
		StringBuffer msg = new StringBuffer();

		// Without a viewer or connection list, a parser error alert leads back to the viewer list;
		// Looper.prepare and Looper.loop let the dialog run on a thread without a looper.
		if(viewerInfo == null || viewerInfo.getConnectionList() == null) {
			if(Looper.myLooper()==null) {
				Looper.prepare();
			}
			AlertDialog.Builder builder = new VKAlertBuilder(this);
			LayoutInflater inflater = getLayoutInflater();
			View mView = inflater.inflate(R.layout.dialog_alert, null);

			TextView textAlert = (TextView) mView.findViewById(R.id.alertMsg);
			StringBuffer alertMsg = new StringBuffer();
			String str = getResources().getString(R.string.xml_parser_error);

			alertMsg.append(str);
			textAlert.setText(alertMsg.toString());
			builder.setView(mView)
					.setNeutralButton(
							R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									Intent intent = new Intent();
									intent.setClass(ViewerActivity.this, ViewerListActivity.class);
									startActivity(intent);
									ViewerActivity.this.finish();
								}
							});
			if(this.alertDialog != null && this.alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			this.alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			this.alertDialog.show();
			Looper.loop();
		}

		boolean isAnyIPPass = false;
        for (ControllerInfo cInfo : viewerInfo.getConnectionList()) {
            IpMappingRecord mappingRecord =
                    imTable.getMappingRecord(cInfo.getDid());
			StringBuilder temp = new StringBuilder();
			if (mappingRecord != null) {
				if (!mappingRecord.getLanIp().isEmpty()) {
					if(!mConnectQ.contains(mappingRecord.getLanIp())) {
						mConnectQ.add(mappingRecord.getLanIp());
					} else {
						MainApplication.appendLogWithId("lanIp duplicate", "00001008");
					}
				}
				if (!mappingRecord.getWanIp().isEmpty()) {
					if(!mConnectQ.contains(mappingRecord.getWanIp())) {
						mConnectQ.add(mappingRecord.getWanIp());
					} else {
						MainApplication.appendLogWithId("wanIp duplicate", "00001008");
					}
				}
				// A record with neither a LAN nor a WAN address produces the same "input manage
				// IP" message as a missing record.
				if (mappingRecord.getLanIp().isEmpty()
						&& mappingRecord.getWanIp().isEmpty()) {
					temp.append(getResources().getString(
							R.string.IDALERT_INPUT_MANAGE_IP)).append("\nID:")
							.append(cInfo.getDid()).append("\n");
					MainApplication.appendLogWithId(temp.toString(), "10001083");
					msg.append(temp.toString());
				} else {
					isAnyIPPass = true;
				}
			} else { // mappingRecord = null
				temp.append(getResources().getString(
						R.string.IDALERT_INPUT_MANAGE_IP)).append("\nID:")
						.append(cInfo.getDid()).append("\n");
				MainApplication.appendLogWithId(temp.toString(), "10001083");
				msg.append(temp.toString());
			}
		}

		// At least 1 extender port can reach, than don't need the error message
		if (isAnyIPPass) {
			msg.delete(0, msg.length());
		}


		String alertStr = msg.toString();

        if (!alertStr.isEmpty()) {
			// Called from onDiscoveryDone, which clears bAutoRetry first, so a second discovery
			// does not follow from there.
			if(bAutoRetrySetting && bAutoRetry && isNoResponseVK)
				sendDiscovery();
			else
				showAlert(getResources().getString(R.string.IDS_INFORMATION), alertStr, "", false);
		} else {
			if(bAutoRetry && bAutoRetrySetting&&isNoResponseVK) {
				sendDiscovery();
			} else {
				// isNoResponseVK true starts a CONNECT-type GetInfoTask on the rebuilt queue;
				// false only fills the queue.
				if(isNoResponseVK) {
					mGetInfoTask = (GetInfoTask) new GetInfoTask(mConnectQ,
				 		    2, GetInfoTask.Type.CONNECT, mSpinner)
				 		    .execute(myMessageHandler, null, null);
					mSpinner.setCanceledOnTouchOutside(false);
					mSpinner.setCancelable(false);
					isBgReconnecting();
				}
				Log.i("VK", "##############################################");
			}
		}
	}

	@Override
	protected void onPause(){
		//Start keep alive service
		activityVisible = false;
		// Every pause starts a new keep-alive service. onCreate, onStart, onResume and onRestart
		// check for it to tell a return from the background.
		keepAliveService = new KeepAliveService();
		keepAliveService.startKeepAliveService(ViewerActivity.this);
		// Unregisters this activity from MainApplication only if it is still the current one.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// m_bFromOnCreate is kept while the keep-alive service runs, so a page redraw on return
		// can still happen.
		if(!isMyServiceRunning(KeepAliveService.class))
			m_bFromOnCreate = false;
		if(m_sleepTimer != null)
			m_sleepTimer.cancel();
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		// Cancelling and purging the timer drops any pending sleep task with the activity.
		if(m_sleepTimer != null) {
			m_sleepTimer.cancel();
			m_sleepTimer.purge();
		}

		if(keepAliveService!=null) {
			keepAliveService.stopKeepAliveService(ViewerActivity.this);
		}
		activityVisible = false;
		m_bFromOnCreate = false;
		if(myMessageHandler != null){
			Log.e("getRes", "myMessageHandler destroy");
			// Dropping the handler reference means onCreate builds a new one if this object is
			// created again.
			myMessageHandler = null;
		}
		if (mDiscoveryTask != null) {
			mDiscoveryTask.cancelThread();
			mDiscoveryTask.cancel(true);
			mDiscoveryTask = null;
		}

		if (mViewerSyncTask != null) {
			mViewerSyncTask.cancelAllThread();
			mViewerSyncTask.cancel(true);
			mViewerSyncTask = null;
		}

		if (mExtStatusTask != null) {
			mExtStatusTask.cancelAllThread();
			mExtStatusTask.cancel(true);
			mExtStatusTask = null;
		}

		// Demo runs have no connection to end; otherwise background reconnect is stopped before
		// the disconnect.
		if(!MainApplication.isDemo() && !bDemoMode) {

			if (this.isBgReconnecting()) {
				this.stopBgReconnect();
			}
			Log.e("VK", "sendDisconnect2");
			sendDisconnect();
		}

		if (bgReconnectThread != null) {
			bgReconnectThread.interrupt();
			bgReconnectThread = null;
		}

		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
		if(alertDialog != null && this.alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if(passwordDialog != null && this.passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
		if(exitDialog != null && this.exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		if (mGetInfoTask != null) {
			mGetInfoTask.cancelThread();
			mGetInfoTask.cancel(true);
			mGetInfoTask = null;
		}

		if (mGuiChksumTask != null) {
			mGuiChksumTask.cancelThread();
			mGuiChksumTask.cancel(true);
			mGuiChksumTask = null;
		}

		// The TCP keep-alive is stopped here without cancelling the task itself.
		if (mKeepAliveTCPTask != null) {
			mKeepAliveTCPTask.stop();
			mKeepAliveTCPTask = null;
		}

		if (mKeepAliveTask != null) {
			mKeepAliveTask.cancelAllThread();
			mKeepAliveTask.cancel(true);
			mKeepAliveTask = null;
		}

		stopVEPreviewTask();
		stopAllStreaming();

		// Clears MainApplication's meeting data when the viewer closes.
		MainApplication.m_currentMeetingData.clear();
		// Must use the same identity check as onCreate, because unregistering a receiver that was
		// never registered throws.
		if(DeviceInfo.getDeviceIdentify().compareTo("ATEN VK330") == 0) {
			unregisterReceiver(getIdReceiver);
		}
		Log.e("VK", "onPause End");
		MainApplication.appendLog("Enter background");
		clearReferences();
		// Releases the views of every object in the GUI book.
		if(objectBook != null) {
			objectBook.destroyUIObjects(false);
		}
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_viewer, menu);
		return true;
	}

	/**
	 * Does nothing when no page is current.
	 */
	public void stopAllStreaming() {
		if(MainApplication.getCurrentPage() != null)
			MainApplication.getCurrentPage().stopAllStreaming();

	}
	
	public void stopAllBtnVideo() {
		if(MainApplication.getCurrentPage() != null)
			MainApplication.getCurrentPage().stopAllBtnVideo();

	}

	/**
	 * The LAYOUT flags keep content laid out as if the bars were hidden, so showing or hiding them
	 * does not resize the page. IMMERSIVE keeps the bars hidden until the user swipes them in.
	 */
	public void hideSystemUi(){
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		        	    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		        	    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		        	    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	public void showSystemUi(){
		View decorView = getWindow().getDecorView();

		int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
  
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies an asset path into the files directory, recursing into directories. A path whose
	 * listing is empty is treated as a file. Directories whose path starts with "images", "sounds"
	 * or "webkit" are neither created nor entered.
	 */
	private void copyFileOrDir(String path) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			Log.i("tag", "copyFileOrDir() " + path);
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path);
			} else {
				String fullPath = TARGET_BASE_PATH + path;
				Log.i("tag", "path=" + fullPath);
				File dir = new File(fullPath);
				if (!dir.exists() && !path.startsWith("images")
						&& !path.startsWith("sounds")
						&& !path.startsWith("webkit")) {
					if (!dir.mkdirs())
						Log.i("tag", "could not create dir " + fullPath);
				}
				for (int i = 0; i < assets.length; ++i) {
					String p;
					// Top-level entries are joined without a separator; deeper entries get the
					// parent path and "/".
					if (path.equals(""))
						p = "";
					else
						p = path + "/";

					if (!path.startsWith("images") && !path.startsWith("sounds")
							&& !path.startsWith("webkit"))
						copyFileOrDir(p + assets[i]);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}

	/**
	 * Copies one asset into the files directory with a 1 KB buffer. A ".jpg" suffix is stripped
	 * from the target name, so "GUI/a.jpg" becomes TARGET_BASE_PATH + "GUI/a". Errors are only
	 * logged.
	 */
	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			Log.i("tag", "copyFile() " + filename);
			in = assetManager.open(filename);
			if (filename.endsWith(".jpg"))
				newFileName = TARGET_BASE_PATH
						+ filename.substring(0, filename.length() - 4);
			else
				newFileName = TARGET_BASE_PATH + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + newFileName);
			Log.e("tag", "Exception in copyFile() " + e.toString());
		}

	}

	/**
	 * Reads <viewerPath><viewerName>/CMPTInfo. A missing file is logged and null is returned;
	 * onGetFeatureDone then skips the project and raw checks.
	 */
	public CMPT_Info_Table parseCMPTInfo() {
		FileInputStream fis;
		String cmptInfoPath = viewerInfo.getViewerPath()
				+ viewerInfo.getViewerName() + "/CMPTInfo";
		File file = new File(cmptInfoPath);
		CMPT_Info_Table tmpCMPTInfoTb = null;
		try {
		    fis = new FileInputStream(file);
		    CMPTInfoFileParser cmptInfoParser = new CMPTInfoFileParser();
		    tmpCMPTInfoTb = cmptInfoParser.parseCMPTInfoFile(fis);
		    fis.close();
		} catch (FileNotFoundException e) {
			MainApplication.appendLogWithId("Compatibility file not found.", "00030003");
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return tmpCMPTInfoTb;
	}

	/**
	 * Reads the viewer file, takes the scramble maps and structure version from its header,
	 * decodes the XML and stores the parsed controller list on the activity's viewerInfo, which is
	 * the object both callers pass in. Returns -1 when the file does not exist, 0 otherwise.
	 */
	public int parseConnectionList(ViewerInfo vInfo) {
		File xmlFile = new File(vInfo.getXmlPath());

		if(!xmlFile.exists()) {
			return -1;
		}

		byte data[] = new byte[(int) xmlFile.length()];

		try{
			FileInputStream fin = new FileInputStream(xmlFile);
			fin.read(data);
			fin.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    HeaderParser hp = new HeaderParser();
	    HeaderInfo hInfo = hp.parseScrambleHeader(data);
		// The first byte of the structure version is the version handed to the decoder.
		byte structVer = hInfo.getStructureVer()[0];

		byte[] plainXML = ScrambleWrapper.getInstance()
				.getXMLDataFromFile(vInfo.getXmlPath(),
						hInfo.getScrambleKeyMap().x,
						hInfo.getScrambleKeyMap().y,
						hInfo.getScrambleDataMap().x,
						hInfo.getScrambleDataMap().x,
						(int) structVer, hInfo.getApVersion());

		VKXmlParser parser = new VKXmlParser();
		ByteArrayInputStream byteArray = new ByteArrayInputStream(plainXML);

		ArrayList<ControllerInfo> cInfoList = parser.parseConnectionList(byteArray);
		viewerInfo.setConnectionList(cInfoList);

	    return 0;
	}



    /**
     * Loads the GUI file, checks its header (checksum and structure version), decodes it and
     * replaces objectBook. Returns -1 when the file is absent or unreadable, fails the checksum or a
     * structure version check, or the parser gives no object book, otherwise 0. The caller shows the
     * error.
     */
    public int parseGui(ViewerInfo viewerInfo) {
        String xmlPath;
        byte[] xmlByte = null;
        if (MainApplication.isDemo()) {
            try {
                xmlPath = viewerInfo.getXmlPath();
                // demo GUI is read from the assets, a given demo xml path wins over the viewer's own
                String assetXmlPath = !m_demoXmlPath.equals("") ? m_demoXmlPath : xmlPath;
                InputStream in = MainApplication.getContext().getAssets().open(assetXmlPath);
                xmlByte = new byte[in.available()];
                in.read(xmlByte);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                StringBuffer buffer = new StringBuffer(); //use buffer save string
                buffer.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES));

                MainApplication.appendLogWithId(buffer.toString(), "20001008");

                //build AlertDialog
                final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(view)
                        .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
                return -1;
            }
        } else {
            xmlPath = viewerInfo.getXmlPath();

            File file = new File(xmlPath);

            if (!file.exists()) {
                StringBuffer buffer = new StringBuffer(); //use buffer save string
                buffer.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES));

                MainApplication.appendLogWithId(buffer.toString(), "20001008");

                //build AlertDialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(view)
                        .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
                return -1;
            }

            // The buffer is sized to the file, and the header parser below reads from it.
            xmlByte = new byte[(int) file.length()];

            try {
                FileInputStream in = new FileInputStream(file);
                in.read(xmlByte);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                StringBuffer buffer = new StringBuffer(); //use buffer save string
                buffer.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES));

                MainApplication.appendLogWithId(buffer.toString(), "20001008");

                //build AlertDialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));
                builder.setView(view)
                        .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
            }
        }

        //CRC check & data type checking
        HeaderParser headerParser = new HeaderParser();
        // The header gives the checksum flag, the structure version bytes, the scramble maps and
        // the app version used below.
        HeaderInfo headerInfo = headerParser.parseScrambleHeader(xmlByte);

        byte[] verByte = headerInfo.getStructureVer();

        // Byte 0 of the structure version is the major version, byte 5 the minor version.
        byte majorvar = verByte[0];
        byte minorVer = verByte[5];


        if (!headerInfo.bChecksum) {
            StringBuffer buffer = new StringBuffer(); //use buffer save string
            buffer.append(getResources().getString(R.string.IDALERT_CRC_CHECKSUM_NOT_MATCH));

            MainApplication.appendLog(buffer.toString());

            //build AlertDialog
            final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(buffer);
            TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
            alertTitle.setText(getString(R.string.IDS_INFORMATION));
            builder.setView(view)
                    .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
            return -1;
        }

        // Only major 1 with minor 1 to 3 passes both checks. Example: 1.4 or 2.x gives
        // IDALERT_OLD_PREF, 1.0 or 0.x gives IDALERT_VIEWER_NOT_SUPPORT. Bytes above 127 turn
        // negative when cast to int and so fall into the second check.
        if (1 < (int) majorvar || 3 < (int) minorVer) {
            StringBuffer buffer = new StringBuffer(); //use buffer save string
            buffer.append(getResources().getString(R.string.IDALERT_OLD_PREF));

            MainApplication.appendLogWithId(buffer.toString(), "10001079");

            //build AlertDialog
            final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(buffer);
            TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
            alertTitle.setText(getString(R.string.IDS_INFORMATION));
            builder.setView(view)
                    .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
            return -1;
        }

        if (1 > (int) majorvar || 1 > (int) minorVer) {
            StringBuffer buffer = new StringBuffer(); //use buffer save string
            buffer.append(getResources().getString(R.string.IDALERT_VIEWER_NOT_SUPPORT));

            MainApplication.appendLogWithId(buffer.toString(), "10001080");

            //build AlertDialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(buffer);
            TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
            alertTitle.setText(getString(R.string.IDS_INFORMATION));

            builder.setView(view)
                    .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
            return -1;
        }


        // Demo viewers have their GUI assets copied into the files directory, and the XML path is
        // prefixed with that directory only if it does not already contain it, so repeated calls
        // do not double the prefix.
        if (MainApplication.isDemo()) {
            copyFileOrDir(viewerInfo.getViewerPath() + "/GUI");
            String cmpPath = viewerInfo.getXmlPath();
            String assetPath = TARGET_BASE_PATH;
            if (!cmpPath.contains(assetPath)) {
                viewerInfo.setXmlPath(assetPath + viewerInfo.getXmlPath());
            }
        }

        // parser
        byte[] rawData = ScrambleWrapper.getInstance().getXMLDataFromFile(viewerInfo.getXmlPath(),
                headerInfo.getScrambleKeyMap().x,
                headerInfo.getScrambleKeyMap().y,
                headerInfo.getScrambleDataMap().x,
                headerInfo.getScrambleDataMap().x,
                (int) majorvar,
                headerInfo.getApVersion());

        VKXmlParser parser = new VKXmlParser();
        InputStream is = new ByteArrayInputStream(rawData);
        String result = new String(rawData);
        //clean before parse xml
        if (objectBook != null) {
            objectBook.destroyUIObjects(false);
        }
        objectBook = parser.parseXml2(result, viewerInfo.getResPath());
        if (null == objectBook)
            return -1;

        return 0;
    }

    /**
     * Sets the looked-up page as current, even when it is null, then compares the page's declared
     * memory size with free memory. With enough memory it builds the page's objects on a fresh
     * activity_viewer layout, including the connection status icon. With too little it shows an
     * alert instead.
     */
    public void drawPage(String tempPageId) {
        UIObject page = objectBook.lookupUIObject(tempPageId);
        MainApplication.setCurrentPage((UIPage) page);

        //add for limit memory usage
        if (page != null) {
            // The declared size is compared against availMem, which is in bytes. Example: a page
            // declaring 300000000 with 250000000 bytes free gets the low memory alert.
            long pageMemSize = Long.parseLong(((UIPage) page).getMemorySize());
            ActivityManager a = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            a.getMemoryInfo(mi);
            long availableMem = mi.availMem;

            if (availableMem <= pageMemSize) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(getResources().getString(R.string.IDALERT_MEMORY_NOT_ENOUGH));

                MainApplication.appendLogWithId(buffer.toString(), "10001001");

                //build AlertDialog
                final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(buffer);
                TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
                alertTitle.setText(getString(R.string.IDS_INFORMATION));

                // For the start page the alert offers Back, which disconnects and leaves, or
                // Continue, which draws the page anyway; other pages only get OK and stay undrawn.
                if (objectBook.getStartPage().getObjId().equals(tempPageId)) {
                    builder.setView(view)
                            .setPositiveButton(R.string.IDS_BACK_WELCOME, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mKeepAliveTCPTask != null) {
                                        mKeepAliveTCPTask.stop();
                                        mKeepAliveTCPTask = null;
                                    }

                                    Log.e("VK", "sendDisconnect3");
                                    sendDisconnect();

                                    onBackPressed();
                                }
                            });
                    builder.setView(view)
                            .setNegativeButton(R.string.IDS_CONTINUE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    // Continue destroys the current page's objects and rebuilds
                                    // them; unlike the normal path, this layout gets no connection
                                    // status icon.
                                    MainApplication.getCurrentPage().destroyObject(false);
                                    objectBook.createUIObjectsByPage(tempPageId);
                                    LayoutInflater li = (LayoutInflater) MainApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View view = li.inflate(R.layout.activity_viewer, null);
                                    RelativeLayout rl = (RelativeLayout) view;

                                    rl.addView(MainApplication.getCurrentPage().getObjView());

                                    if (objectBook.getStartPage().getObjId().equalsIgnoreCase(tempPageId)) {
                                        if (MainApplication.isDemo()) {
                                            attachQuitDemoButton(rl);
                                        }
                                    }
                                    m_initialScriptBtn = null;
                                    // Adds each object's view on top of the page view and keeps
                                    // the last button flagged for an initial script.
                                    for (UIObject obj : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
                                        if (obj.getObjView() != null) {
                                            rl.addView(obj.getObjView());
                                        }
                                        if (obj instanceof UIButton) {
                                            UIButton _btn = (UIButton) obj;

                                            if (_btn.getButtonProperties().getInitialScript() == 1) {
                                                m_initialScriptBtn = _btn;
                                            }
                                        }
                                    }
                                    if (MainApplication.isDemo()) {
                                        attachQuitDemoButton(rl);
                                    }
                                    setContentView(view);
                                }
                            });
                } else {
                    builder.setView(view)
                            .setNegativeButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();

                //dialog can only be closed through its buttons
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                objectBook.createUIObjectsByPage(tempPageId);
                LayoutInflater li = (LayoutInflater) MainApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new root layout is inflated for each draw, and setContentView then replaces
                // the whole screen.
                View view = li.inflate(R.layout.activity_viewer, null);
                RelativeLayout rl = (RelativeLayout) view;
                rl.addView(MainApplication.getCurrentPage().getObjView());

                // The status icon is added after the page view and before the object views.
                attachConnectStatusIcon(rl);

                if (objectBook.getStartPage().getObjId().equalsIgnoreCase(tempPageId)) {
                    if (MainApplication.isDemo()) {
                        attachQuitDemoButton(rl);
                    }
                }
                m_initialScriptBtn = null;
                // Object views are added in book order, so later objects draw above earlier ones;
                // the last button with initial script flag 1 is kept.
                for (UIObject obj : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
                    if (obj.getObjView() != null) {
                        rl.addView(obj.getObjView());
                    }
                    if (obj instanceof UIButton) {
                        UIButton _btn = (UIButton) obj;

                        if (_btn.getButtonProperties().getInitialScript() == 1) {
                            m_initialScriptBtn = _btn;
                        }
                    }
                }
                if (MainApplication.isDemo()) {
                    attachQuitDemoButton(rl);
                }

                setContentView(view);
            }
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        // Each touch-down anywhere in the activity restarts the sleep timer. The event still goes
        // through normal dispatch, so touches are not consumed here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //User is interacting with the screen, restart the sleep timer
            Log.e("Timer restart", "activity");
            restartTimer();
        }


        return super.dispatchTouchEvent(ev);
    }

    /**
     * Decodes the GUI, sets the orientation, draws a page, logs the sizes and restarts the sleep
     * timer, then starts the connection. isReconnect false starts ClearMsgTask on the queue; true
     * starts a background reconnect. _isFromWelcomePage forces the start page.
     */
    public void initializeUI(boolean isReconnect, boolean _isFromWelcomePage) {

        Log.e("VK11", "initial");

        if (isReconnect) {
            // A reconnect empties MainApplication.mLruCache before the GUI is decoded again.
            MainApplication.mLruCache.evictAll();
        }
        mInitializeUIDone = false;
        new Date().getTime();
        int result = parseGui(viewerInfo);
        if (result == -1 || objectBook == null) {
            // On a decode failure a parser error alert leads back to the viewer list;
            // Looper.prepare and Looper.loop let the dialog run on a thread without a looper.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
            alertMsg.setText(new StringBuffer().append(getResources().getString(R.string.xml_parser_error)).toString());

            builder.setView(view)
                    .setNeutralButton(R.string.IDS_OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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

            //dialog can only be closed through its button
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            Looper.loop();
        } else {
            //hardcode setRequestedOrientation by gui width height
            if (objectBook.getLayoutWidth() >= objectBook.getLayoutHeight()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Opening from the welcome page, or having no current page, starts from the start
            // page.
            if (_isFromWelcomePage || MainApplication.getCurrentPage() == null) {
                MainApplication.setCurrentPage(objectBook.getStartPage());
            }

            // A GUI without a start page shows a parser error; touches on that dialog also restart
            // the sleep timer.
            if(objectBook.getStartPage() == null){
                final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                alertMsg.setText(new StringBuffer().append(getResources().getString(R.string.xml_parser_error)).toString());

                builder.setView(view)
                        .setNeutralButton(R.string.IDS_OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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

                //dialog can only be closed through its button
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.getWindow().getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        restartTimer();
                        return false;
                    }
                });
                alertDialog.show();
                return;
            }

            if (MainApplication.getCurrentPage() == null) {
                // With no current page, the start page is drawn.
                drawPage(objectBook.getStartPage().getObjId());
            } else {
                // Draw the current page only if the new object book still contains it,
                // otherwise fall back to the start page
                if (objectBook.lookupUIObject(MainApplication.getCurrentPage().getObjId()) == null) {
                    drawPage(objectBook.getStartPage().getObjId());
                } else {
                    drawPage(MainApplication.getCurrentPage().getObjId());
                }
            }

            MainApplication.appendLog("Device Resolution: Width=" + MainApplication.getActivityDisplaySize().x +
                    ", Height=" + MainApplication.getActivityDisplaySize().y +
                    "\nPage size: Width=" + MainApplication.getCurrentPage().getWidth() +
                    ", Height=" + MainApplication.getCurrentPage().getHeight());

            // The sleep timer runs only in screen saver mode; an earlier timer is cancelled and
            // purged before the new one starts.
            if (VKPreferenceManager.IsScreenSaverMode()) {
                if (m_sleepTimer != null) {
                    m_sleepTimer.cancel();
                    m_sleepTimer.purge();
                }
                m_sleepTimer = null;
                m_sleepTimer = new SleepModeTimer();
                m_sleepTimer.startTimer();
            }
            mInitializeUIDone = true;
            new Date().getTime();

            // Demo runs stop here, after drawing, without any connection task.
            if(MainApplication.isDemo() || bDemoMode){
                return;
            }
            Log.e("VK", "CLEAR_MSG initialize UI");
            if (!isReconnect) {
                // The first connection step for a non-reconnect draw; its result arrives as
                // CLEAR_MESSAGE_DONE in onClearMsgDone.
                ClearMsgTask clearMsgTask = new ClearMsgTask(mConnectQ, 0, mSpinner);
                clearMsgTask.execute(myMessageHandler, null, null);
            } else {
                Log.e("VK","reconnect flow not clear msg");

                // Marking the reconnect first makes later failures in the chain restart it instead
                // of showing the disconnect alert.
                setBgReconnecting(true);

                Log.e("VK","startBgReconnect12");
                startBgReconnect();
            }
        }
    }

    /**
     * Switches to another page only when the id names a UIPage. It stops web views, draws the
     * page, restarts previews, control assist and videos for the new page's objects, and runs the
     * page's initial script once.
     */
    public void jumpPage(String tempPageId) {
        final UIObject obj = objectBook.lookupUIObject(tempPageId);
        if (obj != null && obj instanceof UIPage) {
            stopWebView();

            drawPage(tempPageId);
            MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
            stopVEPreviewTask();
            startVEPreviewTask();
            startCtrlAssist(MainApplication.getCurrentPage().getObjectBook().getObjects());
            startVideos(MainApplication.getCurrentPage().getObjectBook().getObjects());
            for (UIObject obj2 : MainApplication.getCurrentPage().getObjectBook().getObjects()) {
                if (obj2 instanceof UIButton) {
                    UIButton _btn = (UIButton) obj2;
                    if (_btn.getButtonProperties().getInitialScript() == 1) {
                        m_initialScriptBtn = _btn;
                    }
                }
            }

            if (m_initialScriptBtn != null) {
                // Script path is the viewer name with "_GUI" removed, plus "_Action/Script/" and
                // the button's file name. Example: "V_1_GUI" and "a.sh" give
                // "V_1_Action/Script/a.sh".
                String scriptPath = getCurrentViewerInfo().getViewerName().replace("_GUI", "") + "_Action/Script/" + m_initialScriptBtn.getPressProperty().getFileName();
                // Quick command sends the script over the TCP client; otherwise RunProgTask sends
                // it over HTTP to every queued address. Both report RUN_PROG_DONE to
                // onRunProgDone.
                if (MainApplication.isQuickCmd()) {
                    RunProgTCPTask task = new RunProgTCPTask(tcpClient, getConnectQ(), scriptPath, "1", m_initialScriptBtn, "-1");
                    task.execute(getMyMessageHandler(), null, null);
                } else {
                    RunProgTask task = new RunProgTask(getConnectQ(), scriptPath, objectBook);
                    task.execute(getMyMessageHandler(), null, null);
                }
                m_initialScriptBtn = null;
            }
        }
    }

    /**
     * Shows a page inside an iframe object. StartPageId is read as hexadecimal into the command's
     * object id; a string that is not hex returns silently. The frame must exist, and the page
     * must exist unless its id is 0.
     */
    public void jumpSubPage(String StartPageId, String FrameId) {
        int mObjId;

        ProtocolInfo tmpInfo = new ProtocolInfo();
        try {
            BigInteger bigInt = new BigInteger(StartPageId, 16);
            // intValue keeps the low 32 bits. Example: "1A" gives 26, and "1FFFFFFFF" gives -1.
            mObjId = bigInt.intValue();
            tmpInfo.setObjId(mObjId);
        } catch (Exception e) {
            return;
        }

        final UIObject obj = getInstance().objectBook.lookupUIObject(StartPageId);
        final UIObject uiiFrame = getInstance().objectBook.lookupUIObject(FrameId);

        // an object id of 0 is passed on even without a matching page
        if (uiiFrame == null || (obj == null && tmpInfo.getObjId() !=0)) {
            return;
        }

        final ProtocolInfo cmdInfo = tmpInfo;
        // The frame content is updated on the UI thread, so this method can be called from other
        // threads.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiiFrame.updateContent(cmdInfo);
            }
        });
    }

  /**
   * Builds the exit confirmation. OK stops the TCP keep-alive, disconnects and leaves; Cancel
   * shows the shared alert again if it was showing when this dialog was built.
   */
  private AlertDialog createExitDialog() {
    final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
    // View
    LayoutInflater inflater = getLayoutInflater();
    View dialog_Layout = inflater.inflate(R.layout.dialog_alert, null);
    TextView alertMsg = (TextView) dialog_Layout.findViewById(R.id.alertMsg);
    alertMsg.setText(getString(R.string.IDALERT_EXIT_VIEWER_PAGE));
    TextView alertTitle = (TextView) dialog_Layout.findViewById(R.id.alertTitle);
    alertTitle.setText(getString(R.string.IDS_INFORMATION));
    alertMsg.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        Log.e("vkalert", "touch msg");
        restartTimer();
        return false;
      }
    });

    // Captured when the dialog is built, not when a button is clicked.
    boolean bShowAlertDialog = (alertDialog != null) ? alertDialog.isShowing() : false;
    builder.setView(dialog_Layout)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                if (ViewerActivity.this.mKeepAliveTCPTask != null) {
                  ViewerActivity.this.mKeepAliveTCPTask.stop();
                  ViewerActivity.this.mKeepAliveTCPTask = null;
                }
                Log.e("VK", "sendDisconnect4");
                ViewerActivity.this.sendDisconnect();
                exitViewer();
              }
            })
            .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bShowAlertDialog) alertDialog.show();
              }
            });

    // Only one exit dialog exists at a time; a showing one is dismissed before its replacement is
    // created.
    if (exitDialog != null) {
      if (exitDialog.isShowing())  exitDialog.dismiss();
    }
    exitDialog = builder.create();

    return exitDialog;
  }

  /**
   * Builds the admin password prompt used before leaving. The typed text must equal the stored
   * password exactly. A match disconnects and exits; a mismatch shows a toast, logs it and shows
   * the shared alert again if it had been showing.
   */
  private AlertDialog createPasswordDialog() {
    final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View dialog_Layout = inflater.inflate(R.layout.dialog_password, null);

    boolean bShowAlertDialog = (alertDialog != null) ? alertDialog.isShowing() : false;
    //set length for EditText
    int passwordLength = getResources().getInteger(R.integer.admin_password_length);
    final EditText editText = (EditText) dialog_Layout.findViewById(R.id.adminPwdField);
    // Input is cut at admin_password_length characters.
    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});

    builder.setView(dialog_Layout)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                VKPreferenceManager pm = VKPreferenceManager.getInstance();
                String adminPwd = null;
                try {
                  adminPwd = pm.getPreference(VKPreferenceManager.PWD_IDX);
                } catch (FileIntegrityException e) {
                  e.createBackToStartPageAlert(ViewerActivity.this).show();
                  return;
                }

                // Clicking an AlertDialog button closes the dialog, so after a wrong password the
                // prompt is gone and the user must start the exit again.
                if (!adminPwd.equals(editText.getText().toString())) {
                  Toast.makeText(ViewerActivity.this, getResources().getString(R.string.IDALERT_PASSWORD_CHECK_RETRY), Toast.LENGTH_LONG).show();
                  MainApplication.appendLogWithId(getString(R.string.IDALERT_PASSWORD_CHECK_RETRY), "00001039");
                  if (bShowAlertDialog) alertDialog.show();
                } else {
                  dialog.dismiss();
                  Log.e("VK", "sendDisconnect5");
                  ViewerActivity.this.sendDisconnect();
                  exitViewer();
                }
              }
            })
            .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bShowAlertDialog) alertDialog.show();
              }
            });

    if (passwordDialog != null) {
      if (passwordDialog.isShowing())  passwordDialog.dismiss();
    }
    passwordDialog = builder.create();

    return passwordDialog;
  }

  /**
   * Formats the remaining days into IDALERT_EXPIRE_REMINE and places the hint in the shared alert
   * slot, dismissing whatever it held.
   */
  private AlertDialog createExpireHintDialog(final int remian_days) {
    final AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
    LayoutInflater inflater = getLayoutInflater();
    View dialog_Layout = inflater.inflate(R.layout.dialog_alert, null);

    TextView alertMsg = (TextView) dialog_Layout.findViewById(R.id.alertMsg);
    alertMsg.setText(String.format(getResources().getString(R.string.IDALERT_EXPIRE_REMINE), remian_days));

    TextView alertTitle = (TextView) dialog_Layout.findViewById(R.id.alertTitle);
    alertTitle.setText(getString(R.string.IDS_INFORMATION));

    builder.setView(dialog_Layout)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    if (alertDialog != null) {
      if (alertDialog.isShowing()) alertDialog.dismiss();
    }
    alertDialog = builder.create();

    return alertDialog;
  }

  /**
   * Sizes the quit-demo button like the status icon, by the smaller of the two layout ratios
   * against 1024x768 times the scale ratio, and places it at the top right. A click turns demo
   * mode off and opens StartActivity.
   */
  public void attachQuitDemoButton(RelativeLayout imageLayout) {
    Point size = MainApplication.getActivityDisplaySize();    //real pixel size
    Log.d("VK", "Display size:" + size.toString());
    double ratio_w = (this.objectBook.getLayoutWidth() / 1024.0);
    double ratio_h = (this.objectBook.getLayoutHeight() / 768.0);
    double ratio_f = (ratio_w > ratio_h) ? ratio_h : ratio_w;


    BitmapFactory.Options dimensions = new BitmapFactory.Options();
    dimensions.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.demo_quit, dimensions);

    int dw = (int) (dimensions.outWidth * ratio_f * MainApplication.getScaleRatio());
    int dh = (int) (dimensions.outHeight * ratio_f * MainApplication.getScaleRatio());

    new BitmapDrawable(getResources(),
            MainApplication.decodeSampledBitmapFromResource(getResources(), R.drawable.demo_quit, dw, dh));

    ImageButton button = new ImageButton(MainApplication.getContext());
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dw, dh);
    Point off = MainApplication.getOffsetXY();
    int left = size.x - dw - off.x;
    int top = size.y - dh - off.y;
    rp.leftMargin = left;
    rp.topMargin = 0;
    button.setPadding(0, 0, 0, 0);
    button.setBackgroundResource(R.drawable.demo_quit);
    button.setLayoutParams(rp);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainApplication.setDemo(false);

        Intent intent = new Intent();
        intent.setClass(ViewerActivity.this, StartActivity.class);
        startActivity(intent);
        ViewerActivity.this.finish();
      }
    });

    // Darkens the background on press and clears it on release or cancel. Returning false leaves
    // the event to the click listener.
    button.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK removes the pointer index bits so multi-touch actions compare correctly.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN:{
            //If press down, we set the color filter to "blackish" color
            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.getBackground().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.DST_ATOP);
            v.invalidate();
            return false;
          }
          // Release and cancel fall through to the default branch, which returns false.
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            v.getBackground().clearColorFilter();
            v.invalidate();
          default:
            return false;
        }
      }
    });

    imageLayout.addView(button);
  }

  /**
   * Same sizing as the quit-demo button, but placed at the bottom right: the top margin is display
   * height minus button height minus the vertical offset. A click acts like Back, so it leads to
   * the exit or password prompt.
   */
  public void attachAccessKeyButton(RelativeLayout imageLayout) {
    Point size = MainApplication.getActivityDisplaySize();    //real pixel size
    Log.d("VK", "Display size:" + size.toString());
    double ratio_w = (this.objectBook.getLayoutWidth() / 1024.0);
    double ratio_h = (this.objectBook.getLayoutHeight() / 768.0);
    double ratio_f = (ratio_w > ratio_h) ? ratio_h : ratio_w;

    BitmapFactory.Options dimensions = new BitmapFactory.Options();
    dimensions.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.access_key, dimensions);

    int dw = (int) (dimensions.outWidth * ratio_f * MainApplication.getScaleRatio());
    int dh = (int) (dimensions.outHeight * ratio_f * MainApplication.getScaleRatio());
    BitmapDrawable dn = new BitmapDrawable(getResources(),
            MainApplication.decodeSampledBitmapFromResource(getResources(), R.drawable.access_key, dw, dh));
    Button button = new Button(MainApplication.getContext());
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dw, dh);
    Point off = MainApplication.getOffsetXY();
    int left = size.x - dw - off.x;
    int top = size.y - dh - off.y;
    rp.leftMargin = left;
    rp.topMargin = top;
    button.setPadding(0, 0, 0, 0);
    button.setBackground(dn);
    button.setLayoutParams(rp);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewerActivity.this.onBackPressed();
      }
    });

    button.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN: {
            //If press down, we set the color filter to "blackish" color
            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.getBackground().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.DST_ATOP);
            v.invalidate();
            return false;
          }
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            v.getBackground().clearColorFilter();
            v.invalidate();
          default:
            return false;
        }
      }
    });

    imageLayout.addView(button);
  }

  /**
   * Serializes viewerInfo into CURRENT_VIEWER_INFO in the files directory, deleting the old file
   * first; if that delete fails, nothing is written. onClearMsgDone calls it after each successful
   * clear step, and onCreate reads the file back.
   */
  public void saveCurrentViewerToFile() throws  IOException {
    File target_folder_file = new File(MainApplication.getContext().getFilesDir(), "CURRENT_VIEWER_INFO");
    if(target_folder_file.exists()){
      if(!target_folder_file.delete()) {
        return;
      }
    }
    ObjectOutputStream outputStream =null;
    try {
      outputStream = new ObjectOutputStream(new FileOutputStream(target_folder_file));
      outputStream.writeObject(viewerInfo);
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (outputStream != null) {
        outputStream.flush();
        outputStream.close();
        MainApplication.runSyncForVKDevice();
      }
    }
  }

  /**
   * Reads viewerInfo back from CURRENT_VIEWER_INFO. A missing file, unknown class or corrupt
   * stream is logged and leaves viewerInfo unchanged; other I/O errors reach the caller, which
   * onCreate catches.
   */
  public void loadCurrentViewerFromFile() throws IOException {
    File file = new File(MainApplication.getContext().getFilesDir(), "CURRENT_VIEWER_INFO");
    ObjectInputStream objectInputStream = null;
    try {
      objectInputStream = new ObjectInputStream(new FileInputStream(file));
      viewerInfo = (ViewerInfo) objectInputStream.readObject();
    } catch (FileNotFoundException | ClassNotFoundException | OptionalDataException | StreamCorruptedException e) {
      e.printStackTrace();
    } finally {
      if (objectInputStream != null) objectInputStream.close();
    }
  }

  /**
   * Back and long press both arrive here. Demo runs exit at once; otherwise a stored admin
   * password brings up the password prompt, and an empty one brings up the exit confirmation.
   */
  public void onLongPressed() {
    if (MainApplication.isDemo()) {
      exitViewer();
    } else {
      VKPreferenceManager pm = VKPreferenceManager.getInstance();
      try {
        String adminPwd = pm.getPreference(VKPreferenceManager.PWD_IDX);

        if (!adminPwd.isEmpty()) {
          AlertDialog alertDialog = createPasswordDialog();
          alertDialog.show();
        } else {
          AlertDialog alertDialog = createExitDialog();
          alertDialog.show();
        }
      } catch (FileIntegrityException e) {
        e.createBackToStartPageAlert(this).show();
      }
    }
  }

  /**
   * Same password check as onLongPressed, but without a stored password it exits at once, with no
   * confirmation.
   */
  public void onDisconnectBackPressed() {
    VKPreferenceManager pm = VKPreferenceManager.getInstance();
    try {
      String adminPwd = pm.getPreference(VKPreferenceManager.PWD_IDX);

      if (!adminPwd.isEmpty()) {
        AlertDialog alertDialog = createPasswordDialog();
        alertDialog.show();
      } else {
        exitViewer();
      }
    } catch (FileIntegrityException e) {
      e.createBackToStartPageAlert(this).show();
    }
  }

  @Override
  public void onBackPressed() {
    onLongPressed();
  }

  /**
   * Leaves the viewer for the viewer list without disconnecting; every caller has already run
   * sendDisconnect, directly or through disconnectFlow. It logs the decoded viewer name, tells the
   * module the name is empty, saves the log and empties the cache.
   */
  private void exitViewer() {
    String viewerDisplayName ="";
    try {
      // The second "_" token is decoded for the log; any failure leaves the display name empty and
      // logs that tokenizing failed.
      StringTokenizer viewerLabelTokens = new StringTokenizer(viewerInfo.getViewerName(), "_");
      if(viewerLabelTokens.hasMoreTokens()) {
        viewerLabelTokens.nextToken();
        String viewerName = viewerLabelTokens.nextToken();
        StringTransformer stringTransformer = new StringTransformer();
        viewerDisplayName = stringTransformer.hexToStringUnicode(viewerName);
      }
      else{
        viewerDisplayName = "";
      }
    }catch (Exception e){
      //not a normal viewername
      MainApplication.appendLog("Viewer name tokenize failed");
    }
    if(MainApplication.m_coapModule != null){
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("viewerName", "");
        String sJson = jsonObject.toString();
        MainApplication.m_coapModule.notifyViewerChanged(sJson);
      } catch (Exception e) {
      }
    }
    MainApplication.setCurrentPage(null); //next time to viewer, don't restore state
    MainApplication.appendLog("Exit Viewer: " + viewerDisplayName);
    MainApplication.saveLog(false);
    MainApplication.mLruCache.evictAll();
    Intent intent = new Intent();
    intent.setClass(ViewerActivity.this, ViewerListActivity.class);
    startActivity(intent);
    ViewerActivity.this.finish();
  }

  /**
   * Reloads the downloaded viewer book. With no boxes it opens DownloadActivity for a result and
   * leaves viewerInfos unchanged; otherwise viewerInfos is rebuilt from every box.
   */
  public void prepareViewerList() {
    try {
      DownloadViewerBook.loadViewerListFromFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (DownloadViewerBook.boxList.isEmpty()) {
      Intent intent = new Intent();
      intent.setClass(ViewerActivity.this, DownloadActivity.class);
      startActivityForResult(intent, 0);
    } else {
      viewerInfos.clear();
      for (DownloadBoxInfo downloadBoxInfo : DownloadViewerBook.boxList) {
        viewerInfos.addAll(downloadBoxInfo.getViewerInfos());
      }
    }
  }

  public UpdateImageHandler getupdateImageHandler() {
    return updateImageHandler;
  }


  /**
   * Returns function codes from the license file under VKLicense in the external files directory,
   * or an empty list when the file cannot be read or its JSON does not parse. The decoded JSON
   * must list this device's MAC in hwInfo.macAddr, ignoring case, and its uuId must equal the
   * first 8 characters of the installation id.
   */
  public ArrayList<Integer> checkLicenseFuncCode() {
    ArrayList<Integer> nCodeList = new ArrayList<>();
    File licenseFile = new File(MainApplication.getContext().getExternalFilesDir(null) + File.separator + "VKLicense" + File.separator + "vk_app_pro.lic");
    byte[] buffer = null;
    String json_license_info = "";
    try {
      // The file is first read only to confirm it can be opened; the decoder below reads it again
      // by path.
      FileInputStream in = new FileInputStream(licenseFile);
      int len = in.available();
      buffer = new byte[len];
      in.read(buffer);
      in.close();
    } catch (Exception e) {
      return nCodeList;
    }
    ScrambleWrapper jni = ScrambleWrapper.getInstance();
    json_license_info = jni.decryptFileToBuf(licenseFile.getPath());
    try {
      JSONObject jsonObject = new JSONObject(json_license_info);
      boolean find_MmacAddr = false;
      boolean isUUIDCorrect = false;
      JSONObject hwInfo = jsonObject.getJSONObject("hwInfo");
      JSONArray macArray = hwInfo.getJSONArray("macAddr");
      for (int i = 0; i < macArray.length(); i++) {
        if (macArray.getString(i).compareToIgnoreCase(MainApplication.getMacAddr()) == 0) {
          find_MmacAddr = true;
          break;
        }
      }

      int compareToIgnoreCase = jsonObject.getString("uuId").compareToIgnoreCase(Installation.id(MainApplication.getContext()).substring(0, 8));
      if (compareToIgnoreCase == 0) {
        isUUIDCorrect = true;
      }
      if (find_MmacAddr && isUUIDCorrect) {
        // additionalInfo holds a JSON string, parsed a second time to reach functionList; each
        // entry contributes its "code".
        String mStr = jsonObject.getString("additionalInfo");
        JSONObject myjObj = new JSONObject(mStr);
        JSONArray nArr = myjObj.getJSONArray("functionList");
        for (int i = 0; i < nArr.length(); i++) {
          int nCode = nArr.getJSONObject(i).getInt("code");
          nCodeList.add(nCode);
        }

      }

    } catch (JSONException e) {
      return nCodeList;
    }
    return nCodeList;
  }

  /**
   * Cancels the activity's own preview task, then the current page's button videos and page-level
   * previews.
   */
  public void stopVEPreviewTask() {
    if (mVEGetPreviewTask != null) {
      mVEGetPreviewTask.cancelAllThread();
      mVEGetPreviewTask.cancel(true);
      mVEGetPreviewTask = null;
    }
    if (MainApplication.getCurrentPage() != null) {
      MainApplication.getCurrentPage().stopAllBtnVideo();
      MainApplication.getCurrentPage().stopVEPreviewTask();
    }
  }

  public void stopWebView() {
    if (MainApplication.getCurrentPage() != null) {
      MainApplication.getCurrentPage().stopWebView();
    }
  }

  /**
   * Starts previews for the current page. In demo mode nothing starts. When locked, every video
   * button in the whole GUI book gets the lock image, a grey 0xFF505050 background and the lock as
   * foreground.
   */
  public void startVEPreviewTask() {
    if (bDemoMode) {
      return;
    }
    if (mVEFuncLock) {
      if (getInstance().objectBook != null) {
        List<UIButtonVideo> btnVideos = getInstance().objectBook.getBtnVideoObjects();
        Drawable lockDrawable = getResources().getDrawable(R.drawable.ke_pro_lock_2x);
        // Iterates under the list's lock, the same lock UpdateImageHandler takes while updating
        // these buttons.
        synchronized (btnVideos) {
          for (UIButtonVideo btnVideo : btnVideos) {
            btnVideo.setLockImage(lockDrawable);
            if (btnVideo.getObjView() != null) {
              ColorDrawable bgDrawable = new ColorDrawable(0xFF505050);
              btnVideo.getStatusView().setBackgroundColor(0xFF505050);
              btnVideo.getButton().setBackground(bgDrawable);
              btnVideo.getObjView().setForeground(lockDrawable);
            }
          }
        }
      }
    } else {
      if (MainApplication.getCurrentPage() != null) {
        List<UIButtonVideo> btnVideos = MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
        if (btnVideos.size() != 0) {
          // One preview task serves all of the page's video buttons and talks only to the first
          // queued address; updates arrive at updateImageHandler.
          mVEGetPreviewTask = (VEGetPreviewTask) new VEGetPreviewTask(ViewerActivity.this.mConnectQ.peek(), btnVideos)
                  .execute(new Handler[]{ViewerActivity.this.getupdateImageHandler(), null, null});
        }

        //Sub Page
        List<UIObject> objects = MainApplication.getCurrentPage().getObjectBook().getObjects();
        // Each iframe starts previews for the sub page it currently shows.
        for (UIObject object : objects) {
          if (object instanceof UIIFrame) {
            UIIFrame uiiFrame = (UIIFrame) object;
            uiiFrame.startVEPreviewTask(uiiFrame.currentSubPage);
          }
        }
      }
    }
  }

  /**
   * Maps 0 to 255 onto the window's 0.0 to 1.0 brightness. Example: 128 gives about 0.502. The
   * attributes are applied on the UI thread, so timer threads can call this.
   */
  public void setBrightness(int brightness){
    final WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getWindow().setAttributes(lp);
      }
    });
  }

  /**
   * Reads the system brightness setting, 0 when it cannot be read.
   */
  public int getScreenBrightness(Context context){
    int nowBrightnessValue = 0;
    ContentResolver resolver = context.getContentResolver();
    try {
      nowBrightnessValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return nowBrightnessValue;
  }

  /**
   * Writes the system brightness setting and notifies observers of its URI; writing system
   * settings needs the WRITE_SETTINGS permission.
   */
  public void saveBrightness(Context context, int brightness){
    ContentResolver resolver = context.getContentResolver();
    Uri uri = android.provider.Settings.System.getUriFor("screen_brightness");
    Settings.System.putInt(resolver, "screen_brightness", brightness);
    resolver.notifyChange(uri, null);
  }

    /**
     * Under the list's lock, each video gets its terminate flag reset to false and is then
     * started.
     */
    public void startVideos(List<UIObject> objList) {
        synchronized (objList) {
            for (UIObject obj : objList) {
                if (obj instanceof UIVideo) {
                    ((UIVideo) obj).setTerminate(false);
                    ((UIVideo) obj).start();
                }
            }
        }
    }

    public void startCtrlAssist(List<UIObject> objList) {
        synchronized (objList) {
            for (UIObject obj : objList) {
                if (obj instanceof UIAssistControlTemplate) {
                    ((UIAssistControlTemplate) obj).start();
                }
            }
        }
    }

    /**
     * Starts each video without taking a lock and without resetting its terminate flag.
     */
    public void startVideoList(List<UIVideo> videos) {
        for (UIVideo video : videos) {
            video.start();
        }
    }

    /**
     * Outside screen saver mode this does nothing. Otherwise the window brightness is reset to the
     * system value and the sleep timer is replaced with a new one. Touches, resume, dialog touches
     * and the sensor listener all come here.
     */
    public void restartTimer() {
        if (!VKPreferenceManager.IsScreenSaverMode()) { // Sleep mode.
            return;
        }
        int INITIAL_BRIGHTNESS = getInstance().getScreenBrightness(getInstance());
        setBrightness(INITIAL_BRIGHTNESS);
        if (m_sleepTimer != null) {
            m_sleepTimer.cancel();
            m_sleepTimer.purge();
        }
        m_sleepTimer = null;
        m_sleepTimer = new SleepModeTimer();
        m_sleepTimer.startTimer();
    }

    /**
     * A Handler that routes CGI task results back to the activity. Its callbacks read the outer
     * activity's fields directly, not the weak reference.
     *
     * Receives task results and moves the connection flow forward. Each handler casts its message
     * to ArrayList<CGIResult>.
     */
    public class CGIMessageHandler extends Handler {
        /**
         * Checked for null only in handleMessage; the step methods use the outer activity's fields
         * directly.
         */
        private final WeakReference<ViewerActivity> mActivity;

        public CGIMessageHandler(ViewerActivity activity) {
            mActivity = new WeakReference<ViewerActivity>(activity);
        }

        /**
         * Last step of the HTTP chain. An empty result list is success: button states reset, quick
         * command or HTTP keep-alive starts, previews, control assist and videos start, RBS info
         * is requested if supported, and background reconnect ends. Any failure lists each address
         * and ends in disconnectFlow.
         */
        private void onViewerSyncDone(Object obj) {
            if (isFinishing() || isDestroyed() || viewerInfo == null)
                return;
            ArrayList<CGIResult> listCGIResult = (ArrayList<CGIResult>) obj;
            Log.i("VK", "##############################################");
            if (listCGIResult.isEmpty()) {
                if (objectBook != null)
                    objectBook.resetButtonState();

                for (String s : mConnectQ) {
                    // Any queued address containing ":", such as one with a port, turns quick
                    // command off for this session.
                    if (s.contains(":")) {
                        MainApplication.setQuickCmd(false);
                        break;
                    }
                }

                if (MainApplication.isQuickCmd()) {
                    // Quick command opens a TCP client only if none exists; OPEN_TCP_DONE then
                    // starts the TCP keep-alive and the initial script.
                    if (tcpClient == null) {
                        tcpClient = new TCPClient(myMessageHandler, mConnectQ);
                        mOpenTCPClientTask = new OpenTCPClientTask(tcpClient, 0);
                        mOpenTCPClientTask.execute(myMessageHandler);
                    }
                } else {
                    if (mSpinner != null && mSpinner.isShowing()) {
                        mSpinner.dismiss();
                    }
                    // Without quick command the spinner closes here and the HTTP keep-alive
                    // starts, reporting failures as KEEP_ALIVE_DONE.
                    mKeepAliveTask = (KeepAliveTask) new KeepAliveTask(mConnectQ, objectBook, 15);
                    mKeepAliveTask.execute(myMessageHandler, null, null);
                }

                // Viewer name is "<prefix>_<hex-encoded name>_..."; decode the second token.
                String viewerName = "";
                StringTokenizer viewerInfokenizer = new StringTokenizer(viewerInfo.getViewerName(), "_");
                if (viewerInfokenizer.hasMoreTokens()) {
                    viewerInfokenizer.nextToken();
                    String name = viewerInfokenizer.nextToken();
                    StringTransformer strTransformer = new StringTransformer();
                    String utf8Name = strTransformer.hexToStringUnicode(name);
                    viewerName = utf8Name;
                }
                // restartVEPreview
                stopVEPreviewTask();
                startVEPreviewTask();

                // Start video display tasks
                startCtrlAssist(MainApplication.getCurrentPage().getObjectBook().getObjects());
                // Control assist starts for the current page's objects, videos for every object in
                // the book.
                startVideos(objectBook.getObjects());

                MainApplication.appendLog("Start Viewer: " + viewerName);

                CMPTInfoWrapper cmptWr = new CMPTInfoWrapper();

                // The RBS info request is sent only when the compatibility data of the queued
                // boxes reports the RBS feature.
                if (cmptWr.getRbsFeature(mConnectQ)) {
                    GetRBSInfoTask task = new GetRBSInfoTask(getInstance().tcpClient, getInstance().getConnectQ(), getInstance().objectBook.getViewerId(), "", RBSValueDefine.RBS_CMS_INDEX_SELECT_ALL);
                    task.execute(getInstance().getMyMessageHandler(), null, null);
                }

                Log.d("VK", "ALL_FLOW_DONE");

                // Ending the background reconnect also shows the offline warning when the queue
                // covers only some controllers.
                if (isBgReconnecting()) {
                    stopBgReconnect();
                }
            } else {
                StringBuffer msgToShow = new StringBuffer();
                for (CGIResult result : listCGIResult) {
                    int errCode = result.getErrCode();
                    int did = getViewerDid(result.getIp());

                    // Error 8 is reported with the IDLOG_NO_LICENSE text, 7 with
                    // IDALERT_BOX_DISCONNECT, anything else as a connection response failure; each
                    // line names the controller id and the address or host name.
                    switch (errCode) {
                        case 8://No License
                            msgToShow.append(getResources().getString(R.string.IDLOG_NO_LICENSE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            break;
                        case 7:
                            msgToShow.append(getResources().getString(R.string.IDALERT_BOX_DISCONNECT)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            break;
                        default:
                            msgToShow.append(getResources().getString(R.string.IDLOG_CONNECTION_RESPONSE_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            break;
                    }
                }
                disconnectFlow(msgToShow.toString());
            }
        }

        /**
         * Same success and failure handling as onViewerSyncDone, except that it opens no TCP
         * client and starts no keep-alive, and it runs the page's initial script before starting
         * previews.
         */
        private void onNewViewerSyncDone(Object obj) {
            if (isFinishing() || isDestroyed() || viewerInfo == null)
                return;
            ArrayList<CGIResult> listCGIResult = (ArrayList<CGIResult>) obj;
            Log.i("VK", "##############################################");
            if (listCGIResult.isEmpty()) {
                if (objectBook != null)
                    objectBook.resetButtonState();

                for (String s : mConnectQ) {
                    if (s.contains(":")) {
                        MainApplication.setQuickCmd(false);
                        break;
                    }
                }

                //Run the initial script once connected.
                if (m_initialScriptBtn != null) {
                    String scriptFullPath = getCurrentViewerInfo().getViewerName().replace("_GUI", "")
                            + "_Action/Script/" + m_initialScriptBtn.getPressProperty().getFileName();
                    if (MainApplication.isQuickCmd()) {
                        RunProgTCPTask runProgTCPTask = new RunProgTCPTask(tcpClient, getConnectQ(), scriptFullPath, "1", m_initialScriptBtn, "-1");
                        runProgTCPTask.execute(getMyMessageHandler(), null, null);
                    } else {
                        RunProgTask runProgram = new RunProgTask(getConnectQ(), scriptFullPath, objectBook);
                        runProgram.execute(getMyMessageHandler(), null, null);
                    }

                    m_initialScriptBtn = null;
                }

                String viewerName = "";
                StringTokenizer viewerInfokenizer = new StringTokenizer(viewerInfo.getViewerName(), "_");
                if (viewerInfokenizer.hasMoreTokens()) {
                    viewerInfokenizer.nextToken();
                    String name = viewerInfokenizer.nextToken();
                    StringTransformer strTransformer = new StringTransformer();
                    String utf8Name = strTransformer.hexToStringUnicode(name);
                    viewerName = utf8Name;
                }

                // restartVEPreview
                stopVEPreviewTask();
                startVEPreviewTask();

                // Start video display tasks
                startCtrlAssist(MainApplication.getCurrentPage().getObjectBook().getObjects());
                startVideos(objectBook.getObjects());

                MainApplication.appendLog("Start Viewer: " + viewerName);

                CMPTInfoWrapper cmptWr = new CMPTInfoWrapper();

                if (cmptWr.getRbsFeature(mConnectQ)) {
                    GetRBSInfoTask task = new GetRBSInfoTask(getInstance().tcpClient, getInstance().getConnectQ(), getInstance().objectBook.getViewerId(), "", RBSValueDefine.RBS_CMS_INDEX_SELECT_ALL);
                    task.execute(getInstance().getMyMessageHandler(), null, null);
                }

                Log.d("VK", "ALL_FLOW_DONE");

                if (isBgReconnecting()) {
                    stopBgReconnect();
                }
            } else {
                StringBuffer msgToShow = new StringBuffer();
                for (CGIResult result : listCGIResult) {
                    int errCode = result.getErrCode();
                    int did = getViewerDid(result.getIp());

                    switch (errCode) {
                        case 8://No License
                            msgToShow.append(getResources().getString(R.string.IDLOG_NO_LICENSE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            break;
                        case 7:
                            msgToShow.append(getResources().getString(R.string.IDALERT_BOX_DISCONNECT)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            break;
                        default:
                            msgToShow.append(getResources().getString(R.string.IDLOG_CONNECTION_RESPONSE_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            break;
                    }
                }
                disconnectFlow(msgToShow.toString());
            }
        }

        /**
         * Success starts the extender status step when any controller has extenders, otherwise
         * viewer sync, and then saves viewerInfo so onCreate can restore it. Failure lists each
         * address and ends in disconnectFlow.
         */
        private void onClearMsgDone(Object obj) {
            ArrayList<CGIResult> listCGIResult = (ArrayList<CGIResult>) obj;
            if (listCGIResult.isEmpty()) {
                Log.d("VK", "CLEAR_MSG onClearMsgDone");
                // If successful executing clear message flow, jump to next flow directly.
                boolean hasExtender = false;
                // The success branch needs viewerInfo with a connection list; the finishing and
                // null checks apply only to the failure branch.
                for (ControllerInfo controllerInfo : viewerInfo.getConnectionList()) {
                    if (!controllerInfo.getExtenderInfoList().isEmpty()) {
                        hasExtender = true;
                        break;
                    }
                }
                if (hasExtender) {
                    mExtStatusTask = (GetExtStatusTask) new GetExtStatusTask(mConnectQ, mSpinner);
                    mExtStatusTask.execute(myMessageHandler, null, null);
                } else {
                    mViewerSyncTask = (ViewerSyncTask) new ViewerSyncTask(mConnectQ, objectBook, mSpinner);
                    mViewerSyncTask.execute(myMessageHandler, null, null);
                }
                // Save viewer to file.
                try {
                    saveCurrentViewerToFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // If not OK, show connected fail message.
                if (isFinishing() || isDestroyed() || viewerInfo == null)
                    return;
                // Dismiss progress dialog
                if (mSpinner != null && mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }
                StringBuilder msgToShow = new StringBuilder();
                for (CGIResult result : listCGIResult) {
                    int errCode = result.getErrCode();
                    int did = getViewerDid(result.getIp());
                    StringBuilder sb = new StringBuilder();

                    switch (errCode) {
                        // A -1 result during background reconnect restarts the reconnect and
                        // returns, dropping any results not yet read; in the foreground it becomes
                        // a connect-failure line.
                        case -1:
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001009");

                            if (isBgReconnecting()) {
                                Log.e("VK", "startBgReconnect1");
                                startBgReconnect();
                                return;
                            }

                            break;
                        case 1://failed
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001009");
                            break;
                        // Error 2 is reported with the IDLOG_NO_LICENSE text and its own log id.
                        case 2://No License
                            sb.append(getResources().getString(R.string.IDLOG_NO_LICENSE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001008");
                            break;
                        default:
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001009");
                            break;
                    }

                    msgToShow.append(sb.toString());
                }
                Log.e("VK", "ClearMsg disconnect");
                disconnectFlow(msgToShow.toString());
            }
        }


        /**
         * Handles the result of one script run for the button named by objId; leftDay carries the
         * "expireTime" extra. Success sends MSG_SUCCESS to the button's state machine and warns
         * when 1 to 3 days remain. Failure reports per address, and most failure codes send the
         * state machine a final message and return at once.
         */
        private void onRunProgDone(Object object, String objId, int leftDay) {

            UIObject uiobject = ViewerActivity.getInstance().objectBook.lookupUIObject(objId);
            UIButton uiButton = null;
            StateMachine runningStateMachine = null;

            if (uiobject instanceof UIButton) {
                uiButton = (UIButton) uiobject;
            }

            // finalRS is set only from a UIButton, so the later casts of finalUIobject to UIButton
            // hold whenever finalRS is non-null.
            if (uiButton != null && uiButton.getStateMachine() != null) {
                runningStateMachine = uiButton.getStateMachine();
            }
            final StateMachine finalRS = runningStateMachine;
            final UIObject finalUIobject = uiobject;
            ArrayList<CGIResult> list = (ArrayList) object;
            // means success
            if (list.isEmpty()) {
                Log.e("VK:","RunProgDoneOK");
                if (finalRS != null) {
                    finalRS.sendMessage(ButtonStateMachine.MSG_SUCCESS);
                    // When the spinner is up, it is closed on the UI thread and the button's page
                    // jump runs after the script.
                    if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                        getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().mSpinner.dismiss();
                                if (finalUIobject instanceof UIButton) {
                                    StateMachine stateMachine = ((UIButton) finalUIobject).getStateMachine();
                                    if (stateMachine != null) {
                                        ((ButtonStateMachine) stateMachine).buttonAction.jumpPage();
                                    }
                                }
                            }

                        });
                    }
                }
                Log.e("expireDay:", "" + leftDay);
                if (leftDay <= 3 && leftDay > 0) {
                    alertDialog = createExpireHintDialog(leftDay);
                    alertDialog.setCanceledOnTouchOutside(false);//点击外部区域不关闭
                    alertDialog.setCancelable(false);//点击Back键不关闭
                    alertDialog.show();
                }
            }
            // means fail
            else {
                receiveErrorCount++;

                // If the activity is gone, the state machine gets MSG_HALTING and no alert is
                // built.
                if (ViewerActivity.this.isFinishing() || ViewerActivity.this.isDestroyed() || viewerInfo==null) {
                    if (finalRS != null) {
                        finalRS.sendMessage(ButtonStateMachine.MSG_HALTING);
                    }

                    return;
                }

                new VKAlertBuilder(ViewerActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) view.findViewById(R.id.alertMsg);
                StringBuffer sb = new StringBuffer();
                for (CGIResult result: list) {
                    int errCode = result.getErrCode();
                    Log.e("viewerActivity", "" + errCode);
                    int did = getViewerDid(result.getIp());
                    switch (errCode) {
                        // Error 4 shows the expire alert, decrements the button's enable count,
                        // sends MSG_EXPIRE and returns without reading the remaining results.
                        case 4:
                            sb.append(getString(R.string.IDALERT_EXPIRE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            alertMsg.setText(sb.toString());
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_EXPIRE), "20031001");
                            showAlert(getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_EXPIRE), getString(R.string.IDS_OK), false);

                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_EXPIRE);
                                if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                    getInstance().mSpinner.dismiss();
                                }
                            }
                            return;
                        // Errors 132 and 133 only collect text and keep looping; the collected
                        // text reaches disconnectFlow after the loop.
                        case 132:
                            sb.append(getResources().getString(R.string.IDALERT_CREATE_TCP_SOCKET_FAIL)).append("\nID:")
                                    .append(did)
                                    .append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            alertMsg.setText(sb.toString());
                            MainApplication.appendLogWithId(MainApplication.getContext().getString(R.string.IDALERT_CREATE_TCP_SOCKET_FAIL), "20031002");

                            break;
                        case 133:
                            sb.append(getResources().getString(R.string.IDALERT_SEND_TCP_COMMAND_FAIL)).append("\nID:")
                                    .append(did)
                                    .append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            alertMsg.setText(sb.toString());

                            MainApplication.appendLogWithId(MainApplication.getContext().getString(R.string.IDALERT_SEND_TCP_COMMAND_FAIL), "20031001");

                            break;
                        // Error 3 is logged as a busy button. If the button itself is a UIBar, the
                        // address is dropped from its long-press list. A long-press button named
                        // in auxMsg gets MSG_NOTSUCCESS without the enable count change; otherwise
                        // the count drops by one.
                        case 3:
                            sb.append(getResources().getString(R.string.IDALERT_BUTTON_BUSY)).append("\nID:")
                                    .append(did)
                                    .append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");

                            if (!result.getAuxMsg().isEmpty()) {
                                UIObject uiObject = objectBook.lookupUIObject(result.getAuxMsg());//可能是long press button
                                if (uiobject instanceof UIBar) {
                                    ((UIBar)uiobject).getLongPressList().remove(result.getIp());
                                }
                                if (uiObject instanceof UILongPressButton) {
                                    if (finalRS != null) {
                                        finalRS.sendMessage(ButtonStateMachine.MSG_NOTSUCCESS);
                                    }
                                    return;

                                }
                            }
                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_NOTSUCCESS);
                            }
                            return;
                        // Error 131 starts BusyBoxTask, whose BUSY_* messages clear the task field
                        // later; the button's enable count drops and it gets MSG_NOTSUCCESS.
                        case 131://device busy
                            mBusyBoxTask = new BusyBoxTask(mSpinner);
                            mBusyBoxTask.execute(myMessageHandler, null, null);
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_RUN_BUSY), "10001006");
                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_NOTSUCCESS);
                            }
                            return;

                        // Error 7 sends MSG_PWD_ERROR; the password alert and enable count change
                        // are skipped when auxMsg names a long-press button.
                        case 7: {
                            sb.append(getString(R.string.IDALERT_PWD_ERROR)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");
                            UIObject uiObject = null;
                            if (!result.getAuxMsg().isEmpty()) {
                                uiObject = objectBook.lookupUIObject(result.getAuxMsg());//可能是long press button
                                if (uiObject instanceof UILongPressButton) {
                                    if (finalRS != null) {
                                        finalRS.sendMessage(ButtonStateMachine.MSG_PWD_ERROR);
                                        if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                            getInstance().mSpinner.dismiss();
                                        }
                                    }
                                    return;
                                }
                            }

                            showAlert(getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_PWD_ERROR), getString(R.string.IDS_OK), false);

                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_PWD_ERROR);
                                if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                    getInstance().mSpinner.dismiss();
                                }
                            }
                            return;
                        }
                        // Error 6 follows the same pattern as 7 with the password-not-found text.
                        case 6: {
                            sb.append(getString(R.string.IDALERT_PWD_NOTFOUND)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");

                            if (!result.getAuxMsg().isEmpty()) {
                                UIObject uiObject = objectBook.lookupUIObject(result.getAuxMsg());//可能是long press button
                                if (uiObject instanceof UILongPressButton) {
                                    if (finalRS != null) {
                                        finalRS.sendMessage(ButtonStateMachine.MSG_PWD_ERROR);
                                        if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                            getInstance().mSpinner.dismiss();
                                        }
                                    }
                                    return;
                                }
                            }

                            showAlert(getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_PWD_NOTFOUND), getString(R.string.IDS_OK), false);

                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_PWD_ERROR);
                                if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                    getInstance().mSpinner.dismiss();
                                }
                            }
                            return;
                        }
                        // Error 2 ends the connection through disconnectFlow and sends
                        // MSG_NOTSUCCESS.
                        case 2:
                            sb.append(getResources().getString(R.string.IDLOG_NO_LICENSE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");
                            disconnectFlow(sb.toString());

                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_NOTSUCCESS);
                            }
                            return;
                        default:
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:")
                                    .append(did)
                                    .append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            // Codes not handled above only collect text, except -1, which
                            // disconnects at once and sends MSG_NOTSUCCESS.
                            if(errCode!=-1){
                                break;
                            }
                            alertMsg.setText(sb.toString());
                            disconnectFlow(sb.toString());

                            if (finalRS != null) {
                                finalRS.sendMessage(ButtonStateMachine.MSG_NOTSUCCESS);
                            }
                            return;
                    }
                }
                // Each failed batch adds one to receiveErrorCount. Once the count reaches the size of
                // the connect queue, the counter resets and the state machine gets message 7.
                // Example: with two queued connections, the second failed batch sends 7.
                if (receiveErrorCount >= getConnectQ().size()) {
                    Log.e("receiceError!!", "" + receiveErrorCount);
                    receiveErrorCount = 0;
                    if (finalRS != null) {
                        finalRS.sendMessage(ButtonStateMachine.MSG_NOTSUCCESS);
                        if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                            getInstance().mSpinner.dismiss();
                        }
                    }
                }
                disconnectFlow(sb.toString());
            }
            // Counts results that reach this point. Example: with two queued addresses, the second
            // counted result resets the count to 0, marks the button's programs as done and sends
            // MSG_MESSAGE_END.
            receiveCount++;
            if (receiveCount >= getConnectQ().size()) {
                Log.e("receiveCount!!", "" + receiveCount);
                receiveCount = 0;//reset
                if (finalRS != null) {
                    ((UIButton) finalUIobject).setAllProgDoneFlag(true);
                    finalRS.sendMessage(ButtonStateMachine.MSG_MESSAGE_END);
                }
            }
        }

        /**
         * Checks each connect result and updates the matching box. If every result passes, it
         * continues with ClearMsgTask, or first draws the GUI when no page is current; otherwise
         * the collected lines go to disconnectFlow.
         */
        private void onConnectDone(Object object) {
            int DONE_FLAG = 1;
            String alertString = "";
            String IdAlertString = "";

            ArrayList<CGIResult> list = (ArrayList) object;

            ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();
            ControlBox controlBox;
            StringBuilder sb = new StringBuilder();

            for (CGIResult cgiresult : list) {
                int errCode = cgiresult.getErrCode();
                int did = getViewerDid(cgiresult.getIp());
                controlBox = controlBoxBook.getBoxByDidIp(did, cgiresult.getIp(), 2);
                // Codes 1, 133, 5, 6, 4 and 131 each add a line and clear DONE_FLAG; the log id
                // records which one occurred.
                switch (errCode) {
                    case 1:
                        alertString = getString(R.string.IDALERT_CONNECT_FAIL)
                                + ", ID: " + did
                                + ", IP: " + cgiresult.getIp();
                        sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        IdAlertString = "10001025";
                        DONE_FLAG = 0;
                        break;
                    case 133://upgrading firmware
                        alertString = getString(R.string.IDALERT_FIRMWARE_UPGRADE)
                                + ", ID: " + did
                                + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                        sb.append(getResources().getString(R.string.IDALERT_FIRMWARE_UPGRADE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        IdAlertString = "10001024";
                        DONE_FLAG = 0;
                        break;
                    case 5:
                        alertString = getString(R.string.IDALERT_CONNECT_CHECKSUM_NOMATCH)
                                + ", ID: " + did
                                + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                        sb.append(getResources().getString(R.string.IDALERT_CONNECT_CHECKSUM_NOMATCH)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        IdAlertString = "10001022";
                        DONE_FLAG = 0;
                        break;
                    case 6:
                        alertString = getString(R.string.IDALERT_CONNECT_CHECKSUM_NOMATCH)
                                + ", ID: " + did
                                + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                        sb.append(getResources().getString(R.string.IDALERT_CONNECT_CHECKSUM_NOMATCH)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        IdAlertString = "20001006";
                        DONE_FLAG = 0;
                        break;
                    case 4:
                        alertString = getString(R.string.IDALERT_CONNECT_LICSENS_FULL)
                                + ", ID: " + did
                                + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                        sb.append(getResources().getString(R.string.IDALERT_CONNECT_LICSENS_FULL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        IdAlertString = "10001021";
                        DONE_FLAG = 0;
                        break;
                    case 131:
                        alertString = getString(R.string.IDALERT_RUN_BUSY)
                                + ", ID: " + did
                                + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                        sb.append(getResources().getString(R.string.IDALERT_RUN_BUSY)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        MainApplication.appendLogWithId(alertString, "10001024");
                        // During background reconnect a busy box restarts the reconnect and
                        // returns, dropping any results not yet read.
                        if (isBgReconnecting()) {
                            Log.e("VK", "startBgReconnect2");
                            startBgReconnect();
                            return;
                        }
                        IdAlertString = "10001024";
                        DONE_FLAG = 0;
                        break;
                    // -1 during background reconnect restarts the reconnect and returns. In the
                    // foreground it is only logged and does not clear DONE_FLAG.
                    case -1:
                        alertString = getString(R.string.IDALERT_CONNECT_FAIL)
                                + ", ID: " + did
                                + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                        MainApplication.appendLogWithId(alertString, "10001025t");
                        if (isBgReconnecting()) {
                            Log.e("VK", "startBgReconnect3");
                            startBgReconnect();
                            return;
                        }
                        IdAlertString = "10001025t";
                        break;

                    // Success must carry the box's key table as a hex string in auxMsg, which is
                    // converted to bytes and stored on the box found by id and address. An empty
                    // auxMsg counts as a failure.
                    case 0:
                        StringTransformer transformer = new StringTransformer();
                        if (cgiresult.getAuxMsg() != null && !cgiresult.getAuxMsg().isEmpty()) {
                            byte[] arr = transformer.hexStringToByteArray(cgiresult.getAuxMsg());
                            if (controlBox != null) {
                                controlBox.setKeyTable(arr);
                            }
                        } else {
                            alertString = getString(R.string.IDALERT_CONNECT_FAIL)
                                    + ", ID: " + did
                                    + ", IP: " + getDomainNameFromIp(cgiresult.getIp());
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                            IdAlertString = "10001025";
                            DONE_FLAG = 0;
                            Log.d("onConnectDone", "KeyTableNull");
                        }
                        break;
                    // Code 2 is skipped: no line, no log, DONE_FLAG kept.
                    case 2:
                        break;
                    default:
                        alertString = getResources().getString(R.string.IDALERT_CONNECT_FAIL)
                                + ", ID: " + did
                                + ", IP: " + cgiresult.getIp();
                        sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(cgiresult.getIp())).append('\n');
                        IdAlertString = "10001025d";
                        DONE_FLAG = 0;
                        break;
                }
                if (!alertString.isEmpty()) {
                    MainApplication.appendLogWithId(alertString, IdAlertString);
                }
            }
            if (DONE_FLAG == 0) {
                disconnectFlow(sb.toString());
            } else {
                if (MainApplication.getCurrentPage() != null) {
                    Log.d("VK", "CLEAR_MSG onConnectDone");
                    new ClearMsgTask(mConnectQ, 0, mSpinner).execute(myMessageHandler, null, null);

                } else {
                    // initializeUI(false, false) draws the GUI and then starts ClearMsgTask
                    // itself.
                    initializeUI(false, false);
                }
            }
        }


        /**
         * Receives keep-alive failures. Any running TCP keep-alive is stopped first, even when msg
         * is null. Code 7 or any unlisted code starts a background reconnect and returns; 8 and
         * 133 collect lines that end in disconnectFlow.
         */
        private void onKeepAliveDone(Object msg) {
            // close TCP Socket
            if( mKeepAliveTCPTask != null ) {
                mKeepAliveTCPTask.stop();
                mKeepAliveTCPTask = null;
            }

            if( msg != null ) {
                ArrayList<CGIResult> _KeepAliveFailList = (ArrayList<CGIResult>)msg;
                StringBuffer errMsg = new StringBuffer();
                Log.e("keepalive","" + _KeepAliveFailList);

                for(CGIResult mCgiResult:_KeepAliveFailList) {
                    switch (mCgiResult.getErrCode()) {
                        case 7: {

                            StringBuilder log = new StringBuilder();
                            log.append(getResources().getString(R.string.IDALERT_BOX_DISCONNECT))
                                .append("\nID:").append(getViewerDid(mCgiResult.getIp()))
                                .append(", IP:").append(getDomainNameFromIp(mCgiResult.getIp()))
                                .append('\n');
                            MainApplication.appendLogWithId(log.toString(), "10001002");

                            // Code 7 starts a reconnect only when none is running yet, while
                            // unlisted codes restart it in any case.
                            if( isBgReconnecting() == false) {
                                setBgReconnecting(true);
                                Log.e("VK", "startBgReconnect4");
                                startBgReconnect();
                            }
                            return;
                        }
                        case 8: {
                            StringBuilder log = new StringBuilder();

                            log.append(getResources().getString(R.string.IDLOG_NO_LICENSE))
                                    .append("\nID:").append(getViewerDid(mCgiResult.getIp()))
                                    .append(", IP:").append(getDomainNameFromIp(mCgiResult.getIp()))
                                    .append('\n');
                            MainApplication.appendLogWithId(log.toString(), "10001003");
                            errMsg.append(log.toString());
                            break;
                        }
                        case 133: {

                            StringBuilder log = new StringBuilder();
                            log.append(getResources().getString(R.string.IDALERT_FIRMWARE_UPGRADE))
                                    .append("\nID:").append(getViewerDid(mCgiResult.getIp()))
                                    .append(", IP:").append(getDomainNameFromIp(mCgiResult.getIp()))
                                    .append('\n');
                            MainApplication.appendLogWithId(log.toString(), "10001005");
                            errMsg.append(log.toString());

                            break;
                        }
                        default: {

                            StringBuilder log = new StringBuilder();
                            log.append(getResources().getString(R.string.IDLOG_CONNECTION_RESPONSE_FAIL))
                                    .append("\nID:").append(getViewerDid(mCgiResult.getIp()))
                                    .append(", IP:").append(getDomainNameFromIp(mCgiResult.getIp()))
                                    .append('\n');
                            MainApplication.appendLogWithId(log.toString(), "10001002d");

                            setBgReconnecting(true);
                            Log.e("VK", "startBgReconnect5");
                            startBgReconnect();
                            return;
                        }
                    }
                }

                if(errMsg.toString().isEmpty() == false) {
                    disconnectFlow(errMsg.toString());
                }
            }
        }

        /**
         * All results must report the same checksum in auxMsg, and that checksum must equal the
         * viewer's; only then does GetFeatureTask start. Otherwise the activity, if still alive,
         * goes to disconnectFlow. An empty result list counts as matching.
         */
        private void onGuiChksumDone(Object msg) {
            ArrayList<CGIResult> result = (ArrayList<CGIResult>)msg;

            StringBuffer msgAll = new StringBuffer();
            String chksumIndex = "";
            boolean bChksumTheSame = true;
            if( result.size() > 0 ) {
                chksumIndex = result.get(0).getAuxMsg();
            }

            for(CGIResult cgi:result) {
                if (!chksumIndex.equals(cgi.getAuxMsg())) {
                    bChksumTheSame = false;
                    break;
                }
            }

            if( bChksumTheSame == true ) {

                for(CGIResult cgi:result) {

                    StringBuffer msg2 = new StringBuffer();
                    int id = getViewerDid(cgi.getIp());

                    // Error 1 is a fetch failure, -1 a timeout, and 0 a fetched checksum that is
                    // compared with the viewer's. Example: boxes reporting "A1" and "A1" for a
                    // viewer with "A1" pass; "A1" against "B2" fails.
                    switch (cgi.getErrCode()) {
                        case 1: {
                            msg2.append(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_GET_FAIL))
                                    .append("\nID:").append(id)
                                    .append(", IP:").append(cgi.getIp()).append('\n');
                            MainApplication.appendLogWithId(msg2.toString(), "10001042");

                            msgAll.append(msg2.toString());
                            bChksumTheSame = false;
                            break;
                        }

                        case -1: {
                            msg2.append(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_TIMEOUT))
                                    .append("\nID:").append(id)
                                    .append(", IP:").append(cgi.getIp()).append('\n');
                            MainApplication.appendLogWithId(msg2.toString(), "10001043");
                            bChksumTheSame = false;

                            // A timeout during background reconnect restarts the reconnect and
                            // returns.
                            if(bBgReconnecting == true) {
                                Log.e("VK", "startBgReconnect6");
                                startBgReconnect();
                                return;
                            }else{
                                msgAll.append(msg2.toString());
                            }
                            break;
                        }

                        case 0: {
                            if (cgi.getAuxMsg() == null || cgi.getAuxMsg().isEmpty()) {
                                msg2.append(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_GET_FAIL))
                                        .append("\nID:").append(id)
                                        .append(", IP:").append(cgi.getIp()).append('\n');
                                MainApplication.appendLogWithId(msg2.toString(), "10001042");

                                msgAll.append(msg2.toString());
                            }else if (!viewerInfo.getGuiChksum().equals(cgi.getAuxMsg())) {
                                Log.e("no match", viewerInfo.getGuiChksum()+" // "+cgi.getAuxMsg());
                                msg2.append(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_NOT_MATCH))
                                        .append("\nID:").append(id)
                                        .append(", IP:").append(cgi.getIp()).append('\n');
                                MainApplication.appendLogWithId(msg2.toString(), "10001041");

                                msgAll.append(msg2.toString());
                                bChksumTheSame = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }else{
                StringBuffer msg2 = new StringBuffer();
                msg2.append(getResources().getString(R.string.IDALERT_DOWNLOAD_FAIL))
                        .append("\n").append(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_NOT_MATCH));
                MainApplication.appendLogWithId(msg2.toString(), "10001042");

                // When boxes disagree, only the download-fail text is shown, so disconnectFlow
                // shows its alert rather than starting a download.
                msgAll.append(getResources().getString(R.string.IDALERT_DOWNLOAD_FAIL));
            }

            if( bChksumTheSame == true ) {     // get checksum ok & the same
                GetFeatureTask gfTask = new GetFeatureTask(mConnectQ, mSpinner);
                gfTask.execute(myMessageHandler, null, null);
            }else {
                // Connection is OK but it is stopped by gui chksum check fail

                // check if activity is destroyed
                if(ViewerActivity.this.isFinishing() || ViewerActivity.this.isDestroyed())
                    return;

                if( viewerInfo == null )
                    return;

                Log.d("VK", "GuiChkSum disconnect");
                disconnectFlow(msgAll.toString());
            }
        }

        /**
         * Copies extender online flags from the first kind-2 box with each controller's id into
         * viewerInfo and renames the extender's controller. It reports extender errors and offline
         * extenders in an alert, then always continues with ViewerSyncTask.
         */
        private void onGetExtStatusDone(Object msg) {
            ControlBoxBook controlBook = ControlBoxBook.getInstance();
            ControlBox mControlBox;

            // update extender online/offline information from refresh extender status to viewer info
            for(ControllerInfo controller:viewerInfo.getConnectionList()) {
                ArrayList<ControlBox> mControlBoxList = controlBook.getBoxByDid(controller.getDid(), 2);
                if( mControlBoxList.isEmpty() == false ) {
                    mControlBox = mControlBoxList.get(0);

                    for(ExtenderInfo extender:controller.getExtenderInfoList()) {
                        // Extenders the box does not report keep their current online flag.
                        if( mControlBox.getExtenderInfoByAcpId(extender.getAcpId()) != null)
                            extender.setOnline(mControlBox.getExtenderInfoByAcpId(extender.getAcpId()).isOnline());

                        // Replace Controller name
                        extender.setControllerName(String.format("%s-ID%02d", mControlBox.getModelName(), mControlBox.getDeviceId()));
                    }
                }
            }

            ArrayList<CGIResult> cgiResult = (ArrayList<CGIResult>)msg;
            StringBuilder errMsg = new StringBuilder();

            for (CGIResult result : cgiResult) {
                int timeouts = getViewerDid(result.getIp());
                StringBuilder sb = new StringBuilder();

                // Only -2 is reported here, telling the user to upgrade the controller firmware.
                switch (result.getErrCode()) {
                    case -2:
                        sb.append(getResources().getString(R.string.IDALERT_FW_NOTSUPPORT_EXTCGI))
                                .append(" ").append(getResources().getString(R.string.IDALERT_PLEASE_UPGRADE_CONTROLLER_FW))
                                .append("\nID:").append(timeouts)
                                .append(", IP:").append(getDomainNameFromIp(result.getIp()));
                        MainApplication.appendLogWithId(sb.toString(), "10001051");
                        errMsg.append(sb.toString());
                        break;

                    default:
                        break;
                }
            }

            for(ControllerInfo controller:viewerInfo.getConnectionList()) {
                for(ExtenderInfo extender:controller.getExtenderInfoList()) {
                    if( extender.isOnline() == false) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(extender.getControllerName()).append(" ")
                                .append(extender.getName()).append(": ").append(getString(R.string.IDS_OFFLINE)).append("\n");
                        MainApplication.appendLogWithId(sb.toString(), "10001052");
                        errMsg.append(sb.toString());
                    }
                }
            }

            // The alert only informs; the sync below starts whether or not it was shown.
            if( errMsg.toString().isEmpty() == false) {
                showAlert(getResources().getString(R.string.IDS_INFORMATION), errMsg.toString(), "", false);
            }

            mViewerSyncTask = new ViewerSyncTask(mConnectQ, objectBook, mSpinner);
            mViewerSyncTask.execute(myMessageHandler, null, null);
        }

        private void onDiscoveryDone(Object msg) {
            // Clearing bAutoRetry allows only one discovery per flow: prepareConnectIp and
            // onGetInfoDone check it before retrying.
            bAutoRetry = false; // reset bAutoRetry because already has one retry time

            ArrayList<CGIResult> cgiResult = (ArrayList<CGIResult>)msg;
            ControlBoxBook controlBook = ControlBoxBook.getInstance();
            ArrayList<ControlBox> mControlBoxList;

            // Only a non-null, empty result list updates addresses. For each controller with a
            // mapping record and a discovered box of its id, the record's LAN address becomes that
            // box's address and the table is saved to file.
            if( cgiResult != null && cgiResult.isEmpty() ) { // = result ok
                // Failed view of connection cause to update ip => update ip to ipMappingFile, restart connect flow
                for(ControllerInfo controller:viewerInfo.getConnectionList()) {
                    mControlBoxList = controlBook.getBoxByDid(controller.getDid(), 2);
                    IpMappingTable mipMappingTable = IpMappingTable.getInstance();
                    IpMappingRecord curRecord = mipMappingTable.getMappingRecord(controller.getDid());

                    // update ip mapping file to load last ip info (just only lanIp)
                    if (curRecord != null && !mControlBoxList.isEmpty()) {
                        curRecord.setLanIp(mControlBoxList.get(0).getIp());
                        try {
                            mipMappingTable.saveMappingTableToFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs whatever the discovery result was. Since bAutoRetry is now false, it starts a
            // CONNECT-type GetInfoTask, or shows an alert when no controller has an address.
            prepareConnectIp(true);
        }

        /**
         * Success checks that every queued address is a known box, that boxes of one model run the
         * same firmware and that each lists this viewer, then starts GuiChksumTask. Failure, while
         * the activity lives, reports per address and retries discovery once or disconnects.
         */
        private void onGetInfoDone(Object msg, int wp) {
            ArrayList<CGIResult> cgiResult = (ArrayList<CGIResult>)msg;
            ControlBoxBook controlBook = ControlBoxBook.getInstance();
            ControlBox mControlBox;
            StringBuffer msgAll = new StringBuffer();

            if(cgiResult.isEmpty()) {
                Log.d("VK:", "GET_INFO_DONE OK");

                String mAppMsg = "Connect Start : App Ver: " + "4.0.393"
                        + "(" + MainApplication.getChecksum() + ")";
                StringBuilder msg2 = new StringBuilder();
                ModelBook mModelBook = new ModelBook();

                // Passing through a HashSet removes duplicate addresses, and the queue takes the
                // set's iteration order, not the original one.
                Set<String> set = new HashSet<String>(mConnectQ);
                mConnectQ.clear();
                for (String str : set) {
                    mConnectQ.add(str);
                }
                boolean bOK = true;

                for(String ipStr:mConnectQ) {
                    int id = getViewerDid(ipStr);
                    mControlBox = controlBook.getBoxByDidIp(id, ipStr, 2);

                    // Each box must be found in ControlBoxBook by controller id and address; found
                    // boxes are grouped by model in ModelBook.
                    if( mControlBox != null ){
                        mModelBook.addModel(mControlBox);

                    }else{
                        Log.e("box = null:",""+id);
                           msg2.append(getResources().getString(R.string.IDS_CHK_CONNECTION_AND_ID))
                                .append("\nID: ").append(id)
                                .append(", IP:").append(ipStr).append('\n');
                        MainApplication.appendLogWithId(msg2.toString(), "10001082");

                        msgAll.append(msg2.toString());
                        bOK = false;
                    }
                }

                // check fw version
                for(String model:mModelBook.getModeList()) {
                    String fw = "";
                    // The first box of a model sets the firmware reference. Example: two boxes of
                    // one model reporting "1.2" and "1.3" give one mismatch line naming the model.
                    for(ControlBox box:mModelBook.getControlBoxList(model)) {
                        if(fw.isEmpty()) {
                            fw = box.getFwVersion();
                        }

                        if(!fw.equalsIgnoreCase(box.getFwVersion())) {
                            msgAll.append(getResources().getString(R.string.IDALERT_FW_VERSION_NOT_MATCH)+" ("+box.getModelName()+")").append('\n');
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_FW_VERSION_NOT_MATCH)+" ("+box.getModelName()+")", "10001088");

                            msgAll.append(msg2.toString());
                            bOK = false;
                        }else{


                            // A box whose viewer list lacks this viewer name adds an
                            // IDALERT_XML_CAN_NOT_LOAD_FILES line and fails the check.
                            if(box.getvList().contains(viewerInfo.getViewerName())) {
                                String mControlBDInfo = ", Box ver: " + box.getFwVersion()
                                        + ", Box ID: " + box.getDeviceId()
                                        + ", IP: " + box.getIp();
                                MainApplication.appendLogWithId(mAppMsg + mControlBDInfo, "00000007");

                            }else{
                                msgAll.append(getResources().getString(R.string.IDALERT_XML_CAN_NOT_LOAD_FILES))
                                        .append("\nID: ").append(box.getDeviceId())
                                        .append(", IP:").append(box.getIp()).append('\n');
                                bOK = false;
                            }

                        }
                    }
                }

                if(bOK == true) {
                    MainApplication.appendLogWithId(mAppMsg, "00000007");

                    // The checksum query uses the viewer name with "_GUI" removed.
                    String query = viewerInfo.getViewerName().replace("_GUI", "");

                    // start GUI checksum task
                    mGuiChksumTask = new GuiChksumTask(query, mConnectQ, mSpinner);
                    mGuiChksumTask.execute(myMessageHandler, null, null);
                }else{
                    disconnectFlow(msgAll.toString());
                }

            }else if( !isFinishing() && !isDestroyed() ) {// check if activity is destroyed

                if( mSpinner != null && mSpinner.isShowing() )
                    mSpinner.dismiss();

                for(CGIResult cgi:cgiResult) {
                    int errCode = cgi.getErrCode();
                    int timeouts;
                    String titleStr;
                    StringBuilder msg2 = new StringBuilder();
                    switch (errCode) {
                        // -3 and -2 report the IDALERT_NEW_FIRMWARE_UPDATE_APP and
                        // IDALERT_NEW_APP_UPDATE_FIRMWARE texts. -1 and unlisted codes report no
                        // box and restart a running background reconnect, returning at once; 1
                        // reports no box only.
                        case -3:
                            timeouts = getViewerDid(cgi.getIp());
                            titleStr = getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP) + "\n"
                                      + "ID:" + timeouts + ", IP:" + getDomainNameFromIp(cgi.getIp()) + '\n';
                            msg2.append(titleStr);
                            MainApplication.appendLog(msg2.toString());
                            msgAll.append(msg2.toString());
                            break;
                        case -2:
                            timeouts = getViewerDid(cgi.getIp());
                            titleStr = getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE) + "\n"
                                      + "ID:" + timeouts + ", IP:" + getDomainNameFromIp(cgi.getIp()) + '\n';
                            msg2.append(titleStr);
                            MainApplication.appendLog(msg2.toString());
                            msgAll.append(msg2.toString());
                            break;

                        case -1:
                            timeouts = getViewerDid(cgi.getIp());
                            titleStr = getResources().getString(R.string.IDALERT_NO_BOX) + "\n"
                                      + "ID:" + timeouts + ", IP:" + getDomainNameFromIp(cgi.getIp()) + '\n';
                            msg2.append(titleStr);
                            MainApplication.appendLogWithId(msg2.toString(), "10001081");
                            msgAll.append(msg2.toString());

                            if(isBgReconnecting()) {
                                Log.e("VK", "startBgReconnect7");
                                startBgReconnect();
                                return;
                            }
                            break;

                        case 1:
                            timeouts = getViewerDid(cgi.getIp());
                            titleStr = getResources().getString(R.string.IDALERT_NO_BOX) + "\n"
                                      + "ID:" + timeouts + ", IP:" + getDomainNameFromIp(cgi.getIp()) + '\n';
                            msg2.append(titleStr);
                            MainApplication.appendLogWithId(msg2.toString(), "10001081");
                            msgAll.append(msg2.toString());
                            break;

                        default:
                            timeouts = getViewerDid(cgi.getIp());
                            titleStr = getResources().getString(R.string.IDALERT_NO_BOX) + "\n"
                                      + "ID:" + timeouts + ", IP:" + getDomainNameFromIp(cgi.getIp()) + '\n';
                            msg2.append(titleStr);
                            MainApplication.appendLogWithId(msg2.toString(), "10001081d");
                            msgAll.append(msg2.toString());

                            if(isBgReconnecting()) {
                                Log.e("VK", "startBgReconnect8");
                                startBgReconnect();
                                return;
                            }
                            break;
                    }
                }

                if(!msgAll.toString().isEmpty() ) {
                    // Discovery is tried once per flow, since onDiscoveryDone clears bAutoRetry;
                    // afterwards the collected text ends in disconnectFlow.
                    if( bAutoRetrySetting == true && bAutoRetry == true) {  // if has retry one time, not retry again
                        sendDiscovery();
                    }else {

                        // this is normal flow
                        disconnectFlow(msgAll.toString());
                    }
                }
            }
        }


        /**
         * Success checks compatibility before connecting: the non-project check may set quick
         * command, and the project and raw checks on the CMPTInfo file may reject the connection
         * or mark it unsupported. An unsupported result shows an alert whose Continue button still
         * connects. Failure results end in connecting or in disconnectFlow.
         */
        private void onGetFeatureDone(Object msgObj) {

            ArrayList<CGIResult> results = (ArrayList<CGIResult>) msgObj;
            CMPTInfoWrapper cmptinfoWrapper = new CMPTInfoWrapper();

            boolean success = true;

            if (results.isEmpty()) {

                int cmptNonProjectResult=cmptinfoWrapper.checkCMPTNonProject(mConnectQ);
                // 0 turns quick command on, 255 off, 254 rejects the connection, -1 marks it
                // unsupported; other values leave quick command unchanged.
                switch(cmptNonProjectResult){
                    case 0:
                        MainApplication.setQuickCmd(true);
                    break;
                    case 255:
                        MainApplication.setQuickCmd(false);
                        break;
                    case 254:
                        disconnectFlow(getString(R.string.IDALERT_CMPT_ERROR_CONNECT_REJECT));
                        return;
                    case -1:
                        success = false;
                        break;
                }

                CMPT_Info_Table cmptInfo = parseCMPTInfo();
                // Without a CMPTInfo file the connection proceeds directly, so a -1 from the
                // non-project check has no effect in that case.
                if(cmptInfo!=null) {
                    // The project check gets the table and a fixed string argument; -1 marks
                    // unsupported, -2 rejects.
                    int cmptProjectResult=cmptinfoWrapper.checkCMPTProject(cmptInfo, "FFFFFFFFEFFFF");
                    switch(cmptProjectResult){
                        case -1:
                            success = false;
                            break;
                        case -2:
                            disconnectFlow(getString(R.string.IDALERT_CMPT_ERROR_CONNECT_REJECT));
                            return;
                    }

                    int cmptRawResult=cmptinfoWrapper.checkRawCMPT(mConnectQ, cmptInfo);
                    if (cmptRawResult == -1) {
                        success = false;
                    }

                    if(!success){

                        ControlBoxBook.getInstance().getBoxByIp(mConnectQ.peek(), 2);

                        // bContinueConnect true makes the alert's Continue button call
                        // doConnectTaskByMode, so an unsupported feature only warns.
                        showAlert(getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_CMPT_FEATURE_NOT_SUPPORT), getString(R.string.IDS_CONTINUE), true);

                        return;
                    }
                    else{
                        doConnectTaskByMode();
                    }

                }else{
                    doConnectTaskByMode();
                }
            } else {
                int nRetVal=-1;
                // collects the log text and, after a time-out, the message shown on disconnect
                StringBuilder errMessageLog = new StringBuilder();
                for(CGIResult result : results) {
                    int did = getViewerDid(result.getIp());
                    nRetVal=result.getErrCode();
                    switch (nRetVal) {
                        // -5 turns quick command off and is only logged; it does not stop the
                        // connection.
                        case -5:
                        {
                            MainApplication.setQuickCmd(false);
                            errMessageLog.append(getResources().getString(R.string.alert_get_feature_fail)).append(", ID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp()));
                            MainApplication.appendLogWithId(errMessageLog.toString(), "00030003");
                        }
                        break;
                        // A timeout logs the feature timeout text, then replaces the collected
                        // text with a no-box line, which becomes the disconnect message.
                        case -1:
                        {
                            errMessageLog.append(getResources().getString(R.string.alert_get_feature_timeout)).append(", ID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp()));
                            MainApplication.appendLogWithId(errMessageLog.toString(), "00030004");
                            errMessageLog = new StringBuilder();
                            errMessageLog.append(getString(R.string.IDALERT_NO_BOX)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            success = false;
                        }
                        break;
                    }//switch
                }//for
                if (success) {
                    doConnectTaskByMode();
                } else {
                    disconnectFlow(errMessageLog.toString());
                }
            }//else

        }

        /**
         * Also handles CONNECT_TCP_ERROR. Any result ends in disconnectFlow, with lines for 132
         * and 177 only. Success closes the spinner, starts the TCP keep-alive with the flow type,
         * and in flow type 0 runs the initial script once.
         */
        public void onOpenTCPDone(Object msgObj){
            ArrayList<CGIResult> results = (ArrayList<CGIResult>)msgObj;
            if(!results.isEmpty()){

                StringBuilder errMessageLog = new StringBuilder();
                for(CGIResult result:results){
                    int did = getViewerDid(result.getIp());
                    switch (result.getErrCode()){
                        case 132:
                        {
                            errMessageLog.append(getResources().getString(R.string.IDALERT_CREATE_TCP_SOCKET_FAIL)).append(", ID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp()));
                            MainApplication.appendLogWithId("Open quick connect channel fail", "20031003");
                        }
                        break;
                        case 177:
                        {
                            errMessageLog.append(getString(R.string.IDLOG_PROTOCOL_CONNECT_FAIL)).append(", ID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp()));
                            MainApplication.appendLogWithId("Quick Command Register Viewer Info Fail", "10031001");
                        }
                        break;

                    }
                }
                disconnectFlow(errMessageLog.toString());
            }
            else{
                if(mSpinner!=null&&mSpinner.isShowing())
                    mSpinner.dismiss();
                mKeepAliveTCPTask=(KeepAliveTCPTask)new KeepAliveTCPTask(tcpClient, mConnectQ, 15, m_flowType).execute(myMessageHandler, null, null);
                MainApplication.appendLog("Open quick connect channel success.");


                // Flow type 0 means the client was opened by viewer sync for quick command, so the
                // initial script runs here. In flow type 1 it is not run here.
                if(m_flowType==0 && m_initialScriptBtn!=null) {
                    String fullPath = getCurrentViewerInfo().getViewerName().replace("_GUI", "") + "_Action/Script/" + m_initialScriptBtn.getPressProperty().getFileName();
                    if(MainApplication.isQuickCmd()) {
                        new RunProgTCPTask(tcpClient, getConnectQ(), fullPath, "1", m_initialScriptBtn, "-1").execute(getMyMessageHandler(), null, null);
                    }
                    else {
                        new RunProgTask(getConnectQ(), fullPath, objectBook).execute(getMyMessageHandler(), null, null);
                    }
                    m_initialScriptBtn=null;
                }

    	    }
        }//onOpenTCPDone

        @Override
        public void handleMessage(Message msg)
        {
            ViewerActivity activity = mActivity.get();

            // Messages are dropped once the activity is gone or finishing.
            if (activity != null && !(  isFinishing() || isDestroyed() ))
            {
                super.handleMessage(msg);
                switch (msg.what) {

                    case MessageCodeDefine.OPEN_TCP_DONE:
                        Log.d("VK:", "OPEN_TCP_DONE");
                        onOpenTCPDone(msg.obj);
                        break;
                    case MessageCodeDefine.CONNECT_TCP_ERROR:
                        Log.d("VK:", "CONNECT_TCP_ERROR");
                        onOpenTCPDone(msg.obj);
                        break;
                    case MessageCodeDefine.CONNECT_DONE:
                        Log.d("VK:", "CONNECT_DONE");
                        onConnectDone(msg.obj);
                        break;
                    case MessageCodeDefine.RUN_PROG_DONE:
                        Log.d("VK:", "RUN_PROG_DONE");
                        Log.d("expireTime", String.valueOf(msg.getData().getInt("expireTime")));
                        onRunProgDone(msg.obj, msg.getData().getString("objId"), msg.getData().getInt("expireTime"));
                        break;
                    case MessageCodeDefine.KEEP_ALIVE_DONE:
                        Log.d("VK:", "KEEP_ALIVE_DONE");
                        onKeepAliveDone(msg.obj);
                        break;
                    case MessageCodeDefine.GUI_CHECKSUM_DONE:
                        Log.d("VK:", "GUI_CHECKSUM_DONE");
                        onGuiChksumDone(msg.obj);
                        break;
                    case MessageCodeDefine.CLEAR_MESSAGE_DONE:
                        Log.d("VK:", "CLEAR_MESSAGE_DONE");
                        onClearMsgDone(msg.obj);
                        break;
                    case MessageCodeDefine.VIEWER_SYNC_DONE:
                        Log.d("VK:", "VIEWER_SYNC_DONE");
                        onViewerSyncDone(msg.obj);
                        break;
                    case MessageCodeDefine.NEW_VIEWER_SYNC_DONE:
                        Log.d("VK:", "NEW_VIEWER_SYNC_DONE");
                        onNewViewerSyncDone(msg.obj);
                        break;
                    case MessageCodeDefine.GET_EXT_STATUS_DONE:
                        Log.d("VK:", "GET_EXT_STATUS_DONE");
                        onGetExtStatusDone(msg.obj);
                        break;
                    case MessageCodeDefine.DISCOVERY_DONE:
                        Log.d("VK:", "DISCOVERY_DONE");
                        onDiscoveryDone(msg.obj);
                        break;
                    case MessageCodeDefine.GET_FEATURE_DONE:
                        Log.d("VK:", "GET_FEATURE_DONE");
                        onGetFeatureDone(msg.obj);
                        break;
                    // One alert per result; showAlert merges them into a single dialog while it is
                    // showing.
                    case MessageCodeDefine.SHOW_ALERT:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showAlert(getResources().getString(R.string.IDS_INFORMATION), r.getErrMsg(), "", false);
                        }
                        break;
                    case MessageCodeDefine.LEVEL_INFO:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showErrorTableAlert(getResources().getString(R.string.IDS_INFORMATION), r.getErrMsg(), "", false);
                        }
                        break;
                    case MessageCodeDefine.LEVEL_LOG:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            MainApplication.appendLog(r.getErrMsg());
                        }
                        break;
                    case MessageCodeDefine.LEVEL_ERROR:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showErrorTableAlert(getResources().getString(R.string.IDALERT_ERROR), r.getErrMsg(), "", false);
                        }
                        break;

                    case MessageCodeDefine.LEVEL_WARNING:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showErrorTableAlert(getResources().getString(R.string.IDS_WARNING), r.getErrMsg(), "", false);
                        }
                        break;
                    // BUSY_CLEAR sets the running BusyBoxTask's bBusyCleared flag and drops the
                    // reference; BUSY_WAIT_DONE only drops it.
                    case MessageCodeDefine.BUSY_CLEAR:
                        Log.d("VK:", "BUSY_CLEAR");
                        if (mBusyBoxTask != null) {
                            mBusyBoxTask.bBusyCleared = true;
                            mBusyBoxTask = null;
                        }
                        break;
                    case MessageCodeDefine.BUSY_WAIT_DONE:
                        mBusyBoxTask = null;
                        break;
                    case MessageCodeDefine.BUSY_WAIT_FAIL:
                        mBusyBoxTask = null;
                        MainApplication.appendLogWithId(getString(R.string.IDALERT_BUSY_TIMEOUT), "10001084");
                        // A busy timeout restarts a running background reconnect; otherwise it
                        // ends in disconnectFlow.
                        if (isBgReconnecting()) {
                            Log.e("VK", "startBgReconnect9");
                            startBgReconnect();
                        } else {
                            disconnectFlow(getResources().getString(R.string.IDALERT_BUSY_TIMEOUT));
                        }
                        break;
                    case MessageCodeDefine.GET_INFO_DONE:
                        // arg1 == 1 carries the viewer check results before a viewer download
                        if (msg.arg1 != 1) {
                            onGetInfoDone(msg.obj, msg.arg2);
                            break;
                        }
                        // Download branch: an empty list checks each selected address. A missing
                        // box or a box without this viewer adds a line. Access key types 2 and 3
                        // need a key. Otherwise a known downloaded viewer goes to the no-key list,
                        // and an unknown one gets its device id and MAC compared.
                        if (mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                        DownloadViewerBook viewerBook = DownloadViewerBook.getInstance();
                        ArrayList<CGIResult> deviceList = (ArrayList<CGIResult>) msg.obj;
                        if(deviceList.isEmpty()) {
                            ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();

                            for(String ip: selectedViewerInfoList.keySet()) {
                                ArrayList<ControlBox> boxTemp = controlBoxBook.getBoxByIp(ip, 2);

                                if (boxTemp.isEmpty()) {
                                    alertMsg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nIP: ").append(ip).append('\n');
                                } else if( !boxTemp.get(0).getvList().contains(viewerInfo.getViewerName())){
                                    alertMsg.append(getString(R.string.IDALERT_VIEWER_NOT_FOUND_UPDATE));
                                    MainApplication.appendLogWithId(getString(R.string.IDALERT_VIEWER_NOT_FOUND_UPDATE), "10001073");
                                } else if( boxTemp.get(0).getEnAccKeyType() == 3 || boxTemp.get(0).getEnAccKeyType() == 2  ) {
                                    selectedViewerInfoListWithKey.put(ip, selectedViewerInfoList.get(ip));
                                } else {
                                    // Downloaded viewers are looked up by "<model>_<device
                                    // id>_<mac>" and the viewer path.
                                    ViewerInfo info = viewerBook.getViewerInfo(boxTemp.get(0).getModelName() + "_" + boxTemp.get(0).getDeviceId() + "_" + boxTemp.get(0).getMac(), viewerInfo.getViewerPath());
                                    if( info == null) {
                                        // the sixth path element holds the device id after its first '_'
                                        StringTokenizer versionTemp = new StringTokenizer(viewerInfo.getViewerPath(), "/");
                                        String viewerVersion = "";
                                        if( versionTemp.hasMoreTokens() && versionTemp.countTokens() >= 6 ) {
                                            versionTemp.nextToken();
                                            versionTemp.nextToken();
                                            versionTemp.nextToken();
                                            versionTemp.nextToken();
                                            versionTemp.nextToken();
                                            viewerVersion = versionTemp.nextToken();
                                        }

                                        int deviceID = 0;
                                        StringTokenizer tokenizer = new StringTokenizer(viewerVersion, "_");
                                        if( tokenizer.hasMoreTokens() ) {
                                            tokenizer.nextToken();
                                            deviceID = Integer.parseInt(tokenizer.nextToken());
                                        }
                                        // Both an id mismatch and the final case add the same
                                        // IDS_CHK_CONNECTION_N_ID line; only a MAC mismatch gets
                                        // its own text.
                                        if( boxTemp.get(0).getDeviceId() != deviceID ) {
                                            alertMsg.append(getResources().getString(R.string.IDS_CHK_CONNECTION_N_ID)).append("\nIP: ").append(ip).append('\n');
                                        } else if( !boxTemp.get(0).getMac().equalsIgnoreCase(viewerInfo.getDownloadMac())) {
                                            alertMsg.append(getResources().getString(R.string.IDALERT_UPDATE_VIEWER_MAC_NOT_MATCH)).append("\nIP: ").append(ip).append('\n');
                                        } else {
                                            alertMsg.append(getResources().getString(R.string.IDS_CHK_CONNECTION_N_ID)).append("\nIP: ").append(ip).append('\n');
                                        }
                                    }  else {
                                        selectedViewerInfoListNoKey.put(ip, selectedViewerInfoList.get(ip));
                                    }
                                }
                            }

                            // With no problems, key-needing viewers are placed in
                            // viewerNotCompleted and the others download now; onTaskCompleted then
                            // asks for the key. When every viewer needs a key, the prompt opens at
                            // once with the empty collected text.
                            if( alertMsg.toString().isEmpty()) {
                                DownloadTask downloadTask = new DownloadTask(ViewerActivity.this, mProgressDialog, onTaskCompleted, accessKey);

                                viewerNotCompleted.clear();

                                bTryAccessKey = true;

                                viewerNotCompleted.putAll(selectedViewerInfoListWithKey);
                                if (!selectedViewerInfoListNoKey.isEmpty()) {
                                    downloadTask.execute(selectedViewerInfoListNoKey, viewerNotCompleted);
                                } else {
                                    mAccessKeyDialog = createAccessKeyDialog(alertMsg.toString());
                                    mAccessKeyDialog.setCanceledOnTouchOutside(false);
                                    mAccessKeyDialog.setCancelable(false);
                                    mAccessKeyDialog.show();
                                }
                            }
                        } else {
                            for( CGIResult cgiResult : deviceList) {
                                StringBuilder ipAndId = new StringBuilder();
                                switch (cgiResult.getErrCode()) {
                                    case -3:
                                        ipAndId.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_FIRMWARE_UPDATE_APP)).append("\nIP: ").append(getDomainNameFromIp(cgiResult.getIp())).append('\n');
                                        MainApplication.appendLogWithId(ipAndId.toString(), "10001074");
                                        break;
                                    case -2:
                                        ipAndId.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NEW_APP_UPDATE_FIRMWARE)).append("\nIP: ").append(getDomainNameFromIp(cgiResult.getIp())).append('\n');
                                        MainApplication.appendLogWithId(ipAndId.toString(), "10001075");
                                        break;
                                    case 1:
                                        ipAndId.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nIP: ").append(getDomainNameFromIp(cgiResult.getIp())).append('\n');
                                        MainApplication.appendLogWithId(ipAndId.toString(), "");
                                        break;
                                    default:
                                        ipAndId.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_NO_BOX)).append("\nIP: ").append(getDomainNameFromIp(cgiResult.getIp())).append('\n');
                                        break;
                                }
                                alertMsg.append(ipAndId.toString());
                            }
                        }
                        // Any collected text is shown once and then reset, so the next check
                        // starts empty.
                        if( !alertMsg.toString().isEmpty() ) {
                            AlertDialog.Builder builder = new VKAlertBuilder(ViewerActivity.this);
                            LayoutInflater inflater = getLayoutInflater();
                            View alertDialogView = inflater.inflate(R.layout.dialog_alert, null);
                            TextView textView = (TextView) alertDialogView.findViewById(R.id.alertMsg);
                            textView.setText(alertMsg.toString());
                            builder.setView(alertDialogView)
                                    .setNeutralButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();

                            alertMsg = new StringBuffer();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }//Handler

    /**
     * Only clears MainApplication's current activity when it is still this one, so a newer
     * activity stays registered.
     */
    private void clearReferences() {
        if (this.equals(MainApplication.getCurrentActivity()))
            MainApplication.setCurrentActivity(null);
    }

    /**
     * Registers the tag receiver for the "action.TAG_DISCOVERED" action; it is called only for the
     * device identity checked in onCreate.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.TAG_DISCOVERED");

        getIdReceiver = new RFIDReceiver(this);

        registerReceiver(getIdReceiver, filter);
    }

    /**
     * Flow 0 sends ConnectTask over HTTP with the viewer's hardware checksum path, answered by
     * CONNECT_DONE. Flow 1 opens a TCP client, answered by OPEN_TCP_DONE or CONNECT_TCP_ERROR. If
     * a client already exists, or the flow type is neither value, nothing starts.
     */
    private void doConnectTaskByMode() {
        if (m_flowType == 0) {
            // HTTP MODE
            ConnectTask mConnectTask = new ConnectTask(mConnectQ, viewerInfo.getHwChksumPath(), mSpinner);
            mConnectTask.execute(myMessageHandler, null, null);
        } else if (m_flowType == 1) {
            // TCP mode
            if (tcpClient == null) {
                tcpClient = new TCPClient(myMessageHandler, mConnectQ);
                mOpenTCPClientTask = new OpenTCPClientTask(tcpClient, m_flowType);
                mOpenTCPClientTask.execute(myMessageHandler);
            }
        }
    }


    public class UpdateImageHandler extends Handler {


        /**
         * Fixed list of video buttons to update, or null to follow the current page.
         */
        List<UIButtonVideo> mBtnVideos = null;

        private final WeakReference<ViewerActivity> mActivity;
        public UpdateImageHandler(ViewerActivity activity, List<UIButtonVideo> btnVideos)
        {
            mActivity = new WeakReference<ViewerActivity>(activity);
            mBtnVideos = btnVideos;
        }

        /**
         * With no button list, every message re-reads the current page's video buttons.
         */
        public UpdateImageHandler()
        {
            this(ViewerActivity.this, null);
        }

        @Override

        public void handleMessage(Message msg)
        {
            ViewerActivity activity = mActivity.get();
            // Without a current page every message is dropped.
            if (MainApplication.getCurrentPage() == null) return;

            // With no fixed list the current page's buttons are read for each message, so a page
            // change between messages is followed.
            List<UIButtonVideo> btnVideos = mBtnVideos;
            if(btnVideos == null)
            {
                btnVideos = MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
            }

            if (activity != null && !(  isFinishing() || isDestroyed() ))
            {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MessageCodeDefine.VE_UPDATE_PREVIEW_IMAGE:
                    {
                        VEUpdateImageModel updateImage = (VEUpdateImageModel)msg.obj;
                            synchronized (btnVideos) {
                                for (UIButtonVideo btn : btnVideos) {

                                    // The button's role, TX or RX compared ignoring case, picks
                                    // the image handler; buttons with any other role are skipped.
                                    if (btn.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase(VKXmlParser.BUTTON_VIDEO_ROLE_TX) == 0) {
                                        ((UIButtonVideo)btn).handleTxButtonVideoImage(updateImage);
                                    } else if (btn.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase(VKXmlParser.BUTTON_VIDEO_ROLE_RX) == 0) {
                                        ((UIButtonVideo)btn).handleRxButtonVideoImage(updateImage);
                                    }
                                }
                            }
                        break;
                    }

                    case MessageCodeDefine.VE_UPDATE_ONLINE_OFFLINE:
                    {
                        VEDeviceListDataModel vedeviceListData = (VEDeviceListDataModel)msg.obj;
                        synchronized (btnVideos) {
                            for (UIButtonVideo btn : btnVideos) {

                                // A null device list marks every button offline; otherwise only
                                // buttons whose device name equals the list's source device name
                                // recheck their state.
                                if( vedeviceListData != null && btn.getVideoProperties().getDeviceInfo().getName().compareTo(vedeviceListData.getM_FromDevName()) == 0 ) {
                                    ((UIButtonVideo) btn).checkOnlineOffline(vedeviceListData);
                                }
                                if( vedeviceListData == null ) {
                                    ((UIButtonVideo) btn).setOfflineImage();
                                }

                            }
                        }
                    }
                    break;

                    case MessageCodeDefine.VE_UPDATE_BLANK_IMAGE:
                    {
                        VEDeviceListDataModel vedeviceListData = (VEDeviceListDataModel)msg.obj;
                        synchronized (btnVideos) {
                            for (UIButtonVideo btn : btnVideos) {

                                if( vedeviceListData != null && btn.getVideoProperties().getDeviceInfo().getName().compareTo(vedeviceListData.getM_FromDevName()) == 0 ) {

                                    VEDeviceDataModel vedeviceData = vedeviceListData.findDeviceByRoleAndVEChannelId(btn.getVideoProperties().getDeviceInfo().getRole() , btn.getVideoProperties().getDeviceInfo().getVeChannelId());
                                    if( vedeviceData != null && vedeviceData.isM_bRxDev() && (vedeviceData.isM_blankScreen() || (vedeviceData.getM_ipSelect().compareTo("0.0.0.0")) == 0 ) ) {
                                        ((UIButtonVideo)btn).setBlackImage();
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case MessageCodeDefine.VE_SET_ALL_BLANK_IMAGE:
                        // Sets every button to its offline image, without taking the list's lock.
                        for (UIButtonVideo btn : btnVideos) {
                            btn.setOfflineImage();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
