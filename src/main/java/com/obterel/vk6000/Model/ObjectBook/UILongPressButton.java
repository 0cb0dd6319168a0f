/*
 * A button that repeats its press script while held and tracks which hosts still have to answer.
 * sendCommand picks the press or release script, fills longPressList with every host in the
 * connect queue when the list is empty, marks the button clicked and runs the script. createTimer
 * resends the press command at the configured interval, but only while pressed and with no host
 * pending. updateContent removes a host on an "enable" reply. Once the list is empty after release
 * in mode "00000004", it sends the release script and resets through clearState.
 */
package com.obterel.vk6000.Model.ObjectBook;

import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.VKLongPressButtonOnTouchListener;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UILongPressButton extends UIButton implements LongPressTimerController {

    /**
     * The timer and its task exist only between createTimer and killTimer, and are null otherwise.
     */
    protected Timer mTimer;
    protected TimerTask mTimerTask;
    public static final int PRESS_STATE = 1;
    public static final int RELEASE_STATE = 0;

    /**
     * Host addresses that were sent a command and have not yet answered with "enable"; an empty
     * list means nothing is pending.
     */
    private ArrayList<String> longPressList = new ArrayList<String>();
    /**
     * PRESS_STATE or RELEASE_STATE; clearState resets it to RELEASE_STATE.
     */
    private int currentMode = RELEASE_STATE;

    /**
     * Parameter passed to RunProgTCPTask in quick-command mode.
     */
    protected String scriptParam = "1";

    public UILongPressButton() {
        super();
    }

    public UILongPressButton (UIButton button) {
        super(button);
    }

    public void setCurrentMode(int mode) {
        currentMode = mode;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public ArrayList<String> getLongPressList() {
        return longPressList;
    }

    public void setLongPressList(ArrayList<String> longPressList) {
        this.longPressList = longPressList;
    }

    @Override
    public void createObject() {
        super.createObject();

        // Replaces whatever view super.createObject set with a new Button. It is also added to
        // objViewList, which destroyObject clears.
        button = new Button(MainApplication.getContext());
        setObjView(button);

        objViewList.add(button);

        button.setStateListAnimator(null);

        assignButtonProperties();
        assignFontProperties();


        onTouchListener = new VKLongPressButtonOnTouchListener(this);
        ((VKLongPressButtonOnTouchListener) onTouchListener).setResources(MainApplication.getContext().getResources());
        button.setOnTouchListener(onTouchListener);

        button.setStateListAnimator(null);
        button.setTransformationMethod(null);

        if (button.getBackground() != null)
        {
            // The alpha fraction is mapped to 0-255, e.g. 0.8 gives 204.
            button.getBackground().setAlpha((int)(getButtonProperties().getAlphaValue() * 255));
        }
    }

    @Override
    public void createTimer() {
        // Any running timer is killed first, so repeated calls never leave two timers.
        killTimer();
        long interval = getButtonProperties().getInterval();
        // An interval of zero or less disables repetition. Otherwise the first run waits one
        // interval, e.g. 500 fires at 500, 1000 and 1500 ms while held.
        if (interval > 0) {

            mTimerTask = new TimerTask() {
                public void run() {
                    // Runs on the Timer's own thread. A new press goes out only after every host
                    // from the last one has answered.
                    if (currentMode ==  PRESS_STATE && isClicked()) {
                        if (getLongPressList().isEmpty()) {
                            sendCommand(PRESS_STATE);
                        }
                        Log.d("VK", "LONGPRESS send command");
                    }
                }
            };

            mTimer = new Timer();
            mTimer.schedule(mTimerTask, interval, interval);
        }
    }

    @Override
    public void killTimer() {

        // Timer.cancel stops future runs and purge drops cancelled tasks from its queue. The task
        // is cancelled too, and both references are cleared.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        Log.d("VK", "LONGPRESS KILL TIMER");
    }

    @Override
    public void destroyObject(boolean bFromActiveDestroy) {
        // The view list is cleared and the timer stopped before the base class tears down.
        objViewList.clear();

        killTimer();

        super.destroyObject(bFromActiveDestroy);
    }

    @Override
    public void updateContent(ProtocolInfo protocolInfo) {
        boolean toShowWindowsMessage = false;
        String tempString = protocolInfo.getDataContent();
        int dataType = protocolInfo.getDataType();

        // For data types 9, 16 and 28 the button text stays. For others, the "msg=" prefix is
        // stripped and the rest becomes both the windows name and the text.
        if((dataType == 9) || (dataType == 16) || (dataType == 28)){
            toShowWindowsMessage = true;
        }

        if(!toShowWindowsMessage){
            tempString = tempString.replace("msg=", "");
            setWindowsName(tempString);
            setText(tempString);
        }

        // With nothing pending, replies are not tracked.
        if (longPressList.isEmpty()) {
            return;
        }

        if (isClicked()) {
            if (protocolInfo.getDataContent().contains("enable")) {
                // ArrayList.remove(Object) removes only the first matching address, and an address
                // not in the list is ignored.
                longPressList.remove(protocolInfo.getIp());
                Log.d("VK", "LONGPRESS Receive ENABLE");
                if (longPressList.isEmpty() && currentMode == RELEASE_STATE) {
                    if (getButtonProperties().getMode().equalsIgnoreCase("00000004")) {
                        sendCommand(RELEASE_STATE);
                        clearState();
                    }
                }
            }
        }
    }

    @Override
    public void sendCommand(int action) {
        ViewerActivity instance = ViewerActivity.getInstance();
        if (instance != null) {

            // The path is the viewer name without "_GUI", then "_Action/Script/" and the press or
            // release file name. For example, "Hall_GUI" with release file "up.txt" gives
            // "Hall_Action/Script/up.txt".
            String buttonTemplateFileName = instance.getCurrentViewerInfo().getViewerName().replace("_GUI", "") + "_Action/" + "Script/";
            OperationProperties currentOp = getPressProperty();
            if (action == RELEASE_STATE) {
                currentOp = getReleaseProperty();
            }
            buttonTemplateFileName += currentOp.getFileName();

            // The list is filled only when empty, so commands sent while replies are pending do
            // not add the hosts twice.
            if (longPressList.isEmpty()) {
                for (String ip : instance.getConnectQ()) {
                    longPressList.add(ip);
                }
            }

            setClicked(true);

            if (MainApplication.isQuickCmd()) {
                RunProgTCPTask tempTask = new RunProgTCPTask(instance.tcpClient, instance.getConnectQ(), buttonTemplateFileName, scriptParam, (UIButton)UILongPressButton.this, "-1");
                tempTask.execute(instance.getMyMessageHandler(), null, null);
            }
            else {
                RunProgTask runProgTask = new RunProgTask(instance.getConnectQ(), buttonTemplateFileName, instance.objectBook);
                runProgTask.execute(instance.getMyMessageHandler(), null, null);
            }

            // A jump page id other than "00000000", compared ignoring case, switches the viewer
            // page after the script has started.
            if (!("00000000").equalsIgnoreCase(currentOp.getJumpPageId())) {
                instance.jumpPage(currentOp.getJumpPageId());
            }
        }
    }

    @Override
    public void clearState() {
        setClicked(false);
        setCurrentMode(0);
        longPressList.clear();
        killTimer();
    }

    @Override
    public void receiveCgiError() {
        clearState();
    }
}
