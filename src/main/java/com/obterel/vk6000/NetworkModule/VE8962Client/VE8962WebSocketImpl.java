/*
 * Keeps one WebSocket session to a device over wss, asks it for image snapshots of every
 * configured image id, and feeds binary frames to a message parser that calls back onImage and
 * onHeartbeat. start builds the request and opens the socket. onOpen marks the session started,
 * sends one snapshot request per image plus a heartbeat, and schedules a 6-second task that
 * cancels the socket when heartbeats stop and re-requests images that have gone quiet. Each
 * arriving image triggers the next request for its id after tmpImageDelayMilli. onClosed and
 * onFailure stop the timer, tell the listener once and then drop it.
 */
package com.obterel.vk6000.NetworkModule.VE8962Client;

import android.util.Log;

import java.net.ConnectException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class VE8962WebSocketImpl extends WebSocketListener implements VE8962WebSocket, VE8962WebSocketMessageParser.Listener {

    private VE8962WebSocket.Listener listener;
    WebSocket websocket_;
    private VE8962WebSocketConfig config_;
    /**
     * Created once per instance and cancelled on close or failure; a cancelled java.util.Timer
     * cannot schedule again, so one instance runs the periodic check for a single open session.
     */
    Timer timer_ = new Timer();
    /**
     * Keys are the configured internalTxIds and values the last image arrival in milliseconds.
     * Starting at 0 makes every id look stale at the first timer check, because timeNow - 0 >
     * 5000.
     */
    private HashMap<String, Long> lastReceivedTimes_;
    /**
     * Set in onOpen and cleared in stop, onClosed and onFailure. It gates image delivery to the
     * listener and decides how onFailure counts a ProtocolException.
     */
    private boolean started = false;

    VE8962WebSocketMessageParser parser_ = new VE8962WebSocketMessageParser();
    static class Factory implements VE8962WebSocket.Factory {
        @Override
        public VE8962WebSocket create() {
            // The factory hands out the restartable wrapper, not this class directly.
            return  VE8962RestartableWebSocket.create();
        }
    }
    OkHttpClient client;
    VE8962WebSocketImpl(OkHttpClient client) {
        this.client = client;
    }

    static final String TAG = "VE8962WebSocket";
    static final String VE_DISCONNECT = "@disconnect";

    @Override
    public void onImage(String internalTxId, byte[] image) {
        // Reading the field once keeps the null check and the call on the same reference, even if
        // onClosed nulls the field meanwhile.
        VE8962WebSocket.Listener listener = this.listener;
        if (listener != null && started) {
            listener.websocketOnImage(internalTxId, image);
        }

        //收到圖像後，延遲tmpImageDelayMilli再要求下一張
        for (VE8962WebSocketConfig.ImageInfo imageInfo : config_.imageInfos) {
            if (imageInfo.internalTxId.equals(internalTxId)) {
                // Each image schedules a one-shot task on a fresh Timer, separate from timer_, so
                // the per-image request chain does not depend on the periodic task.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        websocket_.send(createSnapshotRequest(imageInfo));
                    }
                }, tmpImageDelayMilli);
                // Only the first matching ImageInfo is re-requested, so a duplicated id produces
                // one request per image.
                break;
            }
        }

        long timeNow = System.currentTimeMillis();
        // Only ids in the current config are updated, so an image for an id dropped by
        // updateWebSocketConfig does not bring it back into tracking.
        if (lastReceivedTimes_.containsKey(internalTxId)) {
            lastReceivedTimes_.put(internalTxId, new Long(timeNow));
        }
    }

    @Override
    public void onHeartbeat() {
        heartbeatTime_ = System.currentTimeMillis();
    }

    @Override
    public VE8962WebSocketConfig getConfig() {
        return config_;
    }

    @Override
    public void start(VE8962WebSocketConfig config) {
        Log.d(TAG, "start()");

        config_ = config;
        // Rebuilt from the new config, with all arrival times back at 0.
        lastReceivedTimes_ = createLastReceivedTimes(config_);
        parser_.listener = this;
        Request req = null;

        try {
            req = new Request.Builder()
                    .url("wss://" + config.ip + "/wsd?sid=" + config.token)
                    .addHeader("Sec-WebSocket-Protocol", "WSD")
                    .build();

            // newWebSocket returns at once; the connection proceeds asynchronously and reports
            // back to this object through onOpen, onMessage, onClosed or onFailure.
            websocket_ = client.newWebSocket(req, this);
        }
        catch (Exception exception) {
            // A failure while building the request is only logged. websocket_ keeps its previous
            // value and onOpen never runs.
            Log.d(TAG, exception.getLocalizedMessage());

        }

    }

    @Override
    public void updateWebSocketConfig(VE8962WebSocketConfig newConfig) {
        //取差集，取出谁是新增的圖像ID
        List<VE8962WebSocketConfig.ImageInfo> newImageInfos = new ArrayList<VE8962WebSocketConfig.ImageInfo>();
        // Takes the set difference by internalTxId: old {A,B} and new {B,C} give newImageInfos
        // {C}.
        for (VE8962WebSocketConfig.ImageInfo newImageInfo : newConfig.imageInfos) {
            boolean find = false;
            for (VE8962WebSocketConfig.ImageInfo oldImageInfo : config_.imageInfos) {
                if (newImageInfo.internalTxId.equals(oldImageInfo.internalTxId)) {
                    find = true;
                }
            }
            if (!find) {
                newImageInfos.add(newImageInfo);
            }
        }

        //更新本地端最新狀態內的config
        config_ = newConfig;
        // Every time goes back to 0, so ids kept from the old config also look stale and are
        // re-requested at the next timer check.
        lastReceivedTimes_ = VE8962WebSocketImpl.createLastReceivedTimes(config_);

        //為新增的圖像ID要求snapshot
        for (VE8962WebSocketConfig.ImageInfo newImageInfo : newImageInfos) {
            // Only added ids get an immediate request. Ids that were already present keep their
            // existing request chain.
            websocket_.send(createSnapshotRequest(newImageInfo));
        }

    }

    static HashMap<String, Long> createLastReceivedTimes(VE8962WebSocketConfig config) {
        HashMap<String, Long> hashMap = new HashMap<String, Long>();
        for (VE8962WebSocketConfig.ImageInfo imageInfo: config.imageInfos) {
            hashMap.put(imageInfo.internalTxId, new Long(0));
        }
        return hashMap;
    }

    @Override
    public  void stop() {
        Log.d(TAG, "stop()");

        // Cleared first so that images arriving while the socket closes are no longer passed to
        // the listener.
        started = false;

        if (websocket_ != null) {
            // The disconnect command goes out before the normal-closure code 1000.
            sendMessage(VE_DISCONNECT);
            websocket_.close(1000, null);
        }
    }

    @Override
    public void setListener(VE8962WebSocket.Listener listener) {
        this.listener = listener;
    }

    void sendMessage(String message) {
        if (websocket_ != null) {
            websocket_.send(message);
        }
    }

    /**
     * Static, so the counts are shared across every instance and survive restarts. The value -1
     * means the first-failure snapshot has not been taken yet.
     */
    public static long tmpWebSocketFailureCount = 0;
    public static long tmpFirstWebSocket500ErrorFailureCount = -1;
    public static long tmpImageDelayMilli = 0;
    static final String HEARTBEAT = "@heartbeat";
    /**
     * Stays 0 until the first heartbeat arrives; the first check runs 6000 ms after open.
     */
    long heartbeatTime_ = 0;

    @Override
    public void onOpen(WebSocket webSocket, Response response) {

        Log.d(TAG, "onOpen");
        started = true;

        if (listener != null) listener.websocketOnOpen();

        //每6秒檢查heartbeat，並重新要求太久沒收到的圖像
        timer_.schedule(new TimerTask() {
            @Override
            public void run() {
                long timeNow = System.currentTimeMillis();
                long sinceLast = timeNow - heartbeatTime_;
                // If the last heartbeat came at 1000 ms and a check runs at 18000 ms, the gap is
                // 17000 > 12000 and the socket is cancelled at once.
                if (sinceLast > 12000) {

                    websocket_.cancel();
                }

                websocket_.send(HEARTBEAT);
                Iterator iterator = lastReceivedTimes_.keySet().iterator();
                while (iterator.hasNext()) {
                    String internalTxId = (String)iterator.next();
                    Long lastReceivedTime = (Long)lastReceivedTimes_.get(internalTxId);
                    // If the last image arrived at 2000 ms and the check runs at 12000 ms, the gap
                    // is 10000 > 5000, so that id is requested again.
                    if (timeNow - lastReceivedTime.longValue() > 5000) {

                        for (VE8962WebSocketConfig.ImageInfo imageInfo : config_.imageInfos) {
                            if (imageInfo.internalTxId.equals(internalTxId)) {
                                Log.d(TAG, "will try to get image for id " + internalTxId);

                                websocket_.send(createSnapshotRequest(imageInfo));
                                break;
                            }
                        }
                    }

                }
            }
        }, 6000, 6000);

        // The initial requests use the callback's webSocket parameter and are sent once per
        // configured image.
        for (VE8962WebSocketConfig.ImageInfo imageInfo : config_.imageInfos) {
            webSocket.send(createSnapshotRequest(imageInfo));

        }
        webSocket.send(HEARTBEAT);
    }

    //WebSocket取得照片時使用這個服務方法
    String createSnapshotRequest(VE8962WebSocketConfig.ImageInfo imageInfo) {
        // For id "cam1" with width 320, height 240 and quality 80, this builds @snapshot-get
        // "cam1" 320 240 80 followed by the string form of keepAspectRatio.
        String request = "@snapshot-get " + "\"" + imageInfo.internalTxId + "\" ";
        request += imageInfo.width + " ";
        request += imageInfo.height + " ";
        request += imageInfo.quality + " ";
        request += imageInfo.keepAspectRatio;
        return  request;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {

        // Text frames are only logged; images and heartbeats arrive as binary frames.
        Log.d(TAG, "on text message: " + text);

    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        byte[] data = bytes.toByteArray();

        // The parser keeps incomplete data between calls, so a message may span several frames.
        parser_.append(data);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d(TAG, "onClosing");

        timer_.cancel();
        // Answers the peer's close with code 1000 to finish the closing handshake.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {

        Log.d(TAG, "onClosed, code: " + code + ", reason: " + reason);

        started = false;
        timer_.cancel();

        if(listener != null) {
            listener.websocketOnClosed();
            // Nulling the listener keeps websocketOnClosed from firing twice when both onClosed
            // and onFailure arrive.
            listener = null;
        }

    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        Log.d(TAG, "onFailure, throwable: " + throwable.getLocalizedMessage() + ", response: " + response);

        // A refused connection changes neither counter.
        if(throwable instanceof ConnectException) {
            //代表Server沒開
            Log.d(TAG, "ConnectException，代表Server沒開");
        }
        else if (throwable instanceof java.net.ProtocolException) {
            Log.d(TAG, "ProtocolException，代表Server不支援WebSocket，或其他");
            if(started) //代表曾今建立連接，但也被關閉
            {
                tmpWebSocketFailureCount += 1;
            }
            else //代表過去這個WebSocket是第一次連接就失敗的
            {
                // Recorded only the first time. If the count is 3 when the first pre-open protocol
                // failure happens, the value becomes 3 and later failures leave it alone.
                if(tmpFirstWebSocket500ErrorFailureCount == -1) {
                    tmpFirstWebSocket500ErrorFailureCount = tmpWebSocketFailureCount;
                }
            }
        }
        else {
            // Other errors are counted only when the session had already opened.
            if(started) //代表曾今建立連接，但也被關閉
            {
                tmpWebSocketFailureCount += 1;
            }
        }

        started = false;
        timer_.cancel();

        throwable.printStackTrace();

        if(listener != null) {
            listener.websocketOnClosed();
            listener = null;
        }

    }

}
