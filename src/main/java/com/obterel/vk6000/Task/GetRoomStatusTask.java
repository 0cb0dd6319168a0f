/*
 * Sends a room-status query as a JSON command over an already connected TCPClient and reports to a
 * Handler. Apart from the path, it works like the meeting-info query. doInBackground fills
 * mResults with one CGIResult per queued address, builds a query from the viewer id and pid with
 * no room id, sends it and returns null. onProgressUpdate posts the RBS_GET_INFO_DONE code with
 * mResults, the same code the meeting-info task uses.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.RBSUtils.RBSValueDefine;
import com.obterel.vk6000.Utils.StringTransformer;

import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONObject;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class GetRoomStatusTask extends AsyncTask<Handler, ProtocolInfo, TCPClient> {

    Handler mHandler;
    /**
     * Holds one entry per address in mConnectQ, in iteration order; only the IP is set.
     */
    private ArrayList<CGIResult> mResults;
    private String mViewerId;
    private int mCmsIndex;
    TCPClient mTCPClient= null;
    Queue<String> mConnectQ;

    public GetRoomStatusTask(TCPClient client, Queue<String> connectQ, String viewerId, int cmsIndex){
        mResults = new ArrayList<CGIResult>();
        mTCPClient = client;
        mConnectQ = connectQ;

        mViewerId = viewerId;
        mCmsIndex = cmsIndex;
    }

    public ArrayList<CGIResult> getResults(){
        return mResults;
    }

    @Override
    protected TCPClient doInBackground(Handler... params) {
        Log.d("GetRBSInfoTask", "In do in background");
        // execute needs at least one argument, or params[0] throws.
        mHandler = params[0];

        try{

            for(String ip: mConnectQ){
                CGIResult result = new CGIResult();
                result.setIp(ip);
                mResults.add(result);
            }

            // pid is the first eight characters of the installation id.
            String mPid = Installation.id(MainApplication.getContext()).substring(0, 8);
            String mDevName = DeviceInfo.getDeviceName();
            StringTransformer ts = new StringTransformer();

            // Build room status query
            StringBuilder url = new StringBuilder();
            // Values are appended unencoded; viewer id v1 and pid abcd1234 give
            // vid=v1&pid=abcd1234.
            url.append("vid")
                    .append("=")
                    .append(mViewerId)
                    .append("&")
                    .append("pid")
                    .append("=")
                    .append(mPid);

            // Build JSON command
            JSONObject obj = new JSONObject();
            // Any exception from put is swallowed, and the partly built object is still sent.
            try {
                obj.put("cmsIndex", mCmsIndex);
                obj.put("url", "/rest/communication/roomStatusInfo?" + url);
                obj.put("method", RBSValueDefine.RBS_METHOD_GET);
                obj.put("body", "");
            }catch(Exception e){

            }

            Log.e("send rbs command", obj.toString());
            // No reply is awaited; doInBackground returns null right after this call.
            mTCPClient.sendCommand(obj.toString(),  11, 1);

        }
        catch (NullPointerException e){
            Log.d("GetRBSInfoTask", "Caught null pointer exception");
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(ProtocolInfo... ptInfo) {
        super.onProgressUpdate(ptInfo);

        Log.d("GetRBSInfoTask", "In progress update, values: " + ptInfo.toString());
        // ptInfo[0] requires at least one published value.
        Log.d("VK", "RunProgTCPonProgressUpdate" + ptInfo[0].getResult());
        if(mHandler != null){
            Message msg;
            msg = new Message();
            // The what code is the same RBS_GET_INFO_DONE used for meeting info, so the receiver
            // cannot tell the two tasks apart by it; obj is the live mResults list.
            msg.what = MessageCodeDefine.RBS_GET_INFO_DONE;
            msg.obj = mResults;
            mHandler.sendMessage(msg);
        }
    }
}
