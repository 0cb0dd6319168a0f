/*
 * Queries each address in a caller-supplied queue for device information over HTTPS, then blocks
 * until every query has been answered, has failed or has been cancelled. run sizes a
 * CountDownLatch to the queue. sendHttp adds one CGIResult slot per address to mResults and queues
 * a GetInfoRequest on the shared Volley queue, and each callback counts the latch down once. A
 * usable reply stores its ControlBox in ControlBoxBook under mQIdx and drops the slot, while a
 * failure keeps the slot with an error code. Outside AUTO_SEARCH, applyRule cancels the pending
 * request to the same device's mapped LAN or WAN address through killNatIp, and removeOfflineBox
 * can later prune failed addresses from the queue.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.Activities.ViewerListActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.ProtocolWrapper;
import com.obterel.vk6000.Utils.PunycodeConverterWrapper;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class GetInfoThread implements Runnable
{
    public final static String GETINFO_CGI_CMD = "/cgi/getinfo.cgi";

    private Queue<String> mGetInfoQ = new LinkedList<String>();    // Queue of IP address to use HTTP
    public boolean bTerminate = false;

    private GetInfoTask.Type mType;
    
    /**
     * Created in run before any request is sent. Each listener callback, and each request
     * cancelled by killNatIp, counts it down once, so sendHttp must only be reached from run after
     * this exists.
     */
    private CountDownLatch doneSignal;

    /**
     * Index under which ControlBoxBook.addItem files every device that answers.
     */
    private int mQIdx = 0;
    /**
     * One slot per queried address, shared by Volley callbacks, the AsyncTask in killNatIp and
     * removeOfflineBox, so every access locks on this list.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();

    public GetInfoThread(Queue<String> p_queue, int qIdx, GetInfoTask.Type type)
    {
        // Keeps the caller's queue object itself rather than a copy, so removeOfflineBox removes
        // addresses from the caller's queue too.
        mGetInfoQ = p_queue;
        mQIdx = qIdx;
        mType = type;
    }

    /**
     * Returns the live list that the callbacks lock on, not a snapshot.
     */
    public ArrayList<CGIResult> getResults()
    {
        return mResults;
    }

    private void sendHttp(final String ipAddr)
    {
        RequestQueue queue = MainApplication.getRequestQueue();

        String url = "https://" + ipAddr + GETINFO_CGI_CMD;

        final CGIResult r = new CGIResult();
        r.setIp(ipAddr);

        // The slot is added before the request is queued so that whichever callback fires can find
        // it by IP.
        synchronized (mResults) {
            mResults.add(r);
        }

        GetInfoRequest stringRequest = new GetInfoRequest(Request.Method.POST, url,
                new Response.Listener<ProtocolInfo>() 
                {
                    @Override
                    public void onResponse(ProtocolInfo protocolInfo) {
                        // 1'st put this device into cache when response handler complete.
                        ControlBox cb = ProtocolWrapper.getInstance().extractControlBoxInfo(protocolInfo);

                        if ( cb != null )
                        {
                            ControlBoxBook book = ControlBoxBook.getInstance();

                            // The cached device is tagged with the address that answered.
                            cb.setIp( ipAddr );

                            book.addItem(mQIdx, cb);

                            // A device that yielded usable info leaves mResults, so the slots that
                            // remain are the failures; removeOfflineBox depends on this. Each
                            // callback acts on the first slot whose IP matches, and the break ends
                            // the loop right after the removal.
                            synchronized (mResults) {
                            for(CGIResult r : mResults)
                            {
                                if ( ipAddr.equals(r.getIp()) )
                                {
                                    mResults.remove(r);
                                    doneSignal.countDown();
                                    break;
                                }
                            }
                            }
                        } else {
                            // no control box info could be extracted
                            synchronized (mResults) {
                            for(CGIResult r : mResults)
                            {
                                if ( ipAddr.equals(r.getIp()) )
                                {
                                    // -4 marks a reply that parsed but yielded no ControlBox;
                                    // unlike success, the slot stays in mResults.
                                    r.setErrCode(-4);
                                    doneSignal.countDown();
                                    break;
                                }
                            }
                            }
                        }

                        // The mapping rule runs even when cb was null, using the same parsed
                        // ProtocolInfo.
                        if(mType != GetInfoTask.Type.AUTO_SEARCH)
                        {
                            try {
                                applyRule(protocolInfo,ipAddr);
                            } catch (FileIntegrityException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("VK:", "Response:" + protocolInfo);
                        Log.d("VK", "Mac = " + protocolInfo.getMac());
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // VKParseError comes from the request's own parsing and carries the
                        // protocol layer's code and message. Any other VolleyError, such as a
                        // timeout or connection failure, is recorded as -1.
                        if ((error instanceof VKParseError) == true)
                        {
                            VKParseError tmp = (VKParseError)error;

                            // find its slot and update error code
                            synchronized (mResults) {
                            for(CGIResult r : mResults)
                            {
                                if ( ipAddr.equals(r.getIp()) )
                                {
                                    Log.e("VK:", "GETINFO ERRMSG:" + error.getMessage());
                                    r.setErrCode(tmp.getErrorCode());
                                    r.setErrMsg(tmp.getErrorMessage());
                                    doneSignal.countDown();
                                    break;
                                }
                            }
                            }
                        } else {
                            // find its slot and update error code
                            synchronized (mResults) {
                            for(CGIResult r : mResults)
                            {
                                if ( ipAddr.equals(r.getIp()) )
                                {
                                    r.setErrCode(-1);

                                    // Non-parse failures also raise the application-wide weak
                                    // Wi-Fi flag.
                                    MainApplication.setWeakWifi(true); //Weak Wifi signal
                                    doneSignal.countDown();
                                    break;
                                }
                            }
                            }

                            Log.e("VK", "Get device information: [" + error + "]");
                            StringBuilder track = new StringBuilder();
                            track.append("Get device information: [" + error + "]");
                            track.append( ipAddr );
                            MainApplication.appendLog( track.toString() );
                        }
                    }
                });
        
        queue.add(stringRequest);
    }
    
    /**
     * Cancels queued GetInfoRequests whose URL resolves to pAddIP. Resolving a host may need a DNS
     * lookup, so the work runs in an AsyncTask background thread, and the slot cleanup in
     * onPostExecute runs back on the main thread.
     */
    public void killNatIp(String pAddIP)
    {
        final String targetIp = pAddIP;
        Log.e("Kill", targetIp);
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                // kill by IP adress
                MainApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter()
                {
                    @Override
                    public boolean apply(Request<?> request)
                    {
                        if(request instanceof GetInfoRequest)
                        {
                            String retrivedIp="";
                            try {
                                // The URL host is passed through PunycodeConverterWrapper and then
                                // reduced to its numeric address, so it compares with the
                                // addresses stored in the mapping table.
                                retrivedIp = InetAddress.getByName(
                                        new PunycodeConverterWrapper().Convert(new URL(request.getUrl()).getHost())
                                ).getHostAddress();
                                int port = 0;
                                try {
                                    port = new URL(request.getUrl()).getPort();
                                    if(port != -1){
                                        retrivedIp = retrivedIp + ":" + Integer.toString(port);
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            if (retrivedIp.equals(targetIp)) {
                                // A cancelled request never reaches its listeners, so the latch is
                                // counted down here instead, once per matching request; otherwise
                                // the await in run would keep waiting for it.
                                doneSignal.countDown();
                                return true;
                            }
                        }

                        return false;
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // Remove from global when done!!. otherwise outdated result.
                if(!targetIp.isEmpty()){
                    synchronized (mResults) {
                    for(CGIResult result:mResults)
                    {
                        if(targetIp.equals(result.getIp()))
                        {
                            mResults.remove(result);
                            break;
                        }
                    }
                    }
                }
            }

        }.execute();
    }

    // Cancels the pending request to the mapped LAN/WAN counterpart of crtIp
    public void applyRule(ProtocolInfo crtInfo,String crtIp) throws FileIntegrityException
    {
        // The record is looked up by the device ID in the reply. With no record, addIP stays empty
        // and killNatIp skips its slot cleanup.
        IpMappingRecord record = IpMappingTable.getInstance().getMappingRecord(crtInfo.getDeviceId());
        String addIP = "";
        String viewerName = "";

        // For CONNECT, viewerName comes from the screen recorded under START_VIEW_IDX: the
        // selected viewer on ViewerListActivity or the current viewer on ViewerActivity. It is
        // empty when neither screen applies or no viewer info is available.
        if(mType == GetInfoTask.Type.CONNECT)
        {
            String prePage =  VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.START_VIEW_IDX);

            if(ViewerListActivity.class.toString().equals(prePage))
            {
                viewerName = (ViewerListActivity.getInstance() != null && ViewerListActivity.getInstance().getSelectedViewerInfo() != null)
                        ? ViewerListActivity.getInstance().getSelectedViewerInfo().getViewerName()
                        : "";
            }

            if(ViewerActivity.class.toString().equals(prePage))
            {
                viewerName = (ViewerActivity.getInstance() != null && ViewerActivity.getInstance().getCurrentViewerInfo() != null)
                        ? ViewerActivity.getInstance().getCurrentViewerInfo().getViewerName()
                        : "";
            }
        }

        if( record != null && record.getLanIp().equals(crtIp) ){
            if(mType == GetInfoTask.Type.CONNECT){
                if(crtInfo.getvList().contains(viewerName)){
                    addIP = record.getWanIp();
                }
            }else{
                addIP = record.getWanIp();
            }
        }else if( record != null && record.getWanIp().equals(crtIp) ){
            if(mType == GetInfoTask.Type.CONNECT){
                if(crtInfo.getvList().contains(viewerName)){
                    addIP = record.getLanIp();
                }
            }else{
                addIP = record.getLanIp();
            }
        }

        killNatIp(addIP);

    }
    
    @Override
    public void run()
    {
        // Sized before any request is sent, so no callback sees a null latch. An empty queue gives
        // a count of zero, and await returns at once.
        doneSignal = new CountDownLatch( mGetInfoQ.size() );

        Iterator interactQ = mGetInfoQ.iterator();
        String tmp = null;
        
        while(interactQ.hasNext() )
        {
            tmp = (String)interactQ.next();
            sendHttp( tmp );              
        }
        
        try {
            // Blocks the calling thread until every address has been answered, has failed or has
            // been cancelled.
            doneSignal.await();
        } catch (InterruptedException e) {
            Log.e("VK", "doneSignal.await() " + doneSignal.getCount() );
            // Restores the interrupt flag for the caller; slots may still be waiting for callbacks
            // at this point.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Prunes only when the queue is longer than mResults, that is, when some slots were removed by
     * a success or by killNatIp; every remaining slot is then dropped together with its address.
     * Example: with 3 addresses, 2 successes and 1 failure, 3 > 1, so the failed address leaves
     * the queue and the method returns 1. If all 3 fail, 3 > 3 is false, nothing changes and it
     * returns 0.
     */
    public int removeOfflineBox()
    {
        int ret = 0;
        ArrayList<CGIResult> list = new ArrayList<CGIResult>();

        // Scan box which is offline
        synchronized (mResults) {
        if ( mGetInfoQ.size() > mResults.size() )
        {
            for(CGIResult r : mResults)
                list.add(r);
        }

        for(CGIResult r : list)
        {
            // remove from global
            String ip = r.getIp();
            // Queue.remove(Object) removes one occurrence of the address from the caller's queue.
            mGetInfoQ.remove(ip);
            mResults.remove(r);
        }
        }

        if ( list.size() > 0)
            ret = 1;

        return ret;
    }
}
