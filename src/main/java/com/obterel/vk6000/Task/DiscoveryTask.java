/*
 * Finds devices on the local network by UDP broadcast and then fetches their details.
 * doInBackground calls startDiscovery, which clears the shared UdpDiscoveryQueue, opens a
 * broadcast socket and starts a DiscoveryThread on it. It then sends the request packet to the
 * subnet broadcast address, waits three seconds and stops that thread. sendGetInfo runs a
 * GetInfoTask on whatever the queue holds, and onPostExecute posts DISCOVERY_DONE with those
 * results to the Handler. A partial wake lock is held from onPreExecute until onPostExecute or
 * onCancelled.
 */
package com.obterel.vk6000.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.UDP.DiscoveryThread;
import com.obterel.vk6000.NetworkModule.UDP.UdpDiscoveryQueue;
import com.obterel.vk6000.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class DiscoveryTask extends AsyncTask<Handler, Integer, String> {

    /**
     * Remote port the request is broadcast to; the socket itself binds locally to SRC_PORT.
     */
    public static final int DISCOVERY_PORT = 18768;
    public static final byte[] sendData = new byte[] { (byte)0xFF, (byte)0xFF, (byte)0x45, (byte)0x4E, (byte)0x91 };
    public static final int SRC_PORT = 2000;
    /**
     * Used both as the socket read timeout and as the join limit for the search thread, in
     * milliseconds.
     */
    public static final int DISCOVERY_TIMEOUT = 3000;

    private PowerManager.WakeLock mWakeLock;

    private DatagramSocket socket;
    private ProgressDialog mProgressDialog;
    private Thread thread;
    private DiscoveryThread discoveryThread;
    private int mQIdx;
    Handler mHandler;
    private ArrayList<CGIResult> mGetInfoResults;

    /**
     * Stops a running discovery from outside: sets the search thread's terminate flag, interrupts
     * its thread and clears both fields, so a second call finds them null and does nothing.
     */
    public void cancelThread() {
        if(discoveryThread != null)
        {
            discoveryThread.bTerminate = true;
            discoveryThread = null;
        }

        if(thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }

    public DiscoveryTask(ProgressDialog progressDialog, int qIdx) {
        this.mProgressDialog = progressDialog;
        this.mQIdx = qIdx;

        if(mProgressDialog != null)
        {
            String loadingStr = MainApplication.getContext().getResources().getString(R.string.IDS_LOADING);
            this.mProgressDialog.setMessage(loadingStr);
        }
    }

    public void startDiscovery() {

        // The queue is shared, so it is cleared first to keep entries from an earlier search out
        // of this one.
        UdpDiscoveryQueue.getInstance().clearAllItem();

        // Create socket and broadcast request packet
        try {
            // If opening fails, the dialog is dismissed and the method continues; the send step
            // below skips a null socket.
            socket = new DatagramSocket(SRC_PORT);
            socket.setBroadcast(true);
            socket.setSoTimeout(DISCOVERY_TIMEOUT);
        } catch(SocketException e) {
            if(socket != null) {
                socket.close();
            }
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            e.printStackTrace();
        }

        MainApplication.appendLog("Start auto search");

        // Create discovery thread & start
        final DiscoveryThread searchThread = new DiscoveryThread(socket);
        final Thread worker = new Thread(searchThread);
        discoveryThread = searchThread;
        thread = worker;
        worker.start();

        // Send broadcast packet
        try {
            // getBroadcastAddress can return null when there is no DHCP info; nothing is sent
            // then.
            InetAddress broadcastAddress = getBroadcastAddress();
            if(broadcastAddress != null) {
                DatagramPacket requestPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, DISCOVERY_PORT);
                if(socket != null) {
                    socket.send(requestPacket); // Send 3 times in case of packet drop
                    socket.send(requestPacket);
                    socket.send(requestPacket);
                }

                Log.e("VK", getClass().getName()+ ">>> Request packet sent to: " + broadcastAddress.getHostName());
            }
        } catch(IOException e) {
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            e.printStackTrace();
        }

        // Wait until 3s timeout, and cancel thread
        try {
            // Waits at most 3000 ms for the search thread, then sets its terminate flag and moves
            // on to sendGetInfo even if that thread is still running.
            worker.join(DISCOVERY_TIMEOUT);
            searchThread.bTerminate = true;
            sendGetInfo();
        } catch(InterruptedException e) {
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    public void sendGetInfo() {
        UdpDiscoveryQueue udpDiscoveryQueue = UdpDiscoveryQueue.getInstance();
        if(!udpDiscoveryQueue.isEmpty()) {
            MainApplication.appendLog("Result of auto search - search processing  complete:" + udpDiscoveryQueue.size());
        } else {
            MainApplication.appendLog("Result of auto search - box not found");
        }

        // ready to load cgi data
        if(!udpDiscoveryQueue.isEmpty()) {
            // startTask is called directly, so the GetInfoTask runs synchronously on this
            // background thread. When the queue is empty this is skipped and mGetInfoResults stays
            // null.
            GetInfoTask getInfoTask = new GetInfoTask(udpDiscoveryQueue.getDiscoveryQ(), mQIdx, GetInfoTask.Type.AUTO_SEARCH, null);
            mGetInfoResults = (ArrayList<CGIResult>)getInfoTask.startTask();
        }
    }

    //Get a broadcast address
    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager)MainApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        if(dhcp == null) {
            System.out.println("Could not get broadcast address");
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for(int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

        return InetAddress.getByAddress(quads);
    }

    @Override
    protected String doInBackground(Handler... params) {
        Thread.currentThread().setName("DiscoveryTask");
        this.mHandler = params[0];
        this.startDiscovery();

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if(mProgressDialog != null)
        {
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        discoveryThread = null;
        Message msg = new Message();
        msg.what = MessageCodeDefine.DISCOVERY_DONE;
        // Null when no device was found, since sendGetInfo fills it only for a non-empty queue.
        msg.obj = mGetInfoResults;
        this.mHandler.sendMessage(msg);
        Log.d("VK:", "Discovery Done!");
    }

    @Override
    protected void onCancelled() {
        mWakeLock.release();
    }
}
