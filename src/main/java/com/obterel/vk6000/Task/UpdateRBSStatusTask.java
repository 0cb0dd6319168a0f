/*
 * Sends one meeting-info POST command over an already connected TCP client in the background, then
 * matches replies, delivered as ProtocolInfo progress values, against a list of per-IP results and
 * posts that list to a Handler. doInBackground first creates one CGIResult per queued IP. It then
 * URL-encodes a JSON payload and wraps it in a JSON envelope that carries cmsIndex, url and
 * method. onProgressUpdate removes the entry whose IP matches the reply, lowers the pending count
 * and sends RBS_UPDATE_STATUS_DONE to the Handler. The loading dialog is shown by the constructor,
 * so it appears before execute is called.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.HTTP.VKParseError;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONObject;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class UpdateRBSStatusTask extends AsyncTask<Handler, ProtocolInfo, TCPClient> {
    private final static String UPDATE_STATUS_TAG = "GetRBSInfoTask";
    /**
     * Number of IPs still awaiting a reply. It is set to the queue size in doInBackground and
     * decremented once for each matched reply.
     */
    private int sendCnt = 0;
    private ArrayList<TCPClient> tcpClients = new ArrayList<TCPClient>();
    /**
     * Holds one entry per queued IP. The same live list is returned by getResults and sent in
     * every Handler message, and entries leave it as replies match.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();
    TCPClient mTCPClient;
    Queue<String> mConnectQ;
    Handler mHandler;
    private String mViewerId;
    private int mActionType;
    private int mDuration;
    private int mCmsIndex;
    private String mRoomId;
    private String mMeetingId;
    private int mIdentityType;
    private String mIdentityValue;

    public UpdateRBSStatusTask(TCPClient TCPClient, Queue<String> ConnectQ, String viewerId, int actionType, int duration, int cmsIndex, String room, String meetingId, int identityType, String identityValue) {
        mTCPClient = TCPClient;
        mConnectQ = ConnectQ;
        mViewerId = viewerId;
        mActionType = actionType;
        mDuration = duration;
        mCmsIndex = cmsIndex;

        mRoomId = room;
        mMeetingId = meetingId;
        mIdentityType = identityType;
        mIdentityValue = identityValue;

        MainApplication.ShowRbsLoadingDialogSafety();
    }
    public ArrayList<CGIResult> getResults(){
        return mResults;
    }

    @Override
    protected TCPClient doInBackground(Handler... h) {

        Log.d(UPDATE_STATUS_TAG, "In do in background");

        // Only the first Handler is used. Calling execute with none throws
        // ArrayIndexOutOfBoundsException, which the NullPointerException catch below does not
        // cover.
        mHandler = h[0];
        sendCnt = mConnectQ.size();

        try {
            for (String connectIp : mConnectQ) {
                CGIResult result = new CGIResult();
                result.setIp(connectIp);
                mResults.add(result);
            }

            // The first eight characters of the installation id become "pid". An id shorter than
            // eight characters throws StringIndexOutOfBoundsException here.
            String androidId = Installation.id(MainApplication.getContext()).substring(0, 8);
            JSONObject postBody = new JSONObject();
            // Any failure while filling the payload is swallowed, so the command is still sent
            // without the keys that failed.
            try {
                postBody.put("vid",mViewerId);
                postBody.put("pid", androidId);
                postBody.put("roomid", mRoomId);
                postBody.put("actionType", mActionType);
                postBody.put("duration", mDuration);
                postBody.put("meetingId", mMeetingId);
                postBody.put("identifyType", mIdentityType);
                postBody.put("identifyValue", mIdentityValue);
            }catch (Exception e){
            }

            JSONObject body = new JSONObject();
            try {
                body.put("cmsIndex", mCmsIndex);
                body.put("url", "/rest/communication/meetingInfo");
                body.put("method", RBSValueDefine.RBS_METHOD_POST);
                // The inner JSON is URL-encoded and travels as a plain string field, so the
                // receiver has to decode it before parsing it as JSON.
                body.put("body", EncodeString(postBody.toString()));
            }catch (Exception e){
            }

            Log.e("send rbs command", body.toString());
            // A single command is sent, however many IPs were queued. The per-IP results only
            // change when replies arrive as progress updates.
            mTCPClient.sendCommand(body.toString(), 11, 1);

        }
        catch (NullPointerException n) {
            Log.d(UPDATE_STATUS_TAG,"Caught null pointer exception");
            n.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null only on UnsupportedEncodingException, which cannot happen for UTF-8 because
     * UTF-8 is a standard charset on every Java platform.
     */
    private static String EncodeString(String data) {
        try {
            String result  = URLEncoder.encode(data, StandardCharsets.UTF_8.toString());
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(ProtocolInfo... pi) {
        super.onProgressUpdate(pi);

        Log.d(UPDATE_STATUS_TAG, "In progress update, values: " + pi.toString());

        ProtocolInfo protocolInfo = pi[0];
        Log.d("VK", "RunProgTCPonProgressUpdate" + protocolInfo.getResult());

        // The loop breaks right after remove(). Continuing the for-each after modifying the list
        // would throw ConcurrentModificationException.
        for(CGIResult res : mResults) {
            if (protocolInfo.getIp().equals(res.getIp())) {
                mResults.remove(res);
                sendCnt--;

                int resultCode = protocolInfo.getResult();
                if (resultCode != 0) {
                    VKParseError error = new VKParseError();
                    error.setErrorCode(resultCode);
                    // Only result codes 1, 2, 3 and 131 take their message from getShId. Other
                    // non-zero codes keep VKParseError's default message.
                    if ((resultCode == 1) || (resultCode == 2) || (resultCode == 3) || (resultCode == 131)) {
                        error.setErrorMessage(protocolInfo.getShId());
                    }

                    res.setErrCode(error.getErrorCode());
                    if (!error.getErrorMessage().isEmpty()) {
                    }
                    res.setErrMsg(error.getErrorMessage());
                }
                break;
            }
        }

        // Reaching zero only writes a log line. The Handler message below is sent on every update,
        // not just after the last reply.
        if (sendCnt <= 0) {
            Log.d("VK", "receiveAllAck");
        }

        if(mHandler!=null) {
            Message msg = new Message();
            msg.what = MessageCodeDefine.RBS_UPDATE_STATUS_DONE;
            msg.obj = mResults;
            mHandler.sendMessage(msg);
        }
    }


}
