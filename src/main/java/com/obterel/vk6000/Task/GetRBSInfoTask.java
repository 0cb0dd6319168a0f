/*
 * Sends one meeting-info query as a JSON command over an already connected TCPClient and reports
 * to a Handler. doInBackground gives mResults one CGIResult for each address in the connect queue.
 * It builds a query from the viewer id, the installation id and the room id, sends the command and
 * returns null right away. onProgressUpdate, when it receives a ProtocolInfo, posts
 * RBS_GET_INFO_DONE with mResults to the Handler that was passed to execute.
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

public class GetRBSInfoTask extends AsyncTask<Handler, ProtocolInfo, TCPClient> {

    private ArrayList<TCPClient> tcpClients;
    private int sendCnt;
    TCPClient mTCPClient= null;

    Handler mHandler;
    /**
     * Holds one entry per address in the connect queue, in iteration order; only the IP is set
     * here.
     */
    private ArrayList<CGIResult> mResults;
    private String mViewerId;
    private String mRoomId;
    private int mCmsIndex;

    Queue<String> mConnectQ;

    public GetRBSInfoTask(TCPClient client, Queue<String> connectQ, String viewerId, String roomId, int cmsIndex){
        tcpClients = new ArrayList<TCPClient>();
        sendCnt = 0;
        mResults = new ArrayList<CGIResult>();

        mTCPClient = client;
        mConnectQ = connectQ;
        mViewerId = viewerId;
        mRoomId = roomId;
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
        
        sendCnt = mConnectQ.size();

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

            // Build get RBS info url
            StringBuilder url = new StringBuilder();
            // Values are appended without URL encoding; viewer id v1, pid abcd1234 and room id r9
            // give vid=v1&pid=abcd1234&roomid=r9.
            url.append("vid")
                    .append("=")
                    .append(mViewerId)
                    .append("&")
                    .append("pid")
                    .append("=")
                    .append(mPid)
                    .append("&")
                    .append("roomid")
                    .append("=")
                    .append(mRoomId);

            // Build JSON command
            JSONObject obj = new JSONObject();
            // Any exception from put is swallowed, and the object built so far is still sent.
            try {
                obj.put("cmsIndex", mCmsIndex);
                // With the example above the url becomes
                // /rest/communication/meetingInfo?vid=v1&pid=abcd1234&roomid=r9.
                obj.put("url", "/rest/communication/meetingInfo?" + url);
                obj.put("method", RBSValueDefine.RBS_METHOD_GET);
                obj.put("body", "");
            }catch(Exception e){
                
            }

            Log.e("send rbs command", obj.toString());
            // doInBackground does not wait for a reply after this call.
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
            msg.what = MessageCodeDefine.RBS_GET_INFO_DONE;
            // msg.obj is the same list getResults returns, so the receiver and this task share one
            // object.
            msg.obj = mResults;
            mHandler.sendMessage(msg);
        }
    }
}
