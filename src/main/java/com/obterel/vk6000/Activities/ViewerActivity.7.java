package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIBar;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UILongPressButton;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.ButtonStateMachine;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.BusyBoxTask;
import com.obterel.vk6000.Task.ClearMsgTask;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;
import com.obterel.vk6000.Utils.StringTransformer;
import com.obterel.vk6000.Utils.VKAlertBuilder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ViewerActivity extends Activity
{


    public class CGIMessageHandler extends Handler {

        /**
         * Handles the per-device results of running a program for the button or bar with id objId.
         * An empty list means every device succeeded. A non-empty list holds one CGIResult per
         * failing device, and the first error code that returns decides the outcome.
         */
        private void onRungProgDone(Object object, String objId, int leftDay) {

            UIObject uiobject = ViewerActivity.getInstance().objectBook.lookupUIObject(objId);
            UIButton uiButton = null;
            StateMachine runningStateMachine = null;

            if (uiobject instanceof UIButton) {
                uiButton = (UIButton) uiobject;
            }

            if (uiButton != null && uiButton.getStateMachine() != null) {
                runningStateMachine = uiButton.getStateMachine();
            }
            final StateMachine finalRS = runningStateMachine;
            final UIObject finalUIobject = uiobject;
            // Unchecked cast: the caller must pass an ArrayList of CGIResult. Anything else throws
            // ClassCastException here.
            ArrayList<CGIResult> list = (ArrayList) object;
            // means success
            if (list.isEmpty()) {
                Log.e("VK:","RunProgDoneOK");
                // On success the state machine gets message 4. The spinner is dismissed, and the
                // button's page jump runs, only if the spinner is still showing, and that work is
                // posted to the UI thread.
                if (finalRS != null) {
                    finalRS.sendMessage(4);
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
                // The expiry hint shows only for 1 to 3 days left. A value of 0 or below shows
                // nothing. For example, leftDay 2 shows the hint and leftDay 4 does not.
                if (leftDay <= 3 && leftDay > 0) {
                    alertDialog = createExpireHintDialog(leftDay);
                    // The dialog can be closed only by its own buttons, not by a tap outside or
                    // Back.
                    alertDialog.setCanceledOnTouchOutside(false);//点击外部区域不关闭
                    alertDialog.setCancelable(false);//点击Back键不关闭
                    alertDialog.show();
                }
            }
            // means fail
            else {
                receiceError++;

                // Failure handling stops here if the activity is finishing, destroyed or has no
                // viewer info: no dialog is inflated and the button's state machine only gets
                // message 3, so it is not left waiting.
                if (ViewerActivity.this.isFinishing() || ViewerActivity.this.isDestroyed() || viewerInfo==null) {
                    if (finalRS != null) {
                        finalRS.sendMessage(3);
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
                        // Code 4 (expired): after the alert, one enable count is taken back from
                        // the button, the state machine gets 14, and handling stops without
                        // touching the receive counters or calling disconnectFlow.
                        case 4:
                            sb.append(getString(R.string.IDALERT_EXPIRE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            alertMsg.setText(sb.toString());
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_EXPIRE), "20031001");
                            showAlert(getString(R.string.IDS_INFORMATION), getString(R.string.IDALERT_EXPIRE), getString(R.string.IDS_OK), false);

                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(14);
                                if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                    getInstance().mSpinner.dismiss();
                                }
                            }
                            return;
                        // Codes 132 and 133 only add to the message and the log, then continue
                        // with the next result. If no later result returns, the batch falls
                        // through to the error-count check and disconnectFlow.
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
                        case 3:
                            sb.append(getResources().getString(R.string.IDALERT_BUTTON_BUSY)).append("\nID:")
                                    .append(did)
                                    .append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");

                            // A non-empty aux message names the object that started the request.
                            // If that object is a long-press button, only message 7 is sent and
                            // the enable count is left unchanged.
                            if (!result.getAuxMsg().isEmpty()) {
                                UIObject uiObject = objectBook.lookupUIObject(result.getAuxMsg());//可能是long press button
                                // This tests the outer uiobject, not the one just looked up from
                                // the aux message. A bar has the device IP removed from its
                                // long-press list.
                                if (uiobject instanceof UIBar) {
                                    ((UIBar)uiobject).getLongPressList().remove(result.getIp());
                                }
                                if (uiObject instanceof UILongPressButton) {
                                    if (finalRS != null) {
                                        finalRS.sendMessage(7);
                                    }
                                    return;

                                }
                            }
                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(7);
                            }
                            return;
                        // Code 131 (device busy) starts a BusyBoxTask with the current spinner and
                        // the handler, then releases one enable count and sends 7.
                        case 131://device busy
                            mBusyBoxTask = new BusyBoxTask(mSpinner);
                            mBusyBoxTask.execute(myMessageHandler, null, null);
                            MainApplication.appendLogWithId(getString(R.string.IDALERT_RUN_BUSY), "10001006");
                            if (uiButton != null) {
                                uiButton.setEnableCount(uiButton.getEnableCount() - 1);
                            }
                            if (finalRS != null) {
                                finalRS.sendMessage(7);
                            }
                            return;

                        // Codes 7 and 6 (password errors) send 13. A long-press origin skips the
                        // alert and keeps the enable count. Other origins show the alert and
                        // decrement the count first.
                        case 7: {
                            sb.append(getString(R.string.IDALERT_PWD_ERROR)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");
                            UIObject uiObject = null;
                            if (!result.getAuxMsg().isEmpty()) {
                                uiObject = objectBook.lookupUIObject(result.getAuxMsg());//可能是long press button
                                if (uiObject instanceof UILongPressButton) {
                                    if (finalRS != null) {
                                        finalRS.sendMessage(13);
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
                                finalRS.sendMessage(13);
                                if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                    getInstance().mSpinner.dismiss();
                                }
                            }
                            return;
                        }
                        case 6: {
                            sb.append(getString(R.string.IDALERT_PWD_NOTFOUND)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");

                            if (!result.getAuxMsg().isEmpty()) {
                                UIObject uiObject = objectBook.lookupUIObject(result.getAuxMsg());//可能是long press button
                                if (uiObject instanceof UILongPressButton) {
                                    if (finalRS != null) {
                                        finalRS.sendMessage(13);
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
                                finalRS.sendMessage(13);
                                if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                                    getInstance().mSpinner.dismiss();
                                }
                            }
                            return;
                        }
                        // Code 2 (no license) disconnects at once with the message built so far,
                        // then sends 7.
                        case 2:
                            sb.append(getResources().getString(R.string.IDLOG_NO_LICENSE)).append("\nID:").append(did).append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            MainApplication.appendLogWithId(sb.toString(), "10001007");
                            disconnectFlow(sb.toString());

                            if (finalRS != null) {
                                finalRS.sendMessage(7);
                            }
                            return;
                        default:
                            sb.append(getResources().getString(R.string.IDALERT_CONNECT_FAIL)).append("\nID:")
                                    .append(did)
                                    .append(", IP:").append(getDomainNameFromIp(result.getIp())).append('\n');
                            // In the default case, any code other than -1 just continues the loop
                            // like 132 and 133. Only -1 disconnects right away.
                            if(errCode!=-1){
                                break;
                            }
                            alertMsg.setText(sb.toString());
                            disconnectFlow(sb.toString());

                            if (finalRS != null) {
                                finalRS.sendMessage(7);
                            }
                            return;
                    }
                }
                // Each failed batch adds one to receiceError. Once the count reaches the size of
                // the connect queue, the counter resets and the state machine gets message 7.
                // Example: with two queued connections, the second failed batch sends 7.
                if (receiceError >= getConnectQ().size()) {
                    Log.e("receiceError!!", "" + receiceError);
                    receiceError = 0;
                    if (finalRS != null) {
                        finalRS.sendMessage(7);
                        if (getInstance().mSpinner != null && getInstance().mSpinner.isShowing()) {
                            getInstance().mSpinner.dismiss();
                        }
                    }
                }
                disconnectFlow(sb.toString());
            }
            receiveCount++;
            // receiveCount counts every batch that reaches this point, success or failure, against
            // the connect queue size. The early returns in the switch skip this, so those batches
            // never count toward the all-done message 15.
            if (receiveCount >= getConnectQ().size()) {
                Log.e("receiveCount!!", "" + receiveCount);
                receiveCount = 0;//reset
                if (finalRS != null) {
                    ((UIButton) finalUIobject).setAllProgDoneFlag(true);
                    finalRS.sendMessage(15);
                }
            }
        }

        /**
         * Handles the result of connecting to every device. Any failing device sets DONE_FLAG to
         * 0, which leads to one disconnectFlow call with all the gathered messages. If every
         * device succeeds, the message queue is cleared, or the UI is built when there is no
         * current page yet.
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
                // The box may be null. Code 0 then still counts as success but stores no key
                // table.
                controlBox = controlBoxBook.getBoxByDidIp(did, cgiresult.getIp(), 2);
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
                        // During background reconnect, codes 131 and -1 restart the reconnect and
                        // return at once. Later results in the list are then not examined.
                        if (isBgReconnecting()) {
                            Log.e("VK", "startBgReconnect2");
                            startBgReconnect();
                            return;
                        }
                        IdAlertString = "10001024";
                        DONE_FLAG = 0;
                        break;
                    // -1 logs but leaves DONE_FLAG unchanged and adds nothing to sb. Without
                    // another failure, the connect still counts as done.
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

                    case 0:
                        StringTransformer transformer = new StringTransformer();
                        // Success needs a non-empty hex aux message, which is converted to bytes
                        // and kept as the box's key table. An empty or null aux message is treated
                        // as a connect failure.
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
                    // Code 2 is accepted silently: no log entry and no change to DONE_FLAG.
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
                // alertString keeps its value across loop turns, so a success after a failure logs
                // the earlier alert again under the same id.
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
                    initializeUI(false, false);
                }
            }
        }
    }
    /**
     * Handler that receives the network results. The busy and clear-message tasks get it so they
     * can post back here.
     */
    public CGIMessageHandler myMessageHandler;
    private BusyBoxTask mBusyBoxTask;
    public AlertDialog alertDialog;
    public ProgressDialog mSpinner;
    public ObjectBook objectBook;
    public ViewerInfo viewerInfo = null;
    /**
     * Per-batch counters compared against the connect queue size. Both are reset to 0 when they
     * reach it.
     */
    public int receiveCount = 0,receiceError=0;
    /**
     * Queue whose size is the number of responses expected per batch. It is also handed to
     * ClearMsgTask.
     */
    Queue<String> mConnectQ = new LinkedList<>();

    StringBuffer alertMsg;
}
