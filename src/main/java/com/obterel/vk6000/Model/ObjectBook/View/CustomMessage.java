/*
 * A modal dialog built from UIMessage data that shows a progress bar and closes itself when the
 * bar fills. onCreate builds the layout in the same way as CustomDialog. It also places the layout
 * using the message's scaled x and y, and takes the progress bar and duration from a UIProgress
 * object among its contents. start() shows the dialog and schedules a java.util.Timer that
 * advances the bar every timeEachUpdate ms on the timer thread. When the bar is full, the timer
 * dismisses the dialog, clears the viewer's current message, and quits the state machine one
 * second later on the main looper. cancel() stops and closes the dialog without quitting the state
 * machine.
 */
package com.obterel.vk6000.Model.ObjectBook.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIMessage;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ObjectBook.UIProgress;
import com.obterel.vk6000.Utils.StateMachine.StateMachine;

import java.util.Timer;
import java.util.TimerTask;

public class CustomMessage extends Dialog {

    private UIMessage m_messageData;
    int m_scaledWidth = 0;
    int m_scaledHeight = 0;

    //the progressBar of progress type
    private ProgressBarShape progressBar;
    /**
     * In the same units as maxProgress and advanced by the timer thread; reset to 0 on completion
     * and on cancel.
     */
    private double currentProgress = 0;
    private double maxProgress = 100;
    private Timer timer;
    /**
     * The UIProgress duration in milliseconds, assigned in onCreate.
     */
    private int timeout = 0;
    /**
     * Set in onCreate to the same millisecond value as timeout.
     */
    private int remainingTime = 0;
    private boolean start = false;
    /**
     * Timer period in milliseconds.
     */
    private int timeEachUpdate = 50;

    /**
     * Inside the anonymous TimerTask, this would mean the task, so the task reaches the dialog
     * through this field.
     */
    CustomMessage msg = this;


    public CustomMessage(Activity activity, UIMessage messageData) {
        super(activity);
        m_messageData = messageData;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        double ratio = MainApplication.getScaleRatio();
        m_scaledWidth = (int) (m_messageData.getWidth() * ratio);
        m_scaledHeight = (int) (m_messageData.getHeight() * ratio);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout dialogLayout = new RelativeLayout(MainApplication.getContext());

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(m_scaledWidth, m_scaledHeight);

        dialogLayout.bringToFront();
        dialogLayout.setLayoutParams(relativeParams);

        //dialog background
        String bgPath = m_messageData.getDialogProperties().getBgImg();

        if(MainApplication.isDemo()){
            Bitmap scaled = MainApplication.getBitmapFromAsset(bgPath, m_scaledWidth, m_scaledHeight);
            dialogLayout.setBackground(new BitmapDrawable(MainApplication.getContext().getResources(), scaled));
        }else {
            //If background is color, use background color
            if (Integer.parseInt(m_messageData.getDialogProperties().getBgType()) == 1) {
                dialogLayout.setBackgroundColor(m_messageData.getDialogProperties().getBgColor());
            } else {
                //Check if bitmap has been cached or not
                Bitmap bitmap = m_messageData.getBitmapFromMemCache(bgPath);

                if (bitmap == null) {
                    m_messageData.loadBitmap(bgPath, dialogLayout, m_scaledWidth, m_scaledHeight);
                } else {
                    Resources res = MainApplication.getContext().getResources();
                    BitmapDrawable bd = new BitmapDrawable(res, bitmap);
                    dialogLayout.setBackground(bd);
                }
            }
        }

        // Replaces the params set above and adds scaled margins, so x = 100 at ratio 1.5 gives
        // leftMargin 150.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(m_scaledWidth, m_scaledHeight);
        params.leftMargin = (int) (m_messageData.getX() * ratio);
        params.topMargin = (int) (m_messageData.getY() * ratio);
        dialogLayout.setLayoutParams(params);

        //add dialog border to the view
        BorderTextView dialogBorder = new BorderTextView(MainApplication.getContext());
        dialogBorder.setWidth(m_scaledWidth);
        dialogBorder.setHeight(m_scaledHeight);
        dialogLayout.addView(dialogBorder);

        for (UIObject uiObject : m_messageData.getObjectBook().getObjects()) {
            uiObject.createObject();

            // If there are several UIProgress objects, the last one's bar and duration are used.
            if(uiObject instanceof UIProgress){
                UIProgress progress = (UIProgress) uiObject;
                progressBar = progress.getProgressBar();
                // The duration is in seconds: 5 gives 5000 ms.
                timeout = progress.getProgressProperties().getProgressDuration() * 1000;
                remainingTime = progress.getProgressProperties().getProgressDuration() * 1000;
            }

            dialogLayout.addView(uiObject.getObjView());
        }

        setContentView(dialogLayout);
        setCanceledOnTouchOutside(false);   //click outside of the dialog
        setCancelable(false);   //click return key
    }

    //Scale the width and height of window
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View windowView = getWindow().getDecorView();
        //Window width < background width, height > background height
        if (windowView.getWidth() < m_scaledWidth && windowView.getHeight() > m_scaledHeight) {
            // Same adjustment as in CustomDialog: a 500x800 window with a 600x700 background
            // becomes 700x800.
            int scaledHeight = windowView.getHeight() - m_scaledHeight;
            getWindow().setLayout(m_scaledWidth + scaledHeight, windowView.getHeight());
        } else if (windowView.getWidth() > m_scaledWidth && windowView.getHeight() < m_scaledHeight) {
            //Window width > background width, height < background height
            int scaledWidth = windowView.getWidth() - m_scaledWidth;
            getWindow().setLayout(windowView.getWidth(), m_scaledHeight + scaledWidth);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.e("Timer restart", "message");
                ViewerActivity.getInstance().restartTimer();
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Requires the message to contain a UIProgress, because progressBar is used right after
     * show(); otherwise it is null.
     */
    public void start(StateMachine stateMachine){
        // The first show() runs onCreate, which assigns progressBar and timeout, so show() must
        // come before the progress bar is touched.
        show();
        final Handler handler  = new Handler(Looper.getMainLooper());
        progressBar.setProgress(0);
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                //When the progress reaches max while msg is showing, stop the timer and close the message.
                if(currentProgress >= progressBar.getMaxProgress() && msg.isShowing()){
                    //Disable timer
                    if(timer != null){
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    start = false;
                    //Close the message
                    msg.dismiss();
                    // Clears the viewer's reference before the state machine is quit.
                    ViewerActivity.getInstance().setCurrentMessage(null);
                    currentProgress = 0;

                    //Delay one second then end the current state
                    handler.postDelayed(()->{
                        // Runs on the main looper one second after the dismiss.
                        stateMachine.quit();
                    }, 1000);
                }else{
                    // The step is maxProgress / (timeout / timeEachUpdate), and the inner division
                    // is an int division. With 5000 ms and 50 ms, that is 100 ticks of 1.0 each;
                    // 3000 ms gives 60 ticks of about 1.667. A timeout under 50 ms makes the
                    // divisor 0, so the step becomes Infinity and the next tick completes.
                    currentProgress += maxProgress / (timeout / timeEachUpdate);

                    //Perform progress update in timer second thread, so must call setProgressNotInUiThread method in progressCircle.
                    progressBar.setProgressNotInUiThread(currentProgress);
                }
            }
        };
        // The first tick runs immediately, then repeats with a fixed delay of timeEachUpdate ms.
        timer.schedule(task, 0, timeEachUpdate);
        start =true;
    }

    /**
     * Overrides Dialog.cancel without calling super, so no cancel listener is notified and the
     * state machine is not quit. It uses timer, so start() must have run first.
     */
    @Override
    public void cancel(){
        progressBar.setProgress(0);
        start = false;
        dismiss();
        currentProgress = 0;
        // Stops further ticks; a tick that is already running can still finish.
        timer.cancel();
    }

    public double getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(double maxProgress) {
        // Changes the size of the steps on later ticks but not the completion check, which reads
        // the bar's own maximum.
        this.maxProgress = maxProgress;
    }

    public double getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(double currentProgress) {
        this.currentProgress = currentProgress;
    }

    public ProgressBarShape getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBarShape progressBar) {
        this.progressBar = progressBar;
    }

    public UIMessage getUiMessage() {
        return m_messageData;
    }

    public void setUiMessage(UIMessage m_messageData) {
        this.m_messageData = m_messageData;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public int getTimeEachUpdate() {
        return timeEachUpdate;
    }

    public void setTimeEachUpdate(int timeEachUpdate) {
        // Read when start() schedules the timer and in every step, so a change mid-run alters the
        // step size but not the tick period.
        this.timeEachUpdate = timeEachUpdate;
    }

    public CustomMessage getMsg() {
        return msg;
    }

    public void setMsg(CustomMessage msg) {
        // The timer task checks and dismisses whichever dialog this field holds when each tick
        // runs.
        this.msg = msg;
    }
}
