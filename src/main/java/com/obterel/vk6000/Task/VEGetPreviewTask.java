/*
 * Groups video buttons by device name and starts one VEGetPreviewThread per device on a thread
 * pool sized to the CPU core count. doInBackground only groups the buttons and submits the work.
 * The threads report through the Handler passed to execute. cancelAllThread stops each thread's
 * request queue, shuts down the pool and nulls both fields, and onCancelled calls it.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;

import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;
import com.obterel.vk6000.NetworkModule.HTTP.VEModule.VEGetPreviewThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VEGetPreviewTask extends AsyncTask<Handler, Integer, String> {

    /**
     * Used as both the core and the maximum pool size, so the pool never grows past this count.
     * Extra devices wait in the unbounded LinkedBlockingQueue.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    Handler mHandler;

    int GET_PREVIEW_TIME = 3;
    private TimeUnit GET_PREVIEW_TIME_UNIT = TimeUnit.MINUTES;
    private int mTimeout = 5;
    private String mConnectIp;
    List<UIButtonVideo> mButtonVideoObjs;
    ArrayList<VEGetPreviewThread> mThreadList = new ArrayList<>();

    private final BlockingQueue<Runnable> mVEGetPreviewQueue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor mVEGetPreviewThreadPool;

    public VEGetPreviewTask(String ip,List<UIButtonVideo> buttonVideoObjs) {
        // The pool is built in the constructor, so each task instance owns its own pool and its
        // own queue.
        mVEGetPreviewThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, GET_PREVIEW_TIME, GET_PREVIEW_TIME_UNIT, mVEGetPreviewQueue);
        mConnectIp = ip;
        mButtonVideoObjs = buttonVideoObjs;
    }

    @Override
    protected String doInBackground(Handler... handlers) {
        Thread.currentThread().setName("VEGetPreviewTask");
        mHandler = handlers[0];

        Map<String, String> deviceMap = new HashMap<String, String>();
        Map<String, ArrayList<UIButtonVideo>> deviceVideoMap = new HashMap<String, ArrayList<UIButtonVideo>>();

        // Example: buttons b1 and b2 on device "D1" and b3 on "D2" give D1→[b1,b2] and D2→[b3].
        // The LAN protocol kept is the one from each device's first button, and two threads are
        // submitted.
        for (UIButtonVideo obj : mButtonVideoObjs) {
            if (deviceMap.get(obj.getVideoProperties().getDeviceInfo().getName()) == null) {
                deviceMap.put(obj.getVideoProperties().getDeviceInfo().getName(), obj.getVideoProperties().getDeviceInfo().getLanProtocol());
                ArrayList<UIButtonVideo> aUIButtonVideoObjs = new ArrayList<UIButtonVideo>();
                aUIButtonVideoObjs.add(obj);
                deviceVideoMap.put(obj.getVideoProperties().getDeviceInfo().getName(), aUIButtonVideoObjs);
            }else{
                (deviceVideoMap.get(obj.getVideoProperties().getDeviceInfo().getName())).add(obj);
            }
        }

        for (Map.Entry<String, String> entry : deviceMap.entrySet()) {
            // Each thread receives the shared Handler, the connect IP, the device's protocol and
            // name, and only that device's buttons.
            VEGetPreviewThread aVEGetPreviewThread = new VEGetPreviewThread(mHandler,mConnectIp,entry.getValue(),entry.getKey(),deviceVideoMap.get(entry.getKey()));
            mThreadList.add(aVEGetPreviewThread);
            mVEGetPreviewThreadPool.execute(aVEGetPreviewThread);
        }
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }


    /**
     * Flags each thread to stop, cancels its pending requests by tag and stops its queue.
     * shutdownNow then interrupts running workers and drops queued ones. Because both fields are
     * nulled, a second call does nothing.
     */
    public void cancelAllThread() {
        if(mThreadList!=null){
            for(VEGetPreviewThread aVEGetPreviewThread :mThreadList) {
                aVEGetPreviewThread.bTerminal = true;
                aVEGetPreviewThread.queue.cancelAll(aVEGetPreviewThread.mCancelTag);
                aVEGetPreviewThread.queue.stop();
            }
            mThreadList.clear();
            mThreadList = null;
        }
        if(mVEGetPreviewThreadPool!=null) {
            mVEGetPreviewThreadPool.shutdownNow();
            mVEGetPreviewThreadPool = null;
        }


    }

    @Override
    protected void onCancelled(String s) {
        // AsyncTask calls this on the main thread after cancel(). It is the only path shown that
        // stops the preview workers.
        cancelAllThread();
    }
}
