/*
 * Web view that opens a control-assist page for one device. doConnectionFlow is the entry point.
 * While no entries are cached, it asks a control box over HTTPS for the device's entries and
 * parses the JSON "controlAssist" array into m_ctrlAssistTemplateInfo. It then calls itself again,
 * which leads to findCtrlAssist, and that loads the page at the first entry's address with a
 * custom Authorization header. Request and parse failures show an alert through ViewerActivity.
 * Network errors also raise the inherited retrieveTimeout, which lengthens the timeout of the next
 * request.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.content.Context;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ObjectBook.CtrlAssistTemplateInfo;
import com.obterel.vk6000.Model.ObjectBook.UIAssistControlTemplate;
import com.obterel.vk6000.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKCtrlAssistWebView extends VKWebView {
    private static final String TAG = "VKCtrlAssistWebView";
    public static final String GET_CAINFO_CGI_CMD="/cgi/controlAssist.cgi";
    private String ipAddr="";
    private String deviceName="";
    /**
     * Empty means nothing has been retrieved yet. Entries are only appended, so a later successful
     * response adds to the existing list.
     */
    ArrayList<CtrlAssistTemplateInfo> m_ctrlAssistTemplateInfo=new ArrayList<>();
    private String assistTemplateUri = "";
    private String ctrlAssistType = "";
    UIAssistControlTemplate ctrlAssistDataModel;

    public int currentTime;

    /**
     * dataSource must be non-null and must carry properties with device info, because all four
     * fields are read from it immediately.
     */
    public VKCtrlAssistWebView(Context context, UIAssistControlTemplate dataSource,ImageView imgv,
                               ProgressBar pb) {
        super(context,imgv,pb);
        deviceName=dataSource.getAssistCtrlProperties().getDeviceInfo().getName();
        ipAddr=dataSource.getStreamIp();
        ctrlAssistDataModel = dataSource;
        // Used as the path appended after host:port in findCtrlAssist.
        ctrlAssistType = ctrlAssistDataModel.getCtrlAssistType();
    }

    public void doConnectionFlow(){
        android.util.Log.e("VKWebview","in doConnectionFlow");
        android.util.Log.e("now assistTemplateUri:", assistTemplateUri);
        // The first call fetches entries over the network, and the response handler re-enters here
        // once entries exist.
        if(m_ctrlAssistTemplateInfo.size()==0)
            retrieveControlAssistInfo();
        else
            findCtrlAssist();
    }

    public void retrieveControlAssistInfo(){
        android.util.Log.e("VKWebview","in retrieveControlAssistInfo");
        String controlBoxHost="";

        ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();
        // Every connected address is checked, and a later match overwrites an earlier one, so the
        // last box found is used.
        for(String connectIP: viewerActivity.getConnectQ()) {
            int connectDId= viewerActivity.getViewerDid(connectIP);
            android.util.Log.e("connectIP", connectIP);
            ControlBox controlBox = controlBoxBook.getBoxByDidIp(connectDId, connectIP, 2);
            if(controlBox!=null)
                controlBoxHost = controlBox.getIp();
        }
        // With no matching box, the method returns without sending a request or showing an alert.
        if(controlBoxHost.compareTo("")==0)
            return;

        final String url="https://"+controlBoxHost+GET_CAINFO_CGI_CMD;

        RequestQueue queue= MainApplication.getRequestQueue();
        // deviceName is URL encoded before it is added to the query string.
        StringRequest sr=new StringRequest(Request.Method.GET, (url+"?devName="+android.net.Uri.encode(deviceName)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // The response must be a JSON object holding a "controlAssist" array. Each
                    // element is serialised back to text and converted by toObject.
                    final JSONArray jsonCtrlAssistRsp=new JSONObject(response).getJSONArray("controlAssist");
                    int count=0;
                    while(count<jsonCtrlAssistRsp.length()){
                        android.util.Log.e("VKWebView","control assist entry " + count);
                        CtrlAssistTemplateInfo tmpCAInfo=new CtrlAssistTemplateInfo().toObject(jsonCtrlAssistRsp.get(count).toString());
                        m_ctrlAssistTemplateInfo.add(tmpCAInfo);
                        ++count;
                    }
                    // Re-entering doConnectionFlow now takes the findCtrlAssist branch because the
                    // list is non-empty.
                    if(m_ctrlAssistTemplateInfo.size()>0){
                        doConnectionFlow();
                    }else {
                        MainApplication.appendLog("get control assist info failed (parse object empty)");
                        ViewerActivity.getInstance().showAlert(ViewerActivity.getInstance().getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_GET_CONTROLASSIST_INFO_FAIL), "", false);
                    }
                } catch (JSONException e) {
                    MainApplication.appendLog("get control assist info failed (JSONException)");
                    ViewerActivity.getInstance().showAlert(ViewerActivity.getInstance().getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_GET_CONTROLASSIST_INFO_FAIL), "", false);
                    // Only the JSON failure path also brings the background view to the front.
                    VKCtrlAssistWebView.this.getBkView().bringToFront();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.e("VKWebView","" + error);
                ViewerActivity.getInstance().showAlert(ViewerActivity.getInstance().getResources().getString(R.string.IDS_INFORMATION), ViewerActivity.getInstance().getResources().getString(R.string.IDALERT_GET_CONTROLASSIST_INFO_FAIL), "", false);
                // Each network error lengthens the next request's timeout by one second. For
                // example, if retrieveTimeout is 5, the next request waits 6000 ms.
                ++retrieveTimeout;
                ++retrieveCount;
            }
        });

        android.util.Log.e("sendVKURl:",sr.getUrl());
        // The timeout is retrieveTimeout seconds converted to milliseconds, with one retry and a
        // backoff multiplier of 1.0, so the retry uses the same timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(retrieveTimeout*1000,
                1,
                1.0f));
        queue.add(sr);
    }

    public void findCtrlAssist(){
        // Only the first entry is used. get(0) needs a non-empty list, which doConnectionFlow
        // guarantees before calling here.
        CtrlAssistTemplateInfo tTemplateInfo=m_ctrlAssistTemplateInfo.get(0);
        VKWebClient vkWebClient = new VKWebClient(this, tTemplateInfo);
        // The client is installed before loadUrl so that it handles this load.
        this.setWebViewClient(vkWebClient);
        String userCredential = tTemplateInfo.getUserName()+":"+tTemplateInfo.getUserPw();
        // The credentials are encoded as "user:password" in Base64, and NO_WRAP avoids a trailing
        // newline inside the header. For example, user "a" and password "b" give "a:b", which
        // produces "ControlAssistBasic YTpi".
        String basicAuth = "ControlAssistBasic " + new String(Base64.encode(userCredential.getBytes(), Base64.NO_WRAP));
        Map<String, String> authorizedHeader = new HashMap<String, String>();
        authorizedHeader.put("Authorization", basicAuth);
        String programHost="https://"+tTemplateInfo.getIpAddr()+":"+tTemplateInfo.getPort()+ctrlAssistType;
        this.loadUrl(programHost,authorizedHeader);
        this.setWebChromeClient(new VKWebView.MyWebViewClient());
    }

    /**
     * In the shown code this value is only logged in doConnectionFlow.
     */
    public void setAssistTemplateUri(String assistTemplateUri) {
        this.assistTemplateUri = assistTemplateUri;
    }

    /**
     * This view ignores values passed to setValue.
     */
    @Override
    public void setValue(int value) {

    }
}
