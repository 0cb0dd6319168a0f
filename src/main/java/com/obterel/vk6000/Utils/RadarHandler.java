/*
 * Watches a radar sensor on serial port /dev/ttyS4 and notifies a listener when activity persists.
 * The constructor opens the port and sends two threshold commands. startDetectThreadIfNeeded runs
 * a background thread that counts reads and calls sendEvent after five with no gap over five
 * seconds. sendEvent reaches the listener only while PIR is enabled and the viewer activity is
 * current. stopRadarHandler ends the thread and closes the streams and port.
 */
package com.obterel.vk6000.Utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RadarHandler {
    private static final String TAG = "RadarModule";
    private final int DETECT_THRESHOLD = 5;  // 連續偵測次數門檻
    private int detectCount;
    private SerialPort mSerialPort;
    private FileOutputStream mOutput;
    private FileInputStream mInput;
    /**
     * Updated on every read; it starts at 0, so the first idle check sees a long gap while
     * detectCount is still 0.
     */
    private  long lastDetectTime =0;
    private final long TIMEOUT_MS = 5000; // 超過 5 秒無偵測，清空 count
    private boolean isEnablePIR;
    private RadarListener listener;
    private Thread detectThread;
    private volatile boolean isRunning=true;

    public RadarHandler()
    {

        try {
            // Open failures are only printed; mInput and mOutput stay null, and the methods that
            // use them check for that first.
            mSerialPort = new SerialPort(new File("/dev/ttyS4"),115200,0);
            mOutput = mSerialPort.getFileOutputStream();
            mInput = mSerialPort.getFileInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (mInput == null)
        {
            Log.e(TAG, "input is null ");
            return;
        }

        // Blocks the constructing thread about one second because of the two 500 ms pauses in
        // setDistanceCustomise.
        setDistance1M();
    }
    public void stop() {
        // Only clears the volatile flag; a thread in its 50 ms sleep exits at the next loop test,
        // while stopDetectThread also interrupts it.
        isRunning = false;
    }
    public void startDetectThreadIfNeeded() {
        if ( ! EnableRadarByPreference() )
            return;

        if (detectThread != null && detectThread.isAlive()) {
            Log.i(TAG, "Radar thread already running");
            return;
        }
        if (mInput == null) {
            Log.e(TAG, "input is null ");
            return;
        }
        isRunning = true;

        detectThread = new Thread(() -> {
            while (isRunning) {
                try {
                    if (mInput.available() > 0) {
                        byte[] buffer = new byte[1024];
                        int length = mInput.read(buffer);
                        if (length != -1) {
                            String msg = new String(buffer, 0, length, StandardCharsets.US_ASCII);
                            // Every non-empty read counts as one detection whatever its bytes:
                            // reads at 0, 1, 2, 3 and 4 seconds fire sendEvent on the fifth and
                            // reset the count.
                            detectCount++;
                            lastDetectTime = System.currentTimeMillis();
                            if (detectCount >= DETECT_THRESHOLD) {
                                detectCount = 0;
                                sendEvent();  // 真正觸發事件
                            }
                        }
                    } else {
                        // 超過逾時，清空 count
                        if (System.currentTimeMillis() - lastDetectTime > TIMEOUT_MS &&
                                detectCount != 0) {
                            // Four reads, a six-second pause, then one read does not fire, because
                            // the pause discards the partial count.
                            Log.i(TAG, "No data for 5 seconds, reset count");
                            detectCount = 0;
                        }
                        // 避免 CPU 滿載
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException e) {
                    // An IOException or an interrupt ends the loop; detectThread then is no longer
                    // alive, so a later call can start a new one.
                    Log.e(TAG, "Radar thread error: " + e.getMessage());
                    break;
                }
            }
        });
        detectThread.start();
        // Resends the thresholds on the calling thread after the detect thread starts, blocking it
        // about one second again.
        setDistance1M();
    }

    /**
     * True only when the device check passes and the wake-mode preference is "0" or empty; a
     * FileIntegrityException leaves it empty, which also enables the radar.
     */
    private boolean EnableRadarByPreference()
    {
        String enablePmBySetting = "";
        try {
            enablePmBySetting = VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.WAKE_MODE_OPTION_IDX);
        } catch (FileIntegrityException e) {
        }

        if ( MainApplication.IsATENDeviceVK330A() && (enablePmBySetting.equals(String.valueOf(0)) || enablePmBySetting.equals("")) )
            return true;
        else
            return false;
    }


    public void stopDetectThread() {
        isRunning = false;
        if (detectThread != null) {
            detectThread.interrupt(); // 中止 sleep
        }
    }

    private void setDistance1M()
    {
        setDistanceCustomise(1600);
    }

    /**
     * Writes "ThNormal=<param>\r\n", for example "ThNormal=1600\r\n", then "ThIn=85\r\n", pausing
     * 500 ms after each. An error or interrupt is printed and skips the remaining steps.
     */
    private void setDistanceCustomise(int param)
    {
        if (mOutput == null)
        {
            Log.e(TAG, "output is null ");
            return;
        }
        Log.d(TAG,"setDistance: "+ param);
        try {
            String cmdThNormal = "ThNormal="+param+"\r\n";
            mOutput.write(cmdThNormal.getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(500);
            String cmdThIn = "ThIn=85\r\n";
            mOutput.write(cmdThIn.getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(500);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the detect thread, so the listener is called off the main thread; events are dropped
     * if PIR is off, no listener is set, or another activity is current.
     */
    public void sendEvent()
    {
        boolean isCurrentViewer = (  MainApplication.getCurrentActivity() != null &&
                MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance()) ) ;

        if ( isEnablePIR && listener != null && isCurrentViewer) {
            listener.onRadarDetected();
        }
    }

    public void enablePIR()
    {
        isEnablePIR = true;
    }
    public  void disablePIR()
    {
        isEnablePIR = false;
    }

    public void setListener(RadarListener radarListener)
    {
        listener =radarListener;
    }


    /**
     * Stops the thread, then closes input, output and port in that order; an IOException from one
     * close skips those after it.
     */
    public void stopRadarHandler()
    {
        stopDetectThread();

        try {
            if (mInput != null) {
                mInput.close();
            }
            if (mOutput != null) {
                mOutput.close();
            }
            if (mSerialPort != null) {
                mSerialPort.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing resources", e);
        }
    }

    /**
     * Acts only when the screen is not interactive; the timed acquire releases the lock by itself,
     * so no release call is needed.
     */
    public void wakeUpScreen() {
        PowerManager powerManager = (PowerManager) MainApplication.getContext()
                .getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isInteractive()) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "MyApp:WakeLockTag"
            );

            // 立即喚醒並持有 3 秒
            wl.acquire(3000); // 單位是毫秒
        }
    }
    /**
     * Receives each confirmed detection, called on the radar detect thread.
     */
    public interface RadarListener {
        void onRadarDetected();  // 通知主程式
    }
}
