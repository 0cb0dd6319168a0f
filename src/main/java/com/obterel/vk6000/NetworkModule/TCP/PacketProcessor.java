/*
 * Counts packets toward an expected total. Once all of them have arrived, or a timeout fires after
 * the first one, it sends a follow-up TCP command chosen by the command type. Type 7 sends a
 * keepalive command. Type 5 saves the current viewer and then sends a sync command. Any other type
 * only resets the counter and timer.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import android.util.Log;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Utils.Installation;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PacketProcessor {

    private int expectedPacketCount;
    private int receivedPacketCount;
    private Timer timer;
    private boolean timeoutOccurred;

    private TCPClient mTCPClient;
    private int timeout; // timeout in seconds
    private int mCmdType;

    public PacketProcessor(TCPClient client, int expectedPacketCount, int timeout, int cmdType) {
        this.mTCPClient = client;
        this.expectedPacketCount = expectedPacketCount;
        this.receivedPacketCount = 0;
        this.timeoutOccurred = false;
        this.timeout = timeout;
        this.mCmdType = cmdType;
    }

    /**
     * The first packet starts the timer. With 3 expected packets and a 15-second timeout, a third
     * packet triggers processing at once. If only two packets arrive, processing runs 15 seconds
     * after the first one.
     */
    public void receivePacket() {
        receivedPacketCount++;
        if (receivedPacketCount == 1) {
            timer = new Timer();
            timer.schedule(new TimeoutTask(), timeout * 1000);
        }
        Log.e("packetProcessor", "will do " + mCmdType + " when receive " + receivedPacketCount + " / "+ expectedPacketCount + " " );
        if (receivedPacketCount >= expectedPacketCount) {
            continueProcessing();
        }
    }

    public void continueProcessing() {
        // Resetting first cancels the timer, so a timeout cannot start a second run once the count
        // has completed.
        reset();
        if (timeoutOccurred) {
            // 处理超时情况
            Log.e("packetProcessor", "timeout");
        } else {
            // 继续进行后续处理
            Log.e("packetProcessor", "all finish");
        }

        // The pid is the first eight characters of the installation id, and substring throws if
        // that id is shorter.
        String pid = Installation.id(MainApplication.getContext()).substring(0, 8);
        if (mCmdType == 7) {

            String sTCPCmd = "type=keepalive;pid=" + pid + ";";
            Log.e("VK", "SEND CLEAR MSG TCP COMMAND:" + sTCPCmd);
            // Sent with data type 7 and encrypt type 1, which the send thread scrambles with the
            // control box key table.
            mTCPClient.sendCommand(sTCPCmd, 7, 1);
        }else if (mCmdType == 5) {
            try {
                // The viewer is saved before the sync command; an IOException is only printed, and
                // the command is still sent.
                ViewerActivity.getInstance().saveCurrentViewerToFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String sTCPCmd = "id=all;pid=" + pid + ";ttl=2;inv=100;";
            Log.e("VK", "SEND VIEWER SYNC TCP COMMAND:" + sTCPCmd);
            mTCPClient.sendCommand(sTCPCmd, 5, 1);
        }
    }

    public void reset() {
        receivedPacketCount = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

        /**
         * Runs on the Timer's own thread, so continueProcessing and the command send happen there,
         * not on the caller's thread.
         */
        private class TimeoutTask extends TimerTask {
            @Override
            public void run() {
                timeoutOccurred = true;
                continueProcessing();
            }
        }
}
