package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;
import com.obterel.vk6000.Utils.Compatibility.CMPTInfoWrapper;
import com.obterel.vk6000.Utils.Compatibility.CMPT_Info_Table;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ViewerActivity extends Activity {

    public int m_flowType;

    // XML Parser
    public ObjectBook objectBook;

    public CGIMessageHandler myMessageHandler;

    // spinner
    public ProgressDialog mSpinner;

    // TCP client
    public TCPClient tcpClient;

    // Connect queue
    Queue<String> mConnectQ=new LinkedList<String>();

    // task according to flow type when connect success
    private KeepAliveTCPTask mKeepAliveTCPTask;
    public UIButton m_initialScriptBtn;


    /**
     * Create a Handler
     */
    public class CGIMessageHandler extends Handler {

        private void onGetFeatureDone(Object msgObj) {

            ArrayList<CGIResult> results = (ArrayList<CGIResult>) msgObj;
            CMPTInfoWrapper cmptinfoWrapper = new CMPTInfoWrapper();

            boolean success = true;

            if (results.isEmpty()) {

                // An empty result list means every box answered the feature query, so
                // compatibility is checked here instead of reporting errors; code 254 rejects the
                // connection outright, -1 only marks the feature as unsupported.
                int cmptNonProjectResult=cmptinfoWrapper.checkCMPTNonProject(mConnectQ);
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

                // Without a parsed compatibility table the project and raw checks are skipped and
                // the connection proceeds, even if the non-project check set success to false.
                CMPT_Info_Table cmptInfo = parseCMPTInfo();
                if(cmptInfo!=null) {
                    // Code -2 rejects the connection; -1 only marks a feature as unsupported and
                    // falls through to the raw check.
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

                        // On any unsupported feature the alert is shown and the connect task is
                        // not started here; the method returns before doConnectTaskByMode.
                        ControlBoxBook.getInstance().getBoxByIp(mConnectQ.peek(), 2);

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
                    // Each entry is a box that failed the feature query; its error code decides
                    // whether the flow can still continue.
                    int did = getViewerDid(result.getIp());
                    nRetVal=result.getErrCode();
                    switch (nRetVal) {
                        // A failed query (-5) does not stop the flow; quick commands are turned
                        // off and the connection goes on without them.
                        case -5:
                        {
                            MainApplication.setQuickCmd(false);
                            errMessageLog.append(getResources().getString(R.string.alert_get_feature_fail)).append(", ID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp()));
                            MainApplication.appendLogWithId(errMessageLog.toString(), "00030003");
                        }
                        break;
                        // A time-out (-1) aborts the flow; the builder is replaced so the
                        // disconnect message holds only the no-box text, not the logged line
                        // before it.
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
                // success is false only after a time-out, so a list with only -5 results still
                // connects.
                if (success) {
                    doConnectTaskByMode();
                } else {
                    disconnectFlow(errMessageLog.toString());
                }
            }//else

        }

        public void onOpenTCPDone(Object msgObj){
            ArrayList<CGIResult> results = (ArrayList<CGIResult>)msgObj;
            // A non-empty list means the TCP channel failed for at least one box; codes 132 and
            // 177 add text, any other code disconnects with whatever text was gathered, possibly
            // none.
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
                // The spinner is dismissed only on success; on failure disconnectFlow is left to
                // handle the UI.
                if(mSpinner!=null&&mSpinner.isShowing())
                    mSpinner.dismiss();
                // Keep-alive starts only after the channel is open, using the same client and
                // connect queue as the later script tasks.
                mKeepAliveTCPTask=(KeepAliveTCPTask)new KeepAliveTCPTask(tcpClient, mConnectQ, 15, m_flowType).execute(myMessageHandler, null, null);
                MainApplication.appendLog("Open quick connect channel success.");


                // The initial script runs once, only for flow type 0; clearing the button
                // afterwards stops a second channel-open from running it again.
                if(m_flowType==0 && m_initialScriptBtn!=null) {
                    // Example: a viewer named "Room_GUI" and file "a.txt" give
                    // "Room_Action/Script/a.txt".
                    String fullPath = getCurrentViewerInfo().getViewerName().replace("_GUI", "") + "_Action/Script/" + m_initialScriptBtn.getPressProperty().getFileName();
                    // With quick commands the script runs over the open TCP channel; otherwise the
                    // non-TCP RunProgTask is used with the object book.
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

    }//Handler

}
