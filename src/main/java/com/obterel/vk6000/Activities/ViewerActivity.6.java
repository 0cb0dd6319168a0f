package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlTemplate;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIVideo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.TCP.OpenTCPClientTask;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.ConnectTask;
import com.obterel.vk6000.Task.GetExtStatusTask;
import com.obterel.vk6000.Task.GetRBSInfoTask;
import com.obterel.vk6000.Task.KeepAliveTask;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;
import com.obterel.vk6000.Task.ViewerSyncTask;
import com.obterel.vk6000.Utils.Compatibility.CMPTInfoWrapper;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;
import com.obterel.vk6000.Utils.RBSUtils.RFIDReceiver;
import com.obterel.vk6000.Utils.SleepModeTimer;
import com.obterel.vk6000.Utils.StringTransformer;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;

public class ViewerActivity extends Activity {

    public ObjectBook objectBook;
    public ViewerInfo viewerInfo = null;

    public TCPClient tcpClient;

    public ProgressDialog mSpinner;

    private ViewerSyncTask mViewerSyncTask;
    private GetExtStatusTask mExtStatusTask;
    private KeepAliveTask mKeepAliveTask;
    private OpenTCPClientTask mOpenTCPClientTask;

    public int m_flowType;

    Queue<String> mConnectQ = new LinkedList<>();

    public SleepModeTimer m_sleepTimer;

    public UIButton m_initialScriptBtn;

    public CGIMessageHandler myMessageHandler;

    public void startVideos(List<UIObject> objList) {
        // Iteration locks the list itself, so writers that synchronize on the same list cannot
        // change it mid-loop. The terminate flag is cleared before start so a video that was
        // stopped before can run again.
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
     * Unlike startVideos, this takes no lock and does not clear the terminate flag.
     */
    public void startVideoList(List<UIVideo> videos) {
        for (UIVideo video : videos) {
            video.start();
        }
    }

    public void restartTimer() {
        if (!VKPreferenceManager.IsScreenSaverMode()) { // Sleep mode.
            return;
        }
        // Brightness is reset to the stored screen level before the timer restarts, so any
        // activity wakes a dimmed screen. The method does nothing unless screen-saver mode is on.
        int INITIAL_BRIGHTNESS = getInstance().getScreenBrightness(getInstance());
        setBrightness(INITIAL_BRIGHTNESS);
        // The old timer is cancelled and purged before a new one is made, so only one sleep timer
        // is counting at a time.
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
     */
    public class CGIMessageHandler extends Handler {
        private final WeakReference<ViewerActivity> mActivity;

        public CGIMessageHandler(ViewerActivity activity) {
            mActivity = new WeakReference<ViewerActivity>(activity);
        }

        private void onViewerSyncDone(Object obj) {
            if (isFinishing() || isDestroyed() || viewerInfo == null)
                return;
            ArrayList<CGIResult> listCGIResult = (ArrayList<CGIResult>) obj;
            Log.i("VK", "##############################################");
            if (listCGIResult.isEmpty()) {
                if (objectBook != null)
                    objectBook.resetButtonState();

                // Any entry in the connect queue that contains ":" turns quick-command mode off
                // for the whole application, so the TCP path below is taken only when every queued
                // entry lacks ":".
                for (String s : mConnectQ) {
                    if (s.contains(":")) {
                        MainApplication.setQuickCmd(false);
                        break;
                    }
                }

                if (MainApplication.isQuickCmd()) {
                    // A TCP client is opened only once; if one already exists, no new open task
                    // starts and no keep-alive task starts either, since that branch belongs to
                    // non-quick mode.
                    if (tcpClient == null) {
                        tcpClient = new TCPClient(myMessageHandler, mConnectQ);
                        mOpenTCPClientTask = new OpenTCPClientTask(tcpClient, 0);
                        mOpenTCPClientTask.execute(myMessageHandler);
                    }
                } else {
                    if (mSpinner != null && mSpinner.isShowing()) {
                        mSpinner.dismiss();
                    }
                    // Keep-alive runs only on the HTTP path, with 15 passed as its interval
                    // argument; the spinner is dismissed first so it does not stay up once the
                    // viewer is live.
                    mKeepAliveTask = (KeepAliveTask) new KeepAliveTask(mConnectQ, objectBook, 15);
                    mKeepAliveTask.execute(myMessageHandler, null, null);
                }

                // Viewer name is "<prefix>_<hex-encoded name>_..."; decode the second token.
                String viewerName = "";
                StringTokenizer viewerInfokenizer = new StringTokenizer(viewerInfo.getViewerName(), "_");
                if (viewerInfokenizer.hasMoreTokens()) {
                    viewerInfokenizer.nextToken();
                    // Only hasMoreTokens() is checked before two nextToken() calls, so a viewer
                    // name with no "_" throws NoSuchElementException here instead of leaving
                    // viewerName empty.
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

                // A completed sync ends any background reconnect that was in progress.
                if (isBgReconnecting()) {
                    stopBgReconnect();
                }
            } else {
                StringBuffer msgToShow = new StringBuffer();
                for (CGIResult result : listCGIResult) {
                    int errCode = result.getErrCode();
                    int did = getViewerDid(result.getIp());

                    // Error codes here follow the sync result: 8 means no license, 7 means the box
                    // disconnected, and any other value is reported as a failed response. Every
                    // failing address is added to one message before disconnecting.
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

        private void onNewViewerSyncDone(Object obj) {
            if (isFinishing() || isDestroyed() || viewerInfo == null)
                return;
            ArrayList<CGIResult> listCGIResult = (ArrayList<CGIResult>) obj;
            Log.i("VK", "##############################################");
            if (listCGIResult.isEmpty()) {
                if (objectBook != null)
                    objectBook.resetButtonState();

                // Same rule as in onViewerSyncDone: one queued entry containing ":" clears the
                // quick-command flag before it is read below.
                for (String s : mConnectQ) {
                    if (s.contains(":")) {
                        MainApplication.setQuickCmd(false);
                        break;
                    }
                }

                //Run the initial script once connected.
                if (m_initialScriptBtn != null) {
                    // The script path is built from the viewer name with "_GUI" removed. For
                    // example "A_B_GUI" and file "x" give "A_B_Action/Script/x".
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
                    // As above, a name without a second "_"-separated token throws here; the first
                    // token is skipped unread.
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

                    // Same mapping as in onViewerSyncDone: 8 means no license, 7 means
                    // disconnected, and anything else is a response failure.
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

        private void onClearMsgDone(Object obj) {
            ArrayList<CGIResult> listCGIResult = (ArrayList<CGIResult>) obj;
            if (listCGIResult.isEmpty()) {
                Log.d("VK", "CLEAR_MSG onClearMsgDone");
                // If successful executing clear message flow, jump to next flow directly.
                boolean hasExtender = false;
                // If any controller has at least one extender, the extender status is fetched
                // before viewer sync; otherwise sync starts at once. An empty connection list goes
                // straight to sync.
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

                    // Here -1, 1 and the default value all log as connect failure with id
                    // "10001009", and 2 logs as no license with "10001008". These codes differ
                    // from the ones used in the sync handlers.
                    switch (errCode) {
                        case -1:
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001009");

                            // When a background reconnect is under way, a -1 result restarts it
                            // and returns at once, skipping disconnectFlow and any remaining
                            // results.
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
    }

    private void clearReferences() {
        // Clears the global reference only if it still points to this activity, so a newer
        // activity that is already registered is left alone.
        if (this.equals(MainApplication.getCurrentActivity()))
            MainApplication.setCurrentActivity(null);
    }

    RFIDReceiver getIdReceiver;

    /**
     * Listens for the "action.TAG_DISCOVERED" broadcast; the receiver is kept in a field so it can
     * be unregistered later.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.TAG_DISCOVERED");

        getIdReceiver = new RFIDReceiver(this);

        registerReceiver(getIdReceiver, filter);
    }

    private void doConnectTaskByMode() {
        // Flow type 0 uses HTTP through ConnectTask, and 1 opens a TCP client once; any other
        // value does nothing.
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
}
