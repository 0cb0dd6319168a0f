package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ModelBook;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ExtenderInfo;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.GetFeatureTask;
import com.obterel.vk6000.Task.GuiChksumTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.ViewerSyncTask;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Activity that runs the viewer connection flow. Each step is an async task whose result reaches
 * CGIMessageHandler, which starts the next task or ends in disconnectFlow or a background
 * reconnect.
 */
public class ViewerActivity extends Activity {
    public ProgressDialog mSpinner;

    private ViewerSyncTask mViewerSyncTask;
    private GuiChksumTask mGuiChksumTask;
    private KeepAliveTCPTask mKeepAliveTCPTask;
    /**
     * IPs of the boxes in the current connection. onGetInfoDone removes duplicates before the
     * later tasks use the queue.
     */
    Queue<String> mConnectQ = new LinkedList<String>();

    public boolean bAutoRetry = false;            // if true, send discovery one more time when finish connection flow
    public boolean bAutoRetrySetting = false;
    /**
     * Keeps keep-alive failures from starting a second background reconnect while one is already
     * running.
     */
    private boolean bBgReconnecting = false;

    public ObjectBook objectBook;
    public ViewerInfo viewerInfo = null;

    /**
     * Receives task results and moves the connection flow forward. Each handler casts its message
     * to ArrayList<CGIResult>.
     */
    public class CGIMessageHandler extends Handler {

        /**
         * Runs when the keep-alive task ends. A null msg only closes the socket. Otherwise each
         * failed box is checked in order.
         */
        private void onKeepAliveDone(Object msg) {
            // close TCP Socket
            if( mKeepAliveTCPTask != null ) {
                // Stop the socket before handling the failures, so every path below, including the
                // early returns, leaves no keep-alive running.
                mKeepAliveTCPTask.stop();
                mKeepAliveTCPTask = null;
            }

            if( msg != null ) {
                ArrayList<CGIResult> _KeepAliveFailList = (ArrayList<CGIResult>)msg;
                StringBuffer errMsg = new StringBuffer();
                Log.e("keepalive","" + _KeepAliveFailList);

                for(CGIResult mCgiResult:_KeepAliveFailList) {
                    switch (mCgiResult.getErrCode()) {
                        // The first code-7 entry ends the loop, so later entries are neither
                        // logged nor shown. A reconnect starts only if none is already running.
                        case 7: {

                            StringBuilder log = new StringBuilder();
                            log.append(getResources().getString(R.string.IDALERT_BOX_DISCONNECT))
                                .append("\nID:").append(getViewerDid(mCgiResult.getIp()))
                                .append(", IP:").append(getDomainNameFromIp(mCgiResult.getIp()))
                                .append('\n');
                            MainApplication.appendLogWithId(log.toString(), "10001002");

                            if( isBgReconnecting() == false) {
                                setBgReconnecting(true);
                                Log.e("VK", "startBgReconnect4");
                                startBgReconnect();
                            }
                            return;
                        }
                        // Codes 8 and 133 do not reconnect. Their text is collected and shown once
                        // through disconnectFlow after the loop.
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
                        // Any other code forces a reconnect even if one is already running, and
                        // skips the rest of the list.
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

                // Reached only when no entry triggered a reconnect. An empty errMsg leaves the
                // connection as it is.
                if(errMsg.toString().isEmpty() == false) {
                    disconnectFlow(errMsg.toString());
                }
            }
        }

        /**
         * Checks that every box reports the same GUI checksum as the first result. Then each box's
         * own result is checked against viewerInfo. An empty list passes all checks and goes
         * straight to GetFeatureTask.
         */
        private void onGuiChksumDone(Object msg) {
            ArrayList<CGIResult> result = (ArrayList<CGIResult>)msg;

            StringBuffer msgAll = new StringBuffer();
            String chksumIndex = "";
            boolean bChksumTheSame = true;
            if( result.size() > 0 ) {
                // The first box's value is the reference. With no results it stays "" and the loop
                // below does nothing.
                chksumIndex = result.get(0).getAuxMsg();
            }

            for(CGIResult cgi:result) {
                if (!chksumIndex.equals(cgi.getAuxMsg())) {
                    bChksumTheSame = false;
                    break;
                }
            }

            // Per-box checks run only when all reported checksums agree. Otherwise a single
            // download-fail message replaces them.
            if( bChksumTheSame == true ) {

                for(CGIResult cgi:result) {

                    StringBuffer msg2 = new StringBuffer();
                    int id = getViewerDid(cgi.getIp());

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

                        // A timeout during a background reconnect starts the reconnect again and
                        // shows nothing. In the normal flow it is shown with the others.
                        case -1: {
                            msg2.append(getResources().getString(R.string.IDALERT_GUI_CHECKSUM_TIMEOUT))
                                    .append("\nID:").append(id)
                                    .append(", IP:").append(cgi.getIp()).append('\n');
                            MainApplication.appendLogWithId(msg2.toString(), "10001043");
                            bChksumTheSame = false;

                            if(bBgReconnecting == true) {
                                Log.e("VK", "startBgReconnect6");
                                startBgReconnect();
                                return;
                            }else{
                                msgAll.append(msg2.toString());
                            }
                            break;
                        }

                        // An empty checksum is reported, but it does not clear bChksumTheSame, so
                        // on its own it does not stop the flow.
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

                msgAll.append(getResources().getString(R.string.IDALERT_DOWNLOAD_FAIL));
            }

            // On success the flow continues with the feature query over the same connect queue and
            // spinner.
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
         * Copies each extender's online state from ControlBoxBook into viewerInfo, reports offline
         * extenders and old firmware, then always starts ViewerSyncTask.
         */
        private void onGetExtStatusDone(Object msg) {
            ControlBoxBook controlBook = ControlBoxBook.getInstance();
            ControlBox mControlBox;

            // update extender online/offline information from refresh extender status to viewer info
            for(ControllerInfo controller:viewerInfo.getConnectionList()) {
                // Only the first box returned for a controller's ID is used. Controllers with no
                // match keep their previous extender state.
                ArrayList<ControlBox> mControlBoxList = controlBook.getBoxByDid(controller.getDid(), 2);
                if( mControlBoxList.isEmpty() == false ) {
                    mControlBox = mControlBoxList.get(0);

                    for(ExtenderInfo extender:controller.getExtenderInfoList()) {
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

                switch (result.getErrCode()) {
                    // -2 only adds information. The flow still goes on to the sync task below.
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

            // Information only. The alert does not stop the sync that follows.
            if( errMsg.toString().isEmpty() == false) {
                showAlert(getResources().getString(R.string.IDS_INFORMATION), errMsg.toString(), "", false);
            }

            mViewerSyncTask = new ViewerSyncTask(mConnectQ, objectBook, mSpinner);
            mViewerSyncTask.execute(myMessageHandler, null, null);
        }

        /**
         * Handles the result of the discovery that sendDiscovery starts on an auto-retry. The
         * connect flow then restarts through prepareConnectIp(true).
         */
        private void onDiscoveryDone(Object msg) {
            // Clearing the flag here means a failure after the retry goes to disconnectFlow
            // instead of another discovery.
            bAutoRetry = false; // reset bAutoRetry because already has one retry time

            ArrayList<CGIResult> cgiResult = (ArrayList<CGIResult>)msg;
            ControlBoxBook controlBook = ControlBoxBook.getInstance();
            ArrayList<ControlBox> mControlBoxList;

            // An empty, non-null list means discovery succeeded. A null list skips the IP update
            // but still restarts the flow.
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
            prepareConnectIp(true);
        }

        /**
         * Handles the box-info results. An empty list means every box answered. The boxes are then
         * checked for presence, matching firmware per model and a viewer entry before the GUI
         * checksum task starts.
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

                // Removes duplicate IPs. Going through a HashSet does not keep the original queue
                // order.
                Set<String> set = new HashSet<String>(mConnectQ);
                mConnectQ.clear();
                for (String str : set) {
                    mConnectQ.add(str);
                }
                boolean bOK = true;

                for(String ipStr:mConnectQ) {
                    int id = getViewerDid(ipStr);
                    // Every queued IP must match a known box with the ID expected for that IP. A
                    // missing box stops the flow, but the other boxes are still checked.
                    mControlBox = controlBook.getBoxByDidIp(id, ipStr, 2);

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
                    for(ControlBox box:mModelBook.getControlBoxList(model)) {
                        // If the first box has an empty version, the next box's version becomes
                        // the reference.
                        if(fw.isEmpty()) {
                            fw = box.getFwVersion();
                        }

                        if(!fw.equalsIgnoreCase(box.getFwVersion())) {
                            msgAll.append(getResources().getString(R.string.IDALERT_FW_VERSION_NOT_MATCH)+" ("+box.getModelName()+")").append('\n');
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_FW_VERSION_NOT_MATCH)+" ("+box.getModelName()+")", "10001088");

                            // msg2 holds only text from missing-box entries, so that text can be
                            // added to msgAll again here.
                            msgAll.append(msg2.toString());
                            bOK = false;
                        }else{


                            // Each box must list this viewer's name. Otherwise the viewer files
                            // cannot be loaded from it.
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

                    // The checksum query uses the viewer name without its "_GUI" part.
                    String query = viewerInfo.getViewerName().replace("_GUI", "");

                    // start GUI checksum task
                    mGuiChksumTask = new GuiChksumTask(query, mConnectQ, mSpinner);
                    mGuiChksumTask.execute(myMessageHandler, null, null);
                }else{
                    disconnectFlow(msgAll.toString());
                }

            }else if( !isFinishing() && !isDestroyed() ) {// check if activity is destroyed

                // Dismiss the spinner before any alert or retry, so it does not stay over the
                // dialog.
                if( mSpinner != null && mSpinner.isShowing() )
                    mSpinner.dismiss();

                for(CGIResult cgi:cgiResult) {
                    int errCode = cgi.getErrCode();
                    int timeouts;
                    String titleStr;
                    StringBuilder msg2 = new StringBuilder();
                    switch (errCode) {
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

                            // During a background reconnect a missing box restarts the reconnect
                            // at once. The remaining results are ignored.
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
                    // At most one automatic discovery per failure, and only when both the setting
                    // and the retry flag are on. onDiscoveryDone clears the flag.
                    if( bAutoRetrySetting == true && bAutoRetry == true) {  // if has retry one time, not retry again
                        sendDiscovery();
                    }else {

                        // this is normal flow
                        disconnectFlow(msgAll.toString());
                    }
                }
            }
        }
    }
    public CGIMessageHandler myMessageHandler;
}
