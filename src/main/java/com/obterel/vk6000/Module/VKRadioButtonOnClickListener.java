/*
 * Handles clicks on a radio button that belongs to a UIGroup. An unchecked button in an enabled
 * group becomes checked, and the group is disabled so further clicks in the group fail the guard.
 * Outside demo mode it marks the button clicked and, when run requests are backed up, shows a busy
 * spinner for about a second. It then disables the button and runs the press script over the
 * connection queue with either a TCP task or RunProgTask on the given handler. Finally it
 * refreshes the group's checked state and jumps to the press-jump page unless that id is 00000000.
 */
package com.obterel.vk6000.Module;

import android.os.Handler;
import android.view.View;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIGroup;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.RunProgTCPTask;
import com.obterel.vk6000.Task.RunProgTask;

import java.util.Queue;

public class VKRadioButtonOnClickListener implements View.OnClickListener   //RadioButton
{
    private UIButton mButton;
    /**
     * Passed unchanged to the run task, and its size at click time becomes the button's enable
     * count.
     */
    private Queue<String> mConnectQ;
    private UIGroup mGroup;
    private Handler mHandler;
    private String mPressJumpId;
    private String pressScriptPath = "";

    public VKRadioButtonOnClickListener(UIButton button, Queue<String> connectQ,
                                        UIGroup group, Handler handler, String pressjumpId, String scripPath)
    {
        mButton = button;
        mConnectQ = connectQ;
        mGroup = group;
        mHandler = handler;
        mPressJumpId = pressjumpId;
        pressScriptPath = scripPath;
    }

    @Override
    public void onClick(View v)
    {
        ViewerActivity viewerActivity =ViewerActivity.getInstance();
        if(viewerActivity!=null)
        {
            // Clicking a button that is already checked, or any button while the group is
            // disabled, does nothing.
            if(!mButton.isChecked() && mGroup.isGroupEnable())
            {
                mButton.setChecked(true);

                // Later clicks in this group fail the guard above until setGroupEnable(true) is
                // called.
                mGroup.setGroupEnable(false);

                if(!MainApplication.isDemo())
                {
                    mButton.setClicked(true);
                    // At 4 or more pending run requests the spinner is shown and a background
                    // thread dismisses it after about 1000 ms, but the command is still sent
                    // below.
                    if(MainApplication.getRunProgRequestCount() >= 4)
                    {
                        String msg = MainApplication.getContext().getResources().getString(R.string.IDALERT_SYSTEM_BUSY);

                        ViewerActivity.getInstance().mSpinner.setMessage(msg);
                        ViewerActivity.getInstance().mSpinner.setCanceledOnTouchOutside(false);
                        ViewerActivity.getInstance().mSpinner.setCancelable(false);
                        ViewerActivity.getInstance().mSpinner.show();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }finally {
                                    ViewerActivity.getInstance().mSpinner.dismiss();
                                }
                            }
                        }).start();
                    }
                }

                if(!MainApplication.isDemo())
                {
                    mButton.setEnable(false);
                    // The enable count equals the number of queued entries at this moment, so a
                    // queue of 3 gives a count of 3.
                    mButton.setEnableCount(mConnectQ.size());

                    // Quick-command mode sends the script through the activity's TCP client with
                    // "1" and the button, and otherwise RunProgTask runs it with the object book.
                    if(MainApplication.isQuickCmd())
                    {
                        RunProgTCPTask task = new RunProgTCPTask(
                                viewerActivity.tcpClient,
                                mConnectQ,
                                pressScriptPath,
                                "1",
                                mButton,
                                ""
                        );
                        task.execute(mHandler, null, null);
                    }
                    else
                    {
                        RunProgTask task = new RunProgTask(mConnectQ,pressScriptPath, viewerActivity.objectBook);
                        task.execute(mHandler, null, null);
                    }
                }

                String pressJumpId;

                pressJumpId = mPressJumpId;

                if(null != viewerActivity)
                {
                    // Runs in demo mode too, so the group's checked state follows this button even
                    // when no command is sent.
                    mGroup.refreshCheckedState(mButton.getObjId());
                }


                // A null id is passed on to jumpPage, because equals on the literal returns false
                // for null.
                if(!"00000000".equals(pressJumpId))
                    viewerActivity.jumpPage(pressJumpId);
            }
        }
    }
}
