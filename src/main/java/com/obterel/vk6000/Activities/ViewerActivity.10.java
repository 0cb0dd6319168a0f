package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.VEPreview.VEDeviceDataModel;
import com.obterel.vk6000.Model.VEPreview.VEDeviceListDataModel;
import com.obterel.vk6000.Model.VEPreview.VEUpdateImageModel;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.BusyBoxTask;
import com.obterel.vk6000.Task.DownloadTask;
import com.obterel.vk6000.Task.OnTaskCompleted;
import com.obterel.vk6000.Utils.VKAlertBuilder;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ViewerActivity extends Activity {

    private static ViewerActivity instance = null;

    public ViewerInfo viewerInfo = null;
    public ProgressDialog mSpinner;
    ProgressDialog mProgressDialog;

    private BusyBoxTask mBusyBoxTask;


    OnTaskCompleted onTaskCompleted;
    private String accessKey;

    StringBuffer alertMsg;

    Map<String, ArrayList<String>> selectedViewerInfoList;
    Map<String, ArrayList<String>> selectedViewerInfoListWithKey;
    Map<String, ArrayList<String>> selectedViewerInfoListNoKey;
    boolean bTryAccessKey;
    Map<String, ArrayList<String>> viewerNotCompleted;

    private AlertDialog mAccessKeyDialog;


    public class UpdateImageHandler extends Handler {


        List<UIButtonVideo> mBtnVideos = null;

        /**
         * A weak reference lets queued messages run without keeping a closed activity alive.
         */
        private final WeakReference<ViewerActivity> mActivity;
        public UpdateImageHandler(ViewerActivity activity, List<UIButtonVideo> btnVideos)
        {
            mActivity = new WeakReference<ViewerActivity>(activity);
            mBtnVideos = btnVideos;
        }

        @Override

        public void handleMessage(Message msg)
        {
            ViewerActivity activity = mActivity.get();
            // Return before anything else, because the fallback button lookup below dereferences
            // the current page.
            if (MainApplication.getCurrentPage() == null) return;

            // A null list at construction means the current page's video buttons are fetched again
            // for every message, so a page change is picked up without a new handler.
            List<UIButtonVideo> btnVideos = mBtnVideos;
            if(btnVideos == null)
            {
                btnVideos = MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
            }

            // These checks call isFinishing() and isDestroyed() on the enclosing ViewerActivity,
            // not on the weakly held one, so a message is dropped once either the reference is
            // cleared or the enclosing activity is finishing or destroyed.
            if (activity != null && !(  isFinishing() || isDestroyed() ))
            {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1552:
                    {
                        VEUpdateImageModel updateImage = (VEUpdateImageModel)msg.obj;
                            // The list stays locked for the whole loop, so any other code that
                            // locks the same list cannot change it while images are applied.
                            synchronized (btnVideos) {
                                for (UIButtonVideo btn : btnVideos) {

                                    // Roles are compared without regard to case. A button whose
                                    // role is neither TX nor RX is left untouched.
                                    if (btn.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase(VKXmlParser.BUTTON_VIDEO_ROLE_TX) == 0) {
                                        ((UIButtonVideo)btn).handleTxButtonVideoImage(updateImage);
                                    } else if (btn.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase(VKXmlParser.BUTTON_VIDEO_ROLE_RX) == 0) {
                                        ((UIButtonVideo)btn).handleRxButtonVideoImage(updateImage);
                                    }
                                }
                            }
                        break;
                    }

                    case 1545:
                    {
                        VEDeviceListDataModel vedeviceListData = (VEDeviceListDataModel)msg.obj;
                        synchronized (btnVideos) {
                            for (UIButtonVideo btn : btnVideos) {

                                // Only buttons whose device name exactly matches the sender's
                                // name, case included, get the online check.
                                if( vedeviceListData != null && btn.getVideoProperties().getDeviceInfo().getName().compareTo(vedeviceListData.getM_FromDevName()) == 0 ) {
                                    ((UIButtonVideo) btn).checkOnlineOffline(vedeviceListData);
                                }
                                // A null model means no device list was received, so every button
                                // is set offline.
                                if( vedeviceListData == null ) {
                                    ((UIButtonVideo) btn).setOfflineImage();
                                }

                            }
                        }
                    }
                    break;

                    case 1570:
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

                    case 1589:
                        // This loop does not lock the list, unlike the other cases.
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

    public class CGIMessageHandler extends Handler
    {
        /**
         * A weak reference lets queued messages run without keeping a closed activity alive.
         */
        private final WeakReference<ViewerActivity> mActivity;
        public CGIMessageHandler(ViewerActivity activity)
        {
            mActivity = new WeakReference<ViewerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ViewerActivity activity = mActivity.get();

            if (activity != null && !(  isFinishing() || isDestroyed() ))
            {
                super.handleMessage(msg);
                switch (msg.what) {

                    // An open-TCP error goes to the same callback as a successful open, so
                    // onOpenTCPDone must tell the two apart from msg.obj.
                    case 771:
                        Log.d("VK:", "OPEN_TCP_DONE");
                        onOpenTCPDone(msg.obj);
                        break;
                    case 1541:
                        Log.d("VK:", "CONNECT_TCP_ERROR");
                        onOpenTCPDone(msg.obj);
                        break;
                    case 513:
                        Log.d("VK:", "CONNECT_DONE");
                        onConnectDone(msg.obj);
                        break;
                    case 514:
                        Log.d("VK:", "RUN_PROG_DONE");
                        Log.d("expireTime", String.valueOf(msg.getData().getInt("expireTime")));
                        // Besides msg.obj, this case reads objId and expireTime from the message's
                        // data Bundle. A missing expireTime reads as 0.
                        onRungProgDone(msg.obj, msg.getData().getString("objId"), msg.getData().getInt("expireTime"));
                        break;
                    case 515:
                        Log.d("VK:", "KEEP_ALIVE_DONE");
                        onKeepAliveDone(msg.obj);
                        break;
                    case 516:
                        Log.d("VK:", "GUI_CHECKSUM_DONE");
                        onGuiChksumDone(msg.obj);
                        break;
                    case 517:
                        Log.d("VK:", "CLEAR_MESSAGE_DONE");
                        onClearMsgDone(msg.obj);
                        break;
                    case 518:
                        Log.d("VK:", "VIEWER_SYNC_DONE");
                        onViewerSyncDone(msg.obj);
                        break;
                    case 1592:
                        Log.d("VK:", "NEW_VIEWER_SYNC_DONE");
                        onNewViewerSyncDone(msg.obj);
                        break;
                    case 770:
                        Log.d("VK:", "GET_EXT_STATUS_DONE");
                        onGetExtStatusDone(msg.obj);
                        break;
                    case 257:
                        Log.d("VK:", "DISCOVERY_DONE");
                        onDiscoveryDone(msg.obj);
                        break;
                    case 528:
                        Log.d("VK:", "GET_FEATURE_DONE");
                        onGetFeatureDone(msg.obj);
                        break;
                    case 520:
                        // For these codes msg.obj must be an ArrayList<CGIResult>. Each result
                        // gets its own dialog, and an empty list shows nothing.
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showAlert(getResources().getString(R.string.IDS_INFORMATION), r.getErrMsg(), "", false);
                        }
                        break;
                    case 525:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showErrorTableAlert(getResources().getString(R.string.IDS_INFORMATION), r.getErrMsg(), "", false);
                        }
                        break;
                    case 524:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            MainApplication.appendLog(r.getErrMsg());
                        }
                        break;
                    case 527:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showErrorTableAlert(getResources().getString(R.string.IDALERT_ERROR), r.getErrMsg(), "", false);
                        }
                        break;

                    case 526:
                        for (CGIResult r : (ArrayList<CGIResult>) msg.obj) {
                            showErrorTableAlert(getResources().getString(R.string.IDS_WARNING), r.getErrMsg(), "", false);
                        }
                        break;
                    case 519:
                        Log.d("VK:", "BUSY_CLEAR");
                        // Flag the running busy task as cleared before dropping the reference, so
                        // the task can tell a clear apart from a timeout.
                        if (mBusyBoxTask != null) {
                            mBusyBoxTask.bBusyCleared = true;
                            mBusyBoxTask = null;
                        }
                        break;
                    case 521:
                        // An ended busy box only drops the reference. Unlike a clear, it does not
                        // flag the task.
                        mBusyBoxTask = null;
                        break;
                    case 522:
                        mBusyBoxTask = null;
                        MainApplication.appendLogWithId(getString(R.string.IDALERT_BUSY_TIMEOUT), "10001084");
                        // On a busy timeout, a background reconnect already under way is
                        // restarted. Otherwise the session is torn down with the timeout message.
                        if (isBgReconnecting()) {
                            Log.e("VK", "startBgReconnect9");
                            startBgReconnect();
                        } else {
                            disconnectFlow(getResources().getString(R.string.IDALERT_BUSY_TIMEOUT));
                        }
                        break;
                    case 258:
                        // arg1 == 1 carries the viewer check results before a viewer download
                        if (msg.arg1 != 1) {
                            onGetInfoDone(msg.obj, msg.arg2);
                            break;
                        }
                        // Close the spinner first so the check results or the download progress
                        // are not hidden behind it.
                        if (mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                        DownloadViewerBook viewerBook = DownloadViewerBook.getInstance();
                        ArrayList<CGIResult> deviceList = (ArrayList<CGIResult>) msg.obj;
                        // An empty result list means the check reported no device errors. Each
                        // selected IP is then sorted against the local box list into an alert, the
                        // key-required map, or the no-key map.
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
                                    // The viewer is looked up by "model_deviceId_mac", for example
                                    // "VK_3_001122334455", together with the viewer path.
                                    ViewerInfo info = viewerBook.getViewerInfo(boxTemp.get(0).getModelName() + "_" + boxTemp.get(0).getDeviceId() + "_" + boxTemp.get(0).getMac(), viewerInfo.getViewerPath());
                                    if( info == null) {
                                        // the sixth path element holds the device id after its first '_'
                                        StringTokenizer versionTemp = new StringTokenizer(viewerInfo.getViewerPath(), "/");
                                        String viewerVersion = "";
                                        // countTokens() counts the tokens still left, so at least
                                        // six are needed before five are skipped. For
                                        // "/a/b/c/d/e/M_3/f" the sixth token is "M_3".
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
                                            // The part after the first '_' must be an integer. A
                                            // token with no '_' throws NoSuchElementException, and
                                            // a non-numeric one throws NumberFormatException. If
                                            // no version token was found, deviceID stays 0.
                                            deviceID = Integer.parseInt(tokenizer.nextToken());
                                        }
                                        // A device id mismatch and a failure with matching id and
                                        // MAC both report the connection/ID message. Only a MAC
                                        // mismatch gets its own text.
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

                            // A download starts only when no selected box produced an alert, so
                            // one bad box blocks all of them.
                            if( alertMsg.toString().isEmpty()) {
                                DownloadTask downloadTask = new DownloadTask(ViewerActivity.this, mProgressDialog, onTaskCompleted, accessKey);

                                viewerNotCompleted.clear();

                                // This is set before the task starts or the dialog opens, so the
                                // next step knows a key attempt is allowed.
                                bTryAccessKey = true;

                                // The key-required boxes are handed to the task as still not
                                // completed. If there are no no-key boxes, the access key prompt
                                // opens at once instead. alertMsg is empty at that point, so the
                                // prompt gets an empty message.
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
                            // Each error result adds one line with its host. Codes -3 and -2 are
                            // logged with their own ids, and code 1 is logged with an empty id.
                            // Other codes only show in the alert.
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
                        // This one alert covers both the local-check failures and the reported
                        // errors.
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
                            // The dialog can only be closed with OK, so the message cannot be
                            // dismissed by accident.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();

                            // The buffer is replaced only after the alert is shown, so the next
                            // check starts empty. When nothing was appended, the buffer is kept as
                            // it is.
                            alertMsg = new StringBuffer();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
