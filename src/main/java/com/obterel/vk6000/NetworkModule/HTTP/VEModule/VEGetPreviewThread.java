/*
 * Runs a repeating preview-polling cycle against one box. It asks the box for a device address and
 * password, logs in for a session id, and lists the box's devices. It then requests a preview
 * image, one device at a time, for each transmitter that a video button needs, and lists the
 * devices again. Every Volley callback turns its outcome into a message code for a main-looper
 * handler, and that handler picks the next request, so one step is in flight and the shared fields
 * (mDevice, mDeviceList, mSendImageCount) change on the main thread. The cycle ends only when
 * bTerminal is set and the next message is handled.
 */
package com.obterel.vk6000.NetworkModule.HTTP.VEModule;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.Model.VEPreview.VEDeviceDataModel;
import com.obterel.vk6000.Model.VEPreview.VEDeviceListDataModel;
import com.obterel.vk6000.Model.VEPreview.VEUpdateImageModel;
import com.obterel.vk6000.Module.XML.VKXmlParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obterel.vk6000.Utils.MessageCodeDefine;

/**
 * run() only queues the first request. Everything after it is driven by Volley callbacks and
 * mInnerHandler, not by the thread that called run().
 */
public class VEGetPreviewThread implements Runnable{
    public  static final String         VE_PREVIEW_CMD = "/preview";
    /**
     * The preview path is built as VE_GET_IMAGE_CMD + device id + VE_PREVIEW_CMD, for example
     * "/ws/devices/txs/" + "12" + "/preview".
     */
    public  static final String         VE_GET_IMAGE_CMD = "/ws/devices/txs/";
    public  static final String         VE_LOGIN_CMD = "/ws/system/login";
    public  static final String         VE_GET_DEVICE_LIST_CMD = "/ws/devices";
    public  static final String         VE_GET_DEVICEINFO_FROM_BOX =  "/cgi/ethernetDevInfo.cgi";


    /**
     * Only the starting value of mTimeout, which is passed to the login and device-list request
     * classes. The 5-second retry delays are computed separately from MILLISECOND.
     */
    private final int                   GET_PREVIEW_TIMEOUT = 5;
    /**
     * Multiplier for postDelayed, so 5 * MILLISECOND is a 5000 ms delay.
     */
    private final int                   MILLISECOND = 1000;

    private Handler                     mUpdateImageHandler;
    /**
     * Bound to the main looper and acts as the state machine. Each message code it receives
     * decides which request is sent next.
     */
    private Handler                     mInnerHandler;
    public String                       mConnectIp = "";
    public String                       mDevName = "";
    public String                       mProtocol = "";
    public int                          mTimeout = GET_PREVIEW_TIMEOUT;
    /**
     * This code only ever sets it to true, on any login response, including one that carries no
     * session id.
     */
    public boolean                      bLoginSuccess = false;
    public boolean                      bGetVEInfo = false;
    /**
     * Holds the box connection reused across cycles: the address and password from the box query,
     * and the error code and session id from login.
     */
    private VEDeviceDataModel           mDevice;
    /**
     * Replaced as a whole by each successful device-list parse. sendGetImage walks it by index,
     * and mSendImageCount is only meaningful against the list that is current.
     */
    private VEDeviceListDataModel       mDeviceList;
    private List<UIButtonVideo>         mButtonVideoList;
    /**
     * Index into mDeviceList of the next device to consider for a preview. It is reset to 0 once
     * every entry has been passed.
     */
    public int                          mSendImageCount = 0;
    /**
     * Counts immediate resends of the device-list request after generic Volley errors. It is
     * cleared when it passes 2.
     */
    public int                          mGetDevRetryCount = 0;
    /**
     * Built when the object is constructed, with ViewerActivity.getInstance() as its context. It
     * is stopped on termination.
     */
    public RequestQueue                 queue = Volley.newRequestQueue(ViewerActivity.getInstance());
    /**
     * Read only at the top of handleMessage. Setting it has no effect until the next message
     * arrives.
     */
    public boolean bTerminal = false;
    /**
     * Set on every request, so that cancelAll(mCancelTag) on termination drops them all.
     */
    public String mCancelTag = "VE";

    public VEGetPreviewThread(Handler updateHandler, String connectIp, String protocol, String devName, List<UIButtonVideo> buttonVideoList){
        this.mDevice = new VEDeviceDataModel();
        this.mDeviceList = new VEDeviceListDataModel();
        this.mUpdateImageHandler = updateHandler;
        this.mConnectIp = connectIp;
        this.mDevName = devName;
        this.mProtocol = protocol;
        this.mButtonVideoList = buttonVideoList;
        this.mInnerHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                Message outMsg = new Message();
                super.handleMessage(msg);
                // Checked before any case, so no step runs once termination is requested. The
                // queue is stopped together with cancelling the pending tagged requests.
                if (bTerminal) {
                    queue.cancelAll(mCancelTag);
                    queue.stop();


                    return;
                }
                switch(msg.what){
                    case MessageCodeDefine.VE_LOGIN_DONE:
                        Log.e("GP", "VE_LOGIN_DONE");
                        // The session id parsed from the login response is now in mDevice and goes
                        // into the device-list URL.
                        sendGetDeviceList();
                        break;
                    case MessageCodeDefine.VE_GET_DEVICE_LIST_DONE:
                        // Button online and offline state is refreshed from the new list before
                        // the image pass starts.
                        updateOnlineOffline();
                        Log.e("GP", "VE_GET_DEVICE_LIST_DONE");
                        // With an empty list, no image request is sent, and the device list is
                        // fetched again after a delay.
                        if (mDeviceList.getM_devList().size() > 0){
                            sendGetImage();
                        } else {
                            mInnerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendGetDeviceList();
                                }
                            },  5 * MILLISECOND);
                        }
                        break;
                    case MessageCodeDefine.VE_GET_DEVICE_LIST_FAILED:
                        // A list failure goes back to login, not to the box query. It reuses the
                        // address and password already stored in mDevice.
                        for (UIButtonVideo uiButtonVideo : mButtonVideoList ) {
                            uiButtonVideo.setOfflineImage();
                        }
                        Log.e("GPE", "VE_GET_DEVICE_LIST_FAILED");
                        mInnerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendLogin();
                            }
                        },  5 * MILLISECOND);
                        break;
                    case MessageCodeDefine.VE_GET_DEVICE_LIST_TIMEOUT:
                        // Unlike a failure, a timeout keeps the current session and only asks for
                        // the list again.
                        for (UIButtonVideo uiButtonVideo : mButtonVideoList ) {
                            uiButtonVideo.setOfflineImage();
                        }
                        Log.e("GPE", "VE_GET_DEVICE_LIST_TIMEOUT");
                        mInnerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendGetDeviceList();
                            }
                        },  5 * MILLISECOND);
                        break;
                    case MessageCodeDefine.VE_GET_PREVIEW_DONE:
                        outMsg.what = MessageCodeDefine.VE_UPDATE_PREVIEW_IMAGE;
                        // The model carries the bitmap, the list, the device and the box name.
                        // Each button decides from these whether the image is for it.
                        VEUpdateImageModel model = (VEUpdateImageModel)msg.obj;

                        for (UIButtonVideo button : mButtonVideoList) {
                            // Roles are compared without regard to case. Buttons whose role is
                            // neither TX nor RX are left untouched.
                            if (button.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase(VKXmlParser.BUTTON_VIDEO_ROLE_TX) == 0) {
                                button.handleTxButtonVideoImage(model);
                            } else if (button.getVideoProperties().getDeviceInfo().getRole().compareToIgnoreCase(VKXmlParser.BUTTON_VIDEO_ROLE_RX) == 0) {
                                button.handleRxButtonVideoImage(model);
                            }
                        }
                        Log.e("GP", "VE_GET_PREVIEW_DONE");
                        sendGetImage();
                        break;
                    // Each of these outcomes has already advanced mSendImageCount, or has kept it
                    // for a single retry. Calling sendGetImage therefore moves on to the next
                    // device or repeats the same one.
                    case MessageCodeDefine.VE_GET_PREVIEW_FAILED:
                        Log.e("GPE", "VE_GET_PREVIEW_FAILED");
                        sendGetImage();
                        break;
                    case MessageCodeDefine.VE_GET_PREVIEW_TIMEOUT:
                        Log.e("GPE", "VE_GET_PREVIEW_TIMEOUT");
                        sendGetImage();
                        break;
                    case MessageCodeDefine.VE_GET_PREVIEW_NO_NEED_RX:
                        Log.e("GPE", "VE_GET_PREVIEW_NO_NEED_RX");
                        sendGetImage();
                        break;
                    case MessageCodeDefine.VE_GET_PREVIEW_NO_NEED_TX:
                        Log.e("GPE", "VE_GET_PREVIEW_NO_NEED_TX");
                        sendGetImage();
                        break;
                    case MessageCodeDefine.VE_ALL_PREVIEW_DONE:
                        Log.e("GPE", "VE_ALL_PREVIEW_DONE");
                        VEDeviceListDataModel tmpModel;

                        // Only buttons whose device name exactly matches the list's FromDevName
                        // are checked, using a case-sensitive compare. A null list skips every
                        // button.
                        tmpModel = (VEDeviceListDataModel)msg.obj;
                        for (UIButtonVideo button : mButtonVideoList) {
                            if (tmpModel != null && button.getVideoProperties().getDeviceInfo().getName().compareTo(tmpModel.getM_FromDevName()) == 0) {
                                VEDeviceDataModel tmp = tmpModel.findDeviceByRoleAndVEChannelId(button.getVideoProperties().getDeviceInfo().getRole(), button.getVideoProperties().getDeviceInfo().getVeChannelId());
                                if (tmp != null && tmp.isM_bRxDev() && (tmp.isM_blankScreen() || tmp.getM_ipSelect().compareTo("0.0.0.0") == 0)) {
                                    button.setBlackImage();
                                }
                            }
                        }
                        // Reset before listing again, so the next pass starts at index 0 of the
                        // fresh list, whose size may differ.
                        mSendImageCount = 0;
                        sendGetDeviceList();
                        break;
                    case MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_DONE:
                        Log.e("GP", "VE_GET_DEVICE_INFO_FROM_BOX_DONE");
                        sendLogin();
                        break;
                    // Both box-query failures retry the box query after 5 s with the constructor's
                    // ip, protocol and name.
                    case MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_TIMEOUT:
                        Log.e("GP", "VE_GET_DEVICE_INFO_FROM_BOX_TIMEOUT");
                        MainApplication.appendLog("ve service : get device info from box timeout, device ip = " + mDevice.getM_devIp4());
                        mInnerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendGetVEInfo(mConnectIp, mProtocol, mDevName);
                            }
                        },  5 * MILLISECOND);
                        break;
                    case MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_FAILED:
                        Log.e("GP", "VE_GET_DEVICE_INFO_FROM_BOX_FAILED");
                        MainApplication.appendLog("ve service : get device info from box failed, device ip = " + mDevice.getM_devIp4());
                        mInnerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendGetVEInfo(mConnectIp, mProtocol, mDevName);
                            }
                        },  5 * MILLISECOND);
                        break;
                    // A login failure shows offline images and restarts from the box query,
                    // fetching the address and password again.
                    case MessageCodeDefine.VE_LOGIN_FAILED:
                        Log.e("GPE", "VE_LOGIN_FAILED");
                        for (UIButtonVideo uiButtonVideo : mButtonVideoList ) {
                            uiButtonVideo.setOfflineImage();
                        }
                        MainApplication.appendLog("ve service : login fail = "+mDevice.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4());
                        mInnerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendGetVEInfo(mConnectIp, mProtocol, mDevName);
                            }
                        },  5 * MILLISECOND);
                        break;
                    // Unlike a login failure, a login timeout leaves the button images as they are
                    // before retrying from the box query.
                    case MessageCodeDefine.VE_LOGIN_TIMEOUT:
                        Log.e("GPE", "VE_LOGIN_TIMEOUT");
                        MainApplication.appendLog("ve service : login timeout = "+mDevice.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4());
                        mInnerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendGetVEInfo(mConnectIp, mProtocol, mDevName);
                            }
                        },  5 * MILLISECOND);
                        break;
                    default:
                        break;
                }
            }
        };


    }





    @Override
    public void run() {
        sendGetVEInfo(mConnectIp, mProtocol, mDevName);
    }


    /**
     * A null ip returns without sending any message, so no retry is scheduled and the cycle does
     * not start. On a response with at least one devList entry, this fills mDevice for sendLogin.
     */
    public void sendGetVEInfo(String ip, String protocol, String devName){
        Log.e("GP", "sendGetVEInfo");
        if (ip == null) {
            return;
        }
        String url_all = "https://"+ip+VE_GET_DEVICEINFO_FROM_BOX;
        // The device name is percent-encoded, so "Room A" becomes "Room%20A". The protocol is
        // appended as given.
        String url = url_all+"?lanProtocol="+protocol+"&devName="+android.net.Uri.encode(devName);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Set on any response, even one that is then reported as a failure.
                        bGetVEInfo = true;
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("devList");
                            // An empty devList is reported as a failure, so the query is retried.
                            if (array.length() > 0){
                                // Only the first devList entry is used, and the login user name is
                                // always "admin". A missing "ipAddr" or "httpPassword" key throws
                                // JSONException, which the catch below reports as a failure.
                                JSONObject jsonObject = array.getJSONObject(0);
                                mDevice.setM_devIp4(jsonObject.getString("ipAddr"));
                                mDevice.setM_loginUserName("admin");
                                mDevice.setM_loginPassword(jsonObject.getString("httpPassword"));
                                Message msg = new Message();
                                msg.what = MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_DONE;
                                mInnerHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_FAILED;
                                mInnerHandler.sendMessage(msg);
                            }

                        } catch (JSONException e){
                            Message msg = new Message();
                            msg.what = MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_FAILED;
                            mInnerHandler.sendMessage(msg);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                }
                // Every error, a timeout included, is reported as FAILED. The handler then retries
                // the box query after 5 s.
                Message msg = new Message();
                msg.what = MessageCodeDefine.VE_GET_DEVICE_INFO_FROM_BOX_FAILED;
                mInnerHandler.sendMessage(msg);

            }
        });
        Log.e("sendGetVEInfo:", stringRequest.getUrl());
        // add request queue
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        2500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With this tag, the termination branch can cancel the request through cancelAll.
        stringRequest.setTag(mCancelTag);
        queue.add(stringRequest);
    }

    /**
     * Uses the address and credentials that a successful box query stored in mDevice. It posts
     * them as form parameters and turns the reply into a login message.
     */
    public void sendLogin() {
        String url = "https://" + mDevice.getM_devIp4() + VE_LOGIN_CMD;
        Log.e("VK", "VE LOGIN"+url);
        Map<String, String> params= new HashMap<String, String>();
        params.put("username", mDevice.getM_loginUserName());
        params.put("password", mDevice.getM_loginPassword());
        VEGetPreviewRequest request = new VEGetPreviewRequest(Request.Method.POST, url, params, mTimeout, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("GP", response);
                bLoginSuccess = true;
                parseLogin(response);
                Message msg = new Message();
                // Success is judged by the presence of a session id, not by the error code.
                // parseLogin leaves mDevice unchanged when the body does not match its pattern, so
                // this test sees whatever session id mDevice already holds.
                if (mDevice.getM_SessionId() != null){
                    msg.what = MessageCodeDefine.VE_LOGIN_DONE;
                    mInnerHandler.sendMessage(msg);
                } else if (mDevice.getM_devErrCode()==-1 || mDevice.getM_devErrCode()==23){
                    msg.what = MessageCodeDefine.VE_LOGIN_FAILED;
                    mInnerHandler.sendMessage(msg);
                } else {
                    msg.what = MessageCodeDefine.VE_LOGIN_FAILED;
                    mInnerHandler.sendMessage(msg);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.getMessage() != null) {
                    Log.e("error", error.getMessage());
                }
                MainApplication.appendLog("ve:" + mDevName + " login failed" );
                if (error!=null && error.networkResponse != null) {
                    MainApplication.appendLog("error:" + error.networkResponse.statusCode);
                }
                Message msg = new Message();
                // Only a TimeoutError becomes LOGIN_TIMEOUT. Parse and every other error become
                // LOGIN_FAILED.
                if (error instanceof ParseError) {
                    msg.what = MessageCodeDefine.VE_LOGIN_FAILED;
                   mInnerHandler.sendMessage(msg);
                } else if (error instanceof TimeoutError){
                    msg.what = MessageCodeDefine.VE_LOGIN_TIMEOUT;
                    mInnerHandler.sendMessage(msg);
                }else {
                    msg.what = MessageCodeDefine.VE_LOGIN_FAILED;
                    mInnerHandler.sendMessage(msg);
                }
            }
        });

        request.setTag(mCancelTag);
        // The initial timeout is 2500 ms. Volley's default policy allows one retry, with the
        // timeout grown by the backoff multiplier of 1, so the second attempt waits 5000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Needs the session id from login. A reply is turned into DONE, FAILED or TIMEOUT for the
     * handler, and some generic errors are resent at once.
     */
    public void sendGetDeviceList(){
        String url = "https://"+mDevice.getM_devIp4()+VE_GET_DEVICE_LIST_CMD + "?SID=" + mDevice.getM_SessionId();
        Log.e("GP", "GET PREVIEW GET DEVICE LIST");
        VEApiRequest request = new VEApiRequest(Request.Method.GET, url, mTimeout, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("GP", response);
                Message msg = new Message();
                try {
                    // mDeviceList is reassigned only if parsing returns. On an exception the
                    // previous list stays in place. The FromDevName set next is how later steps
                    // match buttons to this box.
                    mDeviceList = parseDeviceList(response);
                    mDeviceList.setM_FromDevName(mDevName);
                    // Reached only when the body held "ec" and "resp.Devices", because
                    // parseDeviceList throws when either is missing.
                    if (mDeviceList.getM_devErrCode() != 0){
                        msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_FAILED;
                        MainApplication.appendLog("ve service : get device list failed = "+mDeviceList.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4()+"(devErrCode="+mDeviceList.getM_devErrCode()+")");
                    } else {
                        msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_DONE;
                    }
                    mInnerHandler.sendMessage(msg);
                } catch (Exception e) {
                    // mDeviceList here is still the previous list, so the logged code is from the
                    // last successful parse.
                    MainApplication.appendLog("ve service : get device list failed = "+mDeviceList.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4() +"(json parse exception)");
                    msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_FAILED;
                    mInnerHandler.sendMessage(msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Message msg = new Message();
                if (error instanceof ParseError) {
                    MainApplication.appendLog("ve service : get device list failed = "+mDeviceList.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4()+"(parse error)");
                    msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_FAILED;
                    mInnerHandler.sendMessage(msg);
                } else if (error instanceof TimeoutError){
                    msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_TIMEOUT;
                    mInnerHandler.sendMessage(msg);
                }  else if (error instanceof VolleyError){
                    int errCode = 0;
                    if (error != null && error.networkResponse != null) {
                        errCode = error.networkResponse.statusCode;
                    }
                    MainApplication.appendLog("ve service : get device list failed = "+mDeviceList.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4() +"(volley error:errCode:" + errCode + ")");
                    // Trace: the 1st, 2nd and 3rd generic errors raise the count to 1, 2 and 3 and
                    // resend at once. The 4th error sees 3 > 2, clears the count and reports
                    // FAILED.
                    if (mGetDevRetryCount > 2){
                        mGetDevRetryCount =0;
                        msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_FAILED;
                        mInnerHandler.sendMessage(msg);
                    }else{
                        mGetDevRetryCount += 1;
                        sendGetDeviceList();
                    }
                } else {
                    MainApplication.appendLog("ve service : get device list failed = "+mDeviceList.getM_devErrCode()+", device ip = " + mDevice.getM_devIp4() +"(else error)");
                    msg.what = MessageCodeDefine.VE_GET_DEVICE_LIST_FAILED;
                    mInnerHandler.sendMessage(msg);
                }

            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(mCancelTag);
        queue.add(request);
    }

    /**
     * Handles one entry of mDeviceList per call. For the list [receiver, needed transmitter,
     * unneeded transmitter], index 0 gives NO_NEED_RX, index 1 sends an image request, index 2
     * gives NO_NEED_TX, and index 3 is not below size 3, so ALL_PREVIEW_DONE is sent.
     */
    public void sendGetImage(){
        if (mSendImageCount >= mDeviceList.getM_devList().size()) {
            Message msg = new Message();
            msg.what = MessageCodeDefine.VE_ALL_PREVIEW_DONE;
            msg.obj = mDeviceList;
            mInnerHandler.sendMessage(msg);
            return;
        }
        final VEDeviceDataModel finalDev = mDeviceList.getM_devList().get(mSendImageCount);
        // Receivers never get a preview request. Their buttons are served from transmitter images.
        if (finalDev.isM_bRxDev()){
            mSendImageCount = mSendImageCount + 1;
            Message msg = new Message();
            msg.what = MessageCodeDefine.VE_GET_PREVIEW_NO_NEED_RX;
            mInnerHandler.sendMessage(msg);
            return;
        }
        if (!checkNeedTxDev(finalDev)){
            mSendImageCount = mSendImageCount + 1;
            Message msg = new Message();
            msg.what = MessageCodeDefine.VE_GET_PREVIEW_NO_NEED_TX;
            mInnerHandler.sendMessage(msg);
            return;
        }
        // Uses the box address and session id from mDevice, with this transmitter's id in the
        // path.
        String url = "https://"+mDevice.getM_devIp4()+VE_GET_IMAGE_CMD+finalDev.getM_devId()+VE_PREVIEW_CMD+"?SID="+mDevice.getM_SessionId();
        // Volley decodes the image to fit within 200 x 200 under CENTER_CROP, as RGB_565 at 2
        // bytes per pixel.
        final ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                VEUpdateImageModel data = new VEUpdateImageModel(response, mDeviceList, finalDev, mDevName);
                Message msg = new Message();
                msg.what = MessageCodeDefine.VE_GET_PREVIEW_DONE;
                msg.obj = data;
                mInnerHandler.sendMessage(msg);

                // The increment still happens before the handler reads the index. Volley delivers
                // this callback on the main thread, and the queued message is handled only after
                // the callback returns.
                mSendImageCount = mSendImageCount + 1;
            }
        }, 200, 200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null){
                    MainApplication.appendLog("ve service : get preview failed, " + mDevice.getM_devIp4() + " devIP:" +finalDev.getM_devIp4() + " msg:" + error.networkResponse.statusCode);
                } else if (error != null) {
                    MainApplication.appendLog("ve get preview error: " + error.getMessage());
                }

                Message msg = new Message();
                // Parse errors and timeouts skip the device. With the retry policy, a timeout here
                // means both attempts timed out.
                if (error instanceof ParseError){
                    mSendImageCount = mSendImageCount + 1;
                    msg.what = MessageCodeDefine.VE_GET_PREVIEW_FAILED;
                    mInnerHandler.sendMessage(msg);
                } else if (error instanceof TimeoutError){
                    mSendImageCount = mSendImageCount + 1;
                    msg.what = MessageCodeDefine.VE_GET_PREVIEW_TIMEOUT;
                    mInnerHandler.sendMessage(msg);
                } else if (error instanceof VolleyError){
                    // A device whose retry count is still 0 is requested once more without
                    // advancing the index. After that it is skipped. The count lives on the device
                    // model, so a freshly parsed list brings new models.
                    if (finalDev.getRetryCount() > 0) {
                        mSendImageCount = mSendImageCount + 1;
                    } else {
                        Log.e("retryCount", "" + finalDev.getRetryCount());
                        finalDev.setRetryCount(finalDev.getRetryCount() + 1);

                    }
                    msg.what = MessageCodeDefine.VE_GET_PREVIEW_FAILED;
                    mInnerHandler.sendMessage(msg);
                }  else {
                    mSendImageCount = mSendImageCount + 1;
                }

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(mCancelTag);
        queue.add(request);
    }

    /**
     * Needs the whole body to match. For example, {"ec":0, "resp":{ "SID": ab12 }} followed by
     * CRLF CRLF gives error code 0 and session "ab12". A body that does not match changes nothing.
     */
    private void parseLogin(String response) {
        Pattern responsePattern = Pattern.compile("[{]\"ec\":([0-9]+)(?:, \"resp\":[{] \"SID\": ([0-9a-z]+) [}])?[}]\\r\\n\\r\\n");
        Matcher responseMatcher = responsePattern.matcher(response);
        Map<String, String> ret = new HashMap<String, String>();
        if (responseMatcher.matches()) {
            // This pattern always has 2 groups, so both setters run on a match. For {"ec":23}
            // followed by CRLF CRLF, group 2 is null, and the session id is set to null.
            if (responseMatcher.groupCount() > 0) {
                mDevice.setM_devErrCode(Integer.valueOf(responseMatcher.group(1)));
            }
            if (responseMatcher.groupCount() > 1) {
                mDevice.setM_SessionId(responseMatcher.group(2));
            }
        }
    }

    /**
     * Any missing key or wrong type throws and drops the whole list. "ec" is read before "resp",
     * but the throw happens before the list is returned.
     */
    private VEDeviceListDataModel parseDeviceList(String response) throws Exception {
        VEDeviceListDataModel ret = new VEDeviceListDataModel();
        JSONObject root = new JSONObject(response);

        ret.setM_devErrCode(root.getInt("ec"));

        JSONObject respObj = root.getJSONObject("resp");
        JSONArray devices = respObj.getJSONArray("Devices");

        int count = devices.length();

        for (int i=0; i<count; i++) {
            JSONObject dev = devices.getJSONObject(i);
            VEDeviceDataModel devModel = new VEDeviceDataModel();

            // channelSelect, blankscreen_on and ipSelect are read only for receivers. Transmitters
            // keep the model's defaults for those fields.
            devModel.setM_bRxDev(dev.getBoolean("receiver"));
            if (devModel.isM_bRxDev()) {
                devModel.setM_channelSelect(dev.getInt("channelSelect"));
                devModel.setM_blankScreen(dev.getBoolean("blankscreen_on"));
                devModel.setM_ipSelect(dev.getString("ipSelect"));
            }
            devModel.setM_devId(dev.getString("id"));
            devModel.setM_devName(dev.getString("name"));
            devModel.setM_channelId(dev.getInt("channelId"));
            devModel.setM_devIp4(dev.getString("ipaddr4"));
            devModel.setM_status(dev.getInt("status"));

            ret.getM_devList().add(devModel);
        }

        return ret;
    }

    /**
     * Builds a new list that holds the same transmitter model objects as mDeviceList. It does not
     * copy them.
     */
    private VEDeviceListDataModel getImageDevFilter() {
        VEDeviceListDataModel ret = new VEDeviceListDataModel();

        // keep transmitter devices only
        for (VEDeviceDataModel model : mDeviceList.getM_devList()) {
            if (!model.isM_bRxDev()) {
                ret.getM_devList().add(model);
            }
        }

        return ret;
    }

    /**
     * True when any button whose name equals mDevName, compared without regard to case, maps to a
     * device with channelSelect other than -1.
     */
    private boolean checkTxNeedSendGetImage() {
        for (UIButtonVideo button : mButtonVideoList) {
            if (mDevName.compareToIgnoreCase(button.getVideoProperties().getDeviceInfo().getName()) == 0) {
                VEDeviceDataModel dev = mDeviceList.findDeviceByRoleAndVEChannelId(
                        button.getVideoProperties().getDeviceInfo().getRole(),
                        button.getVideoProperties().getDeviceInfo().getVeChannelId());
                Log.e("btnVideo", String.valueOf(dev));
                if (dev != null && dev.getM_channelSelect() != -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares by identity. target must be the very object from mDeviceList that
     * findTxPreviewModel returns for some button, which holds here because sendGetImage takes
     * target from that same list.
     */
    private boolean checkNeedTxDev(final VEDeviceDataModel target) {
        for (UIButtonVideo button : mButtonVideoList) {
            VEDeviceDataModel dev = mDeviceList.findTxPreviewModel(
                    button.getVideoProperties().getDeviceInfo().getRole(),
                    button.getVideoProperties().getDeviceInfo().getVeChannelId());
            if (dev == target) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only buttons whose name exactly matches the list's FromDevName are updated. If mDeviceList
     * is null, every button is shown offline.
     */
    private void updateOnlineOffline() {
        for (UIButtonVideo button : mButtonVideoList) {
            if (mDeviceList != null && button.getVideoProperties().getDeviceInfo().getName().compareTo(mDeviceList.getM_FromDevName()) == 0) {
                button.checkOnlineOffline(mDeviceList);
            }
            if (mDeviceList == null) {
                button.setOfflineImage();
            }
        }
    }
}
