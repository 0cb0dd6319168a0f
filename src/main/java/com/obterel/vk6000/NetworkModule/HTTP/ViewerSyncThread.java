/*
 * Sends the viewer-sync request to every host in the connect queue and blocks the calling thread
 * until each one has answered or failed. run() creates a latch sized to the queue. sendViewerSync
 * then records a CGIResult per host and puts a ViewerSyncRequest on the shared Volley queue. A
 * successful reply updates matching UI objects and removes that host's entry; a failure keeps the
 * entry with an error code. Both paths count the latch down, so after run() returns normally,
 * getResults() holds only the entries for hosts that failed.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class ViewerSyncThread implements Runnable {
    public static final String VIEWER_SYNC_CGI_CMD = "/cgi/viewersync.cgi";
    Queue<String> mConnectQ;
    /**
     * Shared with the Volley callbacks, which guard each access by synchronizing on the list
     * itself.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();
    private ObjectBook mObjBook;
    public boolean bTerminate = false;
    private CountDownLatch doneSignal;

    public ViewerSyncThread(Queue<String> connectQ, ObjectBook objBook) {
        this.mConnectQ = connectQ;
        this.mObjBook = objBook;
    }

    public ArrayList<CGIResult> getResults() {
        return mResults;
    }

    private void sendViewerSync(final String targetIP) {
        String destination;
        RequestQueue queue = MainApplication.getRequestQueue();
        destination = "https://" + targetIP + VIEWER_SYNC_CGI_CMD;

        CGIResult cgiResult = new CGIResult();
        cgiResult.setIp(targetIP);
        // The entry is added before the request is queued, so the callbacks can find it by IP.
        synchronized (mResults) {
            mResults.add(cgiResult);
        }
        Log.d("VK:", "VIEWER SYNC url" + destination);

        ViewerSyncRequest request = new ViewerSyncRequest(Request.Method.POST, destination, new Response.Listener<ArrayList<ProtocolInfo>>() {
            @Override
            public void onResponse(ArrayList<ProtocolInfo> response) {
                ProtocolInfo temp;

                for (ProtocolInfo info : response) {
                    temp = info;
                    Log.d("VK:", "VIEWER SYNC Response:" + info);
                    // An object id of 0 is not looked up. Other ids are matched in the object book
                    // by their lowercase hex form, e.g. 26 becomes "1a".
                    if (temp.getObjId() != 0 && mObjBook != null) {
                        UIObject uiObject = mObjBook.lookupUIObject(Integer.toHexString(temp.getObjId()));
                        Log.d("VK:", "VIEWER SYNC update" + Integer.toHexString(temp.getObjId()));
                        if (uiObject != null) {
                            uiObject.updateContent(temp);
                        }
                    }
                    // Type 28 records are passed to every object in the viewer's object book,
                    // together with its cond version, while that object list's lock is held.
                    if(info.getDataType() == 28 && ViewerActivity.getInstance().objectBook != null){
                        synchronized (ViewerActivity.getInstance().objectBook.getObjects()){

                            for(UIObject objs : ViewerActivity.getInstance().objectBook.getObjects()){
                                objs.changeUIByCommand(info.getDataContent(),ViewerActivity.getInstance().objectBook.getCondVersion());
                            }
                        }
                    }
                }
                Log.e("VK", "receive objId ------");
                synchronized (mResults) {
                // With duplicate hosts in the queue, each reply removes only the first entry with
                // that IP and counts the latch down once. The break right after the removal ends
                // iteration before the changed list is read again.
                for (CGIResult result : mResults) {
                    if (targetIP.equals(result.getIp())) {
                        mResults.remove(result);
                        doneSignal.countDown();
                        break;
                    }
                }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errMsg;
                // Parse errors store the device's error code and message on the host's entry. Any
                // other Volley error stores -1 and is also written to the application log.
                if (error instanceof VKParseError) {
                    VKParseError parseError = (VKParseError) error;
                    synchronized (mResults) {
                    for (CGIResult result : mResults) {
                        if (targetIP.equals(result.getIp())) {
                            result.setErrCode(parseError.getErrorCode());
                            result.setErrMsg(parseError.getErrorMessage());
                            doneSignal.countDown();
                            break;
                        }
                    }
                    }
                } else {
                    synchronized (mResults) {
                    for (CGIResult result : mResults) {
                        if (targetIP.equals(result.getIp())) {
                            result.setErrCode(-1);
                            doneSignal.countDown();
                            break;
                        }
                    }
                    }
                    Log.e("VK", "Sync viewer state: [" + error + "]");
                    errMsg = "Sync viewer state: [" + error + "]" + targetIP;
                    MainApplication.appendLog(errMsg);
                }
            }
        }

        );
        queue.add(request);
    }

    @Override
    public void run() {
        // doneSignal must exist before any request is sent, because the callbacks count it down.
        // An empty queue gives a count of 0, and await returns at once.
        doneSignal = new CountDownLatch(mConnectQ.size());
        Iterator iterator = mConnectQ.iterator();
        String host = "";
        while (iterator.hasNext()) {
            host = (String) iterator.next();
            sendViewerSync(host);
        }
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it; run() then returns without
            // waiting for the remaining replies.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }
}
