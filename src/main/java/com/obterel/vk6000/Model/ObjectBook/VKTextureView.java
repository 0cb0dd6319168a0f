/*
 * Plays one network video stream inside a transparent TextureView by driving native decoder
 * methods, with each view holding its own stream slot. When the surface appears, a slot index is
 * taken from MainApplication and the Surface is handed to native code; when it goes away, playback
 * stops and the slot is given back. A click on the view or on the background image goes to
 * start(), which stops a running stream, or else works out the stream URI and runs play() on a new
 * thread. The URI is reused if already known, or else fetched over HTTPS from the device in one of
 * two ways chosen by the video mode. play() opens the stream, fits its resolution into the view's
 * box, starts playback and then moves the view on the UI thread. The flags bStart and bTerminate
 * are shared by the UI thread, the HTTP callbacks and the play thread; stop() sets bTerminate so
 * that any start still in progress gives up at its next check.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.GetStreamUriRequest;
import com.obterel.vk6000.NetworkModule.HTTP.VKParseError;
import com.obterel.vk6000.R;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own SurfaceTexture for the stream slot's lifetime, and takes clicks both from
 * itself and from the background image view.
 */
public class VKTextureView extends TextureView implements TextureView.SurfaceTextureListener,View.OnClickListener{

    private static final String TAG = "VKSurfaceView";
    /**
     * load library
     */
    static {
        // The static block runs once, when the class is first loaded, so every one of these
        // libraries is loaded before any instance can reach the native methods declared at the end
        // of the class.
        System.loadLibrary("avutil-55");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("swscale-4");

        System.loadLibrary("tutorial02");
    }

    /**
     * Placeholder image shown under the transparent texture. While a stream is being requested it
     * is tinted dark gray and disabled, and its enabled state also serves as the control's button
     * state.
     */
    ImageView bkView;

    /**
     * Wraps the current SurfaceTexture; it is set back to null when the texture is destroyed.
     */
    private Surface mSurface = null;

    /**
     * It is 0 until onSurfaceTextureAvailable assigns a slot, and -1 after the slot is recycled;
     * the >= 0 checks treat any negative value as no slot.
     */
    private int streamIdx;      // index of video stream
    /**
     * width and height are the box given at construction. They are used as the layout size, as the
     * bounds for the aspect fit in play(), and as the size sent with the surface.
     */
    private int width;
    private int height;

    private String objectId;
    private String deviceName;

    /**
     * An empty value means the URI has not been resolved yet. Once it is set, later calls to
     * start() skip the HTTP request and play at once.
     */
    private String videoUri = "";

    /**
     * Becomes true only after naPlay has been called, and start() reads it to choose between
     * stopping and starting.
     */
    private boolean bStart = false;
    /**
     * Set by stop() and cleared at the top of play(). The checks in start(), in the response
     * callbacks and in play() read it to drop a start that was cancelled while still in progress.
     */
    public boolean bTerminate = false;
    /**
     * Makes the margin shift in updateSurfaceView happen once. Nothing shown here clears it, so
     * the first centering is kept for later plays.
     */
    private boolean bShift = false;

    UIVideo uiVideo;

    /**
     * Set only by the mode "0000000f" response. play() takes its rtspType, or 0 when it is still
     * null.
     */
    RTSPStreamModel streamModel = null;
    /**
     * The most recent thread started to run play(); stop() interrupts it and drops the reference.
     */
    Thread mPlayThread;
    private String ipAddr;

    private final int MILLISECOND = 1000;
    private final int REQUEST_TIMEOUT = 5;

    /**
     * The ImageView and UIVideo must be non-null, since the constructor and later click handling
     * call into both of them.
     */
    public VKTextureView(Context context, int width, int height, String ipAddr,String objectId,String deviceName,ImageView bkView,UIVideo uiVideo){
        super(context);
        this.width = width;
        this.height = height;
        this.ipAddr = ipAddr;
        this.objectId = objectId;
        this.deviceName = deviceName;
        this.bkView = bkView;
        this.uiVideo = uiVideo;
        // make the default color transparent and see the image below
        this.setOpaque(false);
        // The view receives its own surface callbacks, which manage the stream slot.
        this.setSurfaceTextureListener(this);
        // Both the video and the placeholder route clicks to onClick, so a tap on either one
        // toggles the stream.
        this.setOnClickListener(this);
        this.bkView.setOnClickListener(this);
    }

    /**
     * Centers the fitted video inside the original box. The layout params keep the full width by
     * height size and only shift the margins by half of the unused space. For example, an 800x600
     * box and a fitted 800x450 give a leftMargin of 0 and a topMargin of (600-450)/2 = 75.
     */
    private void updateSurfaceView(int newWidth, int newHeight) {

        if (!bShift) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin += (width - newWidth) / 2;
            lp.topMargin += (height - newHeight) / 2;
            this.setLayoutParams(lp);
            bShift = true;
        }
    }

    /**
     * Handles the ethernet-device path when the reply holds no device or cannot be parsed. It
     * re-enables both controls, removes the gray tint and shows the invalid-object alert. It must
     * run on the UI thread, as it does from the Volley listener.
     */
    private void showObjectInvalid(View view) {
        bkView.setEnabled(true);
        view.setEnabled(true);
        bkView.getBackground().clearColorFilter();
        ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID), "", false);
    }

    /**
     * Always runs on a worker thread, which is why every UI change below goes through
     * runOnUiThread. bStart guards against starting a stream that is already running.
     */
    public void play() {
        if (bStart) return;

        // Cleared before the native init so that a stop() from an earlier run does not abort this
        // one. A stop() that arrives after this point is seen by the later checks.
        bTerminate = false;

        // init
        int rtspType = streamModel != null ? streamModel.getRtspType() : 0;

        // Return codes as handled below: a value of 0 or more means the stream opened, -2 is
        // reported as already playing, and any other negative value is an init failure.
        int playRet = naInit(videoUri, streamIdx, rtspType);
        if (playRet >= 0) {
            Log.d("VK", "Start Playing streaming:" + streamIdx);

            // Get video resolution first
            int videoRes[] = naGetVideoRes(streamIdx);
            // A missing or non-positive resolution is treated as an init failure. It is always
            // logged, but if a stop arrived meanwhile, the alert and the control reset are
            // skipped.
            if (videoRes == null || videoRes[0] <= 0 || videoRes[1] <= 0) {
                MainApplication.appendLogWithId(getResources().getString(R.string.IDALERT_VIDEO_INIT_FAIL), "20001009");
                if(bTerminate){
                    return;
                }
                // bStart stays false on this path, so the next click tries a fresh start.
                ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                                getResources().getString(R.string.IDALERT_VIDEO_INIT_FAIL), "", false);
                        bkView.setEnabled(true);
                        setEnabled(true);
                        bkView.getBackground().clearColorFilter();
                        return;
                    }
                });
            }
            else {
                // At this point both dimensions are positive, so the ratios below are finite.
                Log.d(TAG, "res width " + videoRes[0] + ": height " + videoRes[1]);

                int newWidth = width;
                int newHeight = height;
                float wr = width * 1.0f / videoRes[0];
                float hr = height * 1.0f / videoRes[1];
                float ratio;
                // The smaller ratio wins, so the video fits inside the box without cropping. For
                // an 800x600 box and a 480x640 video, wr = 1.667 and hr = 0.9375, so ratio = hr
                // and newWidth = 450 while the height stays 600. For a 1280x720 video, wr = 0.625
                // is the smaller, so newHeight = 450. When the two ratios are equal, the else
                // branch gives the box's own height.
                if (wr > hr) {
                    ratio = hr;
                    newWidth = (int)(videoRes[0] * ratio);
                }
                else {
                    ratio = wr;
                    newHeight = (int)(videoRes[1] * ratio);
                }

                // Tells the decoder for this slot which fitted size to render at.
                naSetup(newWidth, newHeight, streamIdx);

                // A stop during init means the user already left the stream, so it is not played.
                if (bTerminate) {
                    naStop(streamIdx);
                    return;
                }

                naPlay(streamIdx);

                // newWidth and newHeight are reassigned above, so they cannot be captured by the
                // anonymous Runnable; these copies never change and can be.
                int finalWidth = newWidth;
                int finalHeight = newHeight;
                // The video is raised above bkView, which start() brought to the front, and both
                // controls are re-enabled. The gray tint is not cleared here; stop() clears it.
                ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        updateSurfaceView(finalWidth, finalHeight);
                        VKTextureView.this.bringToFront();
                        bkView.setEnabled(true);
                        VKTextureView.this.setEnabled(true);
                    }
                });
                // Set on the play thread once the UI update has been posted, so the next click on
                // the control runs stop().
                bStart = true;
            }
        }
        else if(playRet == -2){     //response code is -2
            Log.d("VK", "already playing");
            // Resets the controls just as the failure path does, so the user can click again.
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                            "already playing", "", false);
                    bkView.setEnabled(true);
                    setEnabled(true);
                    bkView.getBackground().clearColorFilter();
                    return;
                }
            });
        }
        else {
            StringBuilder dialogMsg = new StringBuilder();
            // The failure alert and the control reset are posted only while the activity is
            // neither finishing nor destroyed. Otherwise nothing is reset on this path.
            if (ViewerActivity.getInstance().isFinishing() == false) {
                if (ViewerActivity.getInstance().isDestroyed() == false) {
                    dialogMsg.append(getResources().getString(R.string.IDALERT_VIDEO_INIT_FAIL));
                    MainApplication.appendLogWithId(getResources().getString(R.string.IDALERT_VIDEO_INIT_FAIL), "20001009");

                    final String onvifAlertStr = dialogMsg.toString();
                    ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            // A stop that arrived during init hides the alert, but the controls
                            // are still re-enabled and the tint is still cleared.
                            if(!bTerminate) {
                                ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                                        onvifAlertStr,
                                        "", false);
                            }
                            bkView.setEnabled(true);
                            setEnabled(true);
                            bkView.getBackground().clearColorFilter();
                            return;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view){
        // A plain click is never forced, so the reconnect guard and the double-click guard in
        // start() both apply.
        start(view,false);
    }

    /**
     * Toggles playback. If a stream is running, it stops it. If not, it resolves the URI when
     * needed and then runs play() on a new thread. isForceClick skips the background-reconnect
     * guard and the double-click guard. The view passed in is the control that was clicked; it is
     * disabled here and re-enabled by whichever path finishes the attempt.
     */
    public void start(final View view,boolean isForceClick) {

        // Kept as a decimal string and parsed back with Long.valueOf in the double-click check.
        String timeId = System.currentTimeMillis() + "";

        // In demo mode a click does nothing, and the controls keep their state.
        if(MainApplication.isDemo() || ViewerActivity.getInstance().bDemoMode)
            return;
        if(ViewerActivity.getInstance() != null){
            ViewerActivity mainAct = ViewerActivity.getInstance();
            // While the activity is reconnecting in the background, a normal click only shows the
            // disconnect alert.
            if(mainAct.isBgReconnecting() && !isForceClick){
                mainAct.showAlert(mainAct.getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_BOX_DISCONNECT),
                        "", false);
                return;
            }
        }

        // prevent double click
        if(uiVideo.createTime != 0 && Long.valueOf(timeId) - uiVideo.createTime < 190 && !isForceClick){
            return ;
        }

        // The clicked control stays disabled until the attempt succeeds, fails or is stopped,
        // which stops a second start from overlapping.
        view.setEnabled(false);

        if (streamIdx >= 0) {

            // With a stream running, the click acts as stop and returns at once with both controls
            // enabled.
            if (bStart) {
                stop();
                bkView.setEnabled(true);
                view.setEnabled(true);
                return;
            }
            else {
                // A gray tint over the disabled placeholder, raised in front, marks the stream as
                // loading until play() or a failure path clears it.
                bkView.setEnabled(false);
                bkView.getBackground().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                bkView.bringToFront();
                bkView.invalidate();
                ((FrameLayout)this.getParent()).invalidate();
            }

            // An empty videoUri means the URI must first come from the device. A non-empty one
            // goes straight to the play thread in the else branch.
            if ( videoUri.isEmpty()){
                // no ip given: take the mapped LAN/WAN ip that is in the connect queue
                if(ipAddr.compareTo("")==0){
                    IpMappingRecord ipRecord
                            = IpMappingTable.getInstance().getMappingRecord(uiVideo.getControllerId());

                    if(ipRecord != null) {
                        Queue<String> ipList = ViewerActivity.getInstance().getConnectQ();
                        // The WAN address is checked second, so when both addresses are in the
                        // connect queue, the WAN address wins. If neither is there, ipAddr stays
                        // empty and the request URL has no host.
                        if(ipList.contains(ipRecord.getLanIp())){
                            ipAddr = ipRecord.getLanIp();
                        }
                        if(ipList.contains(ipRecord.getWanIp())){
                            ipAddr = ipRecord.getWanIp();
                        }
                    }else{
                        // When no mapping exists, this is only logged, and the request below still
                        // goes ahead with whatever ipAddr holds.
                        MainApplication.appendLogWithId(MainApplication.getContext().getString(R.string.IDALERT_ONVIF_PARAMETER_ERROR),"10001086");
                    }
                }

                // A stop that came while the address was being resolved cancels the request before
                // it is sent.
                if(bTerminate){
                    return;
                }

                // Mode "0000000d" asks the device for the URI with a POST. The typed response
                // carries a result code and an ack message.
                if(uiVideo.getVideoProperties().getMode().compareTo("0000000d") == 0) {

                    RequestQueue mQueue = MainApplication.getRequestQueue();

                    // The URL is built from the resolved address plus the fixed CGI path declared
                    // at the bottom of the class.
                    String url = "https://" + ipAddr + GET_STREAM_CGI_CMD;
                    GetStreamUriRequest streamUriRequest = new GetStreamUriRequest(Request.Method.POST,
                            url,
                            objectId,
                            deviceName,
                            new com.android.volley.Response.Listener<ProtocolInfo>() {
                                @Override
                                public void onResponse(ProtocolInfo response) {
                                    // videoUri is stored only for result 0, so an error message
                                    // in the ack never ends up in videoUri.
                                    switch (response.getResult()) {
                                        // Result 0 means success, and the ack text is the stream
                                        // URI.
                                        case 0:
                                            videoUri = response.getOnvifAckMsg();
                                            // An empty URI is logged and reported. Only the
                                            // clicked view is re-enabled here, and the tint is
                                            // cleared.
                                            if (videoUri.isEmpty()) {
                                                String alertMsg = getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID);
                                                MainApplication.appendLogWithId(getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID),"10001085");
                                                ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                                                        alertMsg, "", false);
                                                // reset button state
                                                view.setEnabled(true);
                                                bkView.getBackground().clearColorFilter();
                                                return;
                                            }
                                            else {
                                                // Checked again before the thread is created,
                                                // because stop() may have run while the request was
                                                // in flight.
                                                if(bTerminate){
                                                    // stopped meanwhile, do not play
                                                    return;
                                                }
                                                try {
                                                    // play() blocks in native init, so it runs here on a
                                                    // thread of its own rather than on the thread
                                                    // running this callback.
                                                    mPlayThread = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            play();
                                                        }
                                                    });

                                                    Thread t = mPlayThread;

                                                    // Thread.sleep is static, so this pauses the thread
                                                    // running this callback, not t, for 100 ms. The
                                                    // pause gives a pending stop() a chance to set
                                                    // bTerminate before the check below.
                                                    t.sleep(100);
                                                    if(bTerminate){
                                                        // stopped meanwhile, do not play
                                                        return;
                                                    }
                                                    t.start();

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                            break;
                                        // Codes 1 to 4 each map to a message and a log id. Any
                                        // other non-zero code gives an empty alert body with
                                        // nothing logged. If the activity is finishing or
                                        // destroyed, no alert is shown and the controls are not
                                        // reset.
                                        default:
                                            StringBuilder dialogMsg = new StringBuilder();
                                            if (!ViewerActivity.getInstance().isFinishing() &&
                                                    !ViewerActivity.getInstance().isDestroyed()) {

                                                switch (response.getResult()) {
                                                    case 1:
                                                        dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_PARAMETER_ERROR));
                                                        MainApplication.appendLogWithId(dialogMsg.toString(), "20001007");
                                                        break;
                                                    case 2:
                                                        dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_PID_NOT_MATCH));
                                                        MainApplication.appendLogWithId(dialogMsg.toString(), "10001053");
                                                        break;
                                                    case 3:
                                                        dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_OFFLINE));
                                                        MainApplication.appendLogWithId(dialogMsg.toString(), "10001054");
                                                        break;
                                                    case 4:
                                                        // Code 4 appends the device's own ack text after the
                                                        // generic error-response message.
                                                        dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_ERROR_RESPONSE)).append(response.getOnvifAckMsg());
                                                        MainApplication.appendLogWithId(dialogMsg.toString(), "10001055");
                                                        break;
                                                }

                                                ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                                                        dialogMsg.toString(),
                                                        "", false);

                                                // reset button state
                                                view.setEnabled(true);
                                                bkView.getBackground().clearColorFilter();
                                                return;
                                            }
                                    }

                                }
                            }
                            , new com.android.volley.Response.ErrorListener() {
                        // The controls are always reset first, and an alert is shown only while
                        // the activity is alive. The body is built from the error type: a
                        // VKParseError's own message, a timeout message, or the parameter-error
                        // message for no connection. Any other VolleyError gives an empty body.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VK", "GET STREAM ERROR" + "Error [" + error + "]");
                            bkView.setEnabled(true);
                            view.setEnabled(true);
                            bkView.getBackground().clearColorFilter();
                            StringBuilder dialogMsg = new StringBuilder();
                            if (!ViewerActivity.getInstance().isFinishing() &&
                                    !ViewerActivity.getInstance().isDestroyed()) {

                                if (error instanceof VKParseError) {
                                    VKParseError vkParseError = (VKParseError) error;
                                    dialogMsg.append(vkParseError.getErrorMessage());
                                }
                                if (error instanceof TimeoutError) {
                                    dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_TIMEOUT));
                                    MainApplication.appendLogWithId(dialogMsg.toString(), "10001056");
                                }
                                if (error instanceof NoConnectionError) {
                                    dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_PARAMETER_ERROR));
                                    MainApplication.appendLogWithId(dialogMsg.toString(), "20001007");
                                }
                                ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION), dialogMsg.toString(), "", false);
                            }
                        }
                    }
                    );

                    // A 5000 ms first timeout, with Volley's default retry count and backoff
                    // multiplier.
                    streamUriRequest.setRetryPolicy(new DefaultRetryPolicy(
                            5000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Add a request to our queue.
                    mQueue.add(streamUriRequest);
                }
                // request stream info from the ethernet device CGI
                else if(uiVideo.getVideoProperties().getMode().compareTo("0000000f") == 0) {
                    // Mode "0000000f" fetches the device's RTSP settings with a GET and builds the
                    // URI on the client.
                    RequestQueue mQueue = MainApplication.getRequestQueue();

                    // deviceName is URL encoded, so characters that are reserved in a query string
                    // do not change the request.
                    String url = "https://" + ipAddr + "/cgi/ethernetDevInfo.cgi?" +
                            "lanProtocol=" + uiVideo.getVideoProperties().getDeviceInfo().getLanProtocol()
                            + "&" + "devName=" + Uri.encode(deviceName);

                    // Logs the full request URL, including the device name.
                    Log.e("VK", url);

                    StringRequest stringRequest = new StringRequest(Request.Method.GET,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        // The expected shape is {"devList":[{"stream":"..."}]},
                                        // where "stream" is itself JSON sent as text, which is why
                                        // it is parsed a second time. A missing key throws
                                        // JSONException and leads to showObjectInvalid.
                                        JSONObject jsonObject = new JSONObject(response);
                                        JSONArray deviceInfos = jsonObject.getJSONArray("devList");

                                        // only the first device info is used
                                        if (deviceInfos.length() > 0) {
                                            JSONObject info = deviceInfos.getJSONObject(0);
                                            String stream = info.getString("stream");
                                            JSONObject streamJson = new JSONObject(stream);
                                            // Only an "enable" value of exactly 1 counts as
                                            // enabled.
                                            boolean enable = streamJson.getInt("enable") == 1 ? true : false;
                                            int rtspType = Integer.valueOf(streamJson.getString("rtspType"));

                                            // Kept in the field so that play() can pass rtspType
                                            // to naInit.
                                            streamModel = new RTSPStreamModel(
                                                    enable,
                                                    streamJson.getString("ipAddr"),
                                                    streamJson.getString("port"),
                                                    streamJson.getString("userName"),
                                                    streamJson.getString("userPassword"),
                                                    rtspType
                                            );

                                            if(uiVideo.getVideoProperties().getStreamType() == 0) {
                                                String portStr;
                                                if (!"0".equals(streamModel.getPort())) {
                                                    portStr = ":" + streamModel.getPort();
                                                }
                                                else {
                                                    portStr = "";
                                                }

                                                videoUri = "rtsp://"
                                                        + streamModel.getUserName() + ":"
                                                        + streamModel.getUserPassword() + "@"
                                                        + streamModel.getIdAddr() + portStr
                                                        + uiVideo.getVideoProperties().getStreamUrl();
                                            }
                                            else if(uiVideo.getVideoProperties().getStreamType() == 1){
                                                // Stream type 1 uses the configured stream URL
                                                // whole. Any other type leaves videoUri empty, which
                                                // leads to the invalid-object branch below.
                                                videoUri = uiVideo.getVideoProperties().getStreamUrl();
                                            }

                                            // Resets both controls and the tint before showing the
                                            // alert, so the user can try again.
                                            if ( videoUri.isEmpty()) {
                                                bkView.setEnabled(true);
                                                view.setEnabled(true);
                                                bkView.getBackground().clearColorFilter();
                                                String alertMsg = getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID);
                                                MainApplication.appendLogWithId(getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID),"10001085");
                                                ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                                                        alertMsg, "", false);

                                            } else {
                                                // This path starts the play thread at once, without
                                                // the 100 ms pause or the bTerminate check used in
                                                // the mode "0000000d" path.
                                                mPlayThread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        play();
                                                    }
                                                });

                                                mPlayThread.start();
                                            }
                                        } else {
                                            // An empty devList is reported as an invalid object.
                                            showObjectInvalid(view);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A parse failure is reported in the same way as an empty
                                        // list.
                                        showObjectInvalid(view);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Works the same way as the error listener of the mode "0000000d"
                            // request.
                            Log.e("VK", "GET STREAM ERROR" + "Error [" + error + "]");
                            bkView.setEnabled(true);
                            view.setEnabled(true);
                            bkView.getBackground().clearColorFilter();
                            StringBuilder dialogMsg = new StringBuilder();
                            if (!ViewerActivity.getInstance().isFinishing() &&
                                    !ViewerActivity.getInstance().isDestroyed()) {

                                if (error instanceof VKParseError) {
                                    VKParseError vkParseError = (VKParseError) error;
                                    dialogMsg.append(vkParseError.getErrorMessage());
                                }
                                if (error instanceof TimeoutError) {
                                    dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_TIMEOUT));
                                    MainApplication.appendLogWithId(dialogMsg.toString(), "10001056");
                                }
                                if (error instanceof NoConnectionError) {
                                    dialogMsg.append(getResources().getString(R.string.IDALERT_ONVIF_PARAMETER_ERROR));
                                    MainApplication.appendLogWithId(dialogMsg.toString(), "20001007");
                                }
                                ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION), dialogMsg.toString(), "", false);
                            }
                        }
                    }
                    );

                    // A 2500 ms first timeout, with Volley's default retries and backoff.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            2500,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Add the request to the RequestQueue.
                    mQueue.add(stringRequest);
                }
            }
            else {
                // With a known URI, play() runs on a worker thread, so the native init does not
                // block the UI thread.
                mPlayThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
                // The controls are re-enabled right after the thread starts, without waiting for
                // play() to finish. The tint set above stays until stop() or a failure path in
                // play() clears it.
                mPlayThread.start();
                bkView.setEnabled(true);
                view.setEnabled(true);
            }
        }
        else {
            // A negative slot means no stream resource was available. The alert is shown only
            // while the activity is alive, but the controls are always re-enabled.
            if (ViewerActivity.getInstance().isFinishing() == false) {
                if (ViewerActivity.getInstance().isDestroyed() == false) {
                    ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_INFORMATION),
                            getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID), "", false);
                }
            }
            bkView.setEnabled(true);
            view.setEnabled(true);
        }
    }

    /**
     * Forwards the surface together with the box size, not the fitted size. A null surface is
     * passed through as it is when the texture is destroyed.
     */
    public void setSurface(Surface surface) {
        naSetSurface(surface, width, height, streamIdx);
    }

    public void stop() {
        // Set first, so that a start still waiting on the network or in init sees the cancel at
        // its next check.
        bTerminate = true;
        // Clears the loading tint and puts the placeholder back in front of the video. This is
        // skipped when the image has no background drawable.
        if(bkView.getBackground() != null) {
            bkView.getBackground().clearColorFilter();
            bkView.bringToFront();
            bkView.invalidate();
            ((FrameLayout)this.getParent()).invalidate();
        }
        if (streamIdx >= 0) {
            // The control is disabled during the native stop and enabled again afterwards. bStart
            // is cleared first, so the next click starts a new stream.
            this.setEnabled(false);
            bStart = false;
            naStop(streamIdx);
            bkView.setEnabled(true);
            this.setEnabled(true);
        }

        // interrupt thread if any
        if (mPlayThread != null) {
            // interrupt() only sets the thread's interrupt flag, or wakes it from an interruptible
            // Java wait, so a native call that is already running is not cut short by it.
            mPlayThread.interrupt();
            mPlayThread = null;
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
        Log.d(TAG, "surfacechanged: " + surfaceWidth + ":" + surfaceHeight);
        // Get video stream resource.
        streamIdx = MainApplication.acquireStreamIdx();

        if (streamIdx >= 0) {
            // The Surface is kept in mSurface so that size changes can send it again.
            mSurface = new Surface(surfaceTexture);
            setSurface(mSurface);
        }
        else {
            // Show Error Message
            StringBuilder dialogMsg = new StringBuilder();
            // Running out of slots is shown with the warning title rather than the information
            // title.
            if (ViewerActivity.getInstance().isFinishing() == false) {
                if (ViewerActivity.getInstance().isDestroyed() == false) {
                    dialogMsg.append(getResources().getString(R.string.IDALERT_VIDEO_OBJECT_INVALID));

                    ViewerActivity.getInstance().showAlert(getResources().getString(R.string.IDS_WARNING),
                            dialogMsg.toString(), "", false);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
        // Sends the same Surface again. naSetSurface gets the width and height fields, not the new
        // surface size passed to this callback.
        if (streamIdx >= 0) {
            setSurface(mSurface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "surfaceDestroyed");

        // Playback is stopped and the null surface is sent before the slot is recycled. streamIdx
        // is cleared afterwards.
        if (streamIdx >= 0) {
            if (bStart) {
                bStart = false;
                naStop(streamIdx);
            }
            mSurface = null;
            setSurface(mSurface);
            MainApplication.recycleStreamIdx(streamIdx);
            streamIdx = -1;

        }


        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    /**
     * Frames are drawn by native code into the Surface, so nothing needs doing for each frame
     * here.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Each native call is keyed by the slot index, so every view's stream is addressed separately.
     */
    private native void naPlay(int streamIdx);
    private native void naStop(int streamIdx);
    private native void naFinish(int streamIdx);

    private native void naSetSurface(Surface s, int width, int height, int streamIdx);
    private native int[] naGetVideoRes(int streamIdx);

    private native byte[] getNextDecodedFrame(int streamIdx);

    /**
     * Receives the fitted size worked out in play().
     */
    private native int naSetup(int width, int height, int streamIdx);

    /**
     * play() reads the return value: -2 as already playing, any other negative as failure, and 0
     * or more as success.
     */
    private native int naInit(String uri, int streamIdx, int rtspType);


    public static final String GET_STREAM_CGI_CMD = "/cgi/getStreamUri.cgi";
}
