/*
 * Asks each address in a queue for its GUI checksum for mViewerName over HTTPS, then blocks until
 * every request has called back. run sizes a CountDownLatch to the queue and calls sendGuiChksum
 * for each address, which adds a CGIResult slot and queues a GuiChksumRequest. Each listener fills
 * the matching slot and counts the latch down once. Unlike GetInfoThread, no slot is removed here,
 * so after run getResults holds one slot per address. A slot carries either the device's result
 * code with the checksum in the aux message, or an error code with a message.
 */
package com.obterel.vk6000.NetworkModule.HTTP;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class GuiChksumThread implements Runnable
{
    public final static String GUI_CHECKSUM_CGI_CMD = "/cgi/guichecksum.cgi";

    /**
     * Replaced in the constructor by the caller's queue object itself, which run iterates without
     * modifying.
     */
    private Queue<String> mChecksumQ = new LinkedList<String>();    // Queue of IP address to use HTTP
    public boolean bTerminate = false;
    public String mViewerName = "";

    /**
     * Created in run before any request is queued; each listener counts it down exactly once per
     * matching slot.
     */
    private CountDownLatch doneSignal;

    /**
     * Slots shared between this thread and Volley's callbacks, so every access locks on the list;
     * getResults returns this same live list.
     */
    private ArrayList<CGIResult> mResults = new ArrayList<>();

    public GuiChksumThread(Queue<String> p_queue, String vname)
    {
        mChecksumQ = p_queue;
        mViewerName = vname;
    }

    public ArrayList<CGIResult> getResults()
    {
        return mResults;
    }

    private void sendGuiChksum(final String ipAddr)
    {
        RequestQueue queue = MainApplication.getRequestQueue();

        String url = "https://" + ipAddr + GUI_CHECKSUM_CGI_CMD;

        final CGIResult r = new CGIResult();
        r.setIp(ipAddr);
        synchronized (mResults) {
            mResults.add(r);
        }

        GuiChksumRequest stringRequest = new GuiChksumRequest(Request.Method.POST, url,
                mViewerName,
                new Response.Listener<ProtocolInfo>() {
                    @Override
                    public void onResponse(ProtocolInfo response)
                    {
                        synchronized (mResults) {
                        for(CGIResult r : mResults)
                        {
                            // Slots are never removed here, so a duplicated address in the queue
                            // makes every callback for it update the first matching slot.
                            if ( ipAddr.equals(r.getIp()) )
                            {
                                // set 1. error code. if you didn't set default value is zero
                                r.setErrCode( response.getResult() );
                                // set 2. GUI checksum
                                r.setAuxMsg( response.getGuiChkSum() );

                                doneSignal.countDown();
                                break;
                            }
                        }
                        }

                        Log.d("VK:", "Response:" + response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // VKParseError carries parseHttpData's code and message. Any other Volley
                        // error, such as a timeout, becomes -1 and is appended to the app log
                        // together with the address.
                        if ((error instanceof VKParseError) == true)
                        {
                            VKParseError tmp = (VKParseError)error;

                            // find its slot and update error code
                            synchronized (mResults) {
                            for(CGIResult r : mResults)
                            {
                                if ( ipAddr.equals(r.getIp()) )
                                {
                                    Log.e("VK:", error.getMessage());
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
                                    doneSignal.countDown();
                                    break;
                                }
                            }
                            }

                            Log.e("VK", "Verify Profile: [" + error + "]");
                            StringBuilder track = new StringBuilder();
                            track.append("Verify Profile: [" + error + "]");
                            track.append( ipAddr );
                            MainApplication.appendLog( track.toString() );
                        }
                    }
                });

        queue.add(stringRequest);
    }
    
    @Override
    public void run()
    {
        // Sized before any request is sent; an empty queue gives zero, so await returns
        // immediately.
        doneSignal = new CountDownLatch( mChecksumQ.size() );

        Iterator interactQ = mChecksumQ.iterator();
        String tmp = null;

        while(interactQ.hasNext() )
        {
            tmp = (String)interactQ.next();
            sendGuiChksum( tmp );
        }

        try {
            // Blocks the calling thread until each address has reached one of the listeners; a
            // request ends there after its retry policy gives up.
            doneSignal.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; slots not yet called back keep the values they were
            // created with.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }
}
