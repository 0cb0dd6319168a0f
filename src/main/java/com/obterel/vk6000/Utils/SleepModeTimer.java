/*
 * Dims the screen in two steps after an idle delay. The constructor turns the sleep-mode
 * preference, in minutes, into a millisecond delay, or 0 when screen-saver mode is off. startTimer
 * schedules a half-brightness step 30 seconds before that delay ends and a near-minimum step when
 * it ends. cancel stops the timer and both tasks.
 */
package com.obterel.vk6000.Utils;

import android.util.Log;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;

import java.util.Timer;
import java.util.TimerTask;

public class SleepModeTimer extends Timer
{
    /**
     * Lead time in milliseconds (30 s) between the half-brightness step and the final dimming
     * step.
     */
    public static final int LAST_SECONDS = 30000 ;

    /**
     * Milliseconds until the final dimming step; 0 makes startTimer schedule nothing.
     */
    public long m_delayTime = 0 ;
    SleepModeTimerFTask m_firstTimerTask = new SleepModeTimerFTask() ;
    SleepModeTimerSTask m_secondTimerTask = new SleepModeTimerSTask() ;

    public SleepModeTimer()
    {
        super() ;

        // Default of 1000, multiplied by 60 below, gives 60000 ms (one minute). It is kept when
        // the preference is empty, unreadable or "Auto Lock".
        int nSleepModeTime = 1000 ; // default auto lock

        String strSleepModeTime = "" ;
        try
        {
            VKPreferenceManager  vk = VKPreferenceManager.getInstance() ;

            strSleepModeTime = vk.getPreference(VKPreferenceManager.SLEEP_MODE_TIME_IDX) ;
        }
        catch (FileIntegrityException e)
        {

        }

        if ( !strSleepModeTime.isEmpty() )
        {
            // Any other value is read as whole minutes: "5" gives 5000 here and 300000 ms after
            // the multiply by 60. A non-numeric value makes parseInt throw out of the constructor.
            if ( strSleepModeTime.compareTo("Auto Lock")!=0 )
                nSleepModeTime = 1000 * Integer.parseInt(strSleepModeTime) ;
        }

        // preference value is in minutes
        if ( VKPreferenceManager.IsScreenSaverMode() )
            m_delayTime = nSleepModeTime*60 ;
        else
            m_delayTime = 0 ;
    }

    public void startTimer()
    {
        Log.e("VK Timer", "schedule:" + m_delayTime) ;

        // The smallest non-zero delay, 60000 ms, puts the first step at 30000 ms. A preference of
        // "0" gives 0, so nothing is scheduled. Each TimerTask can be scheduled only once, so call
        // this at most once per instance.
        if ( m_delayTime>0 )
        {
            super.schedule( m_firstTimerTask, (m_delayTime-LAST_SECONDS) ) ;
            super.schedule( m_secondTimerTask, m_delayTime ) ;
        }
    }

    public void cancelAllTask()
    {
    }

    @Override
    public void cancel()
    {
        // Timer.cancel drops queued tasks but lets a running one finish; cancelling each task as
        // well marks it so it is not run again.
        super.cancel() ;

        if ( m_firstTimerTask != null )
            m_firstTimerTask.cancel() ;

        if ( m_secondTimerTask != null )
            m_secondTimerTask.cancel() ;
    }

    public class SleepModeTimerFTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.e( "VK Timer", "sleep1" ) ;
            // Runs on the Timer thread and halves the brightness the activity reports at that
            // moment.
            ViewerActivity.getInstance().setBrightness(ViewerActivity.getInstance().getScreenBrightness(ViewerActivity.getInstance())/2);
        }
    }

    public class SleepModeTimerSTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.e( "VK Timer", "sleep2" ) ;

            int brightness = 1 ;

            // One device gets a floor of 10 instead of 1.
            if ( DeviceInfo.getDeviceIdentify().compareTo("ATEN VK320") == 0)
                brightness = 10 ;
            else
                brightness = 1 ;

            ViewerActivity.getInstance().setBrightness(brightness);
        }
    }



}
