/*
 * Shows one room booking entry at a time, walking an ordered list of room ids
 * (MainApplication.m_meetingIndexData) and resolving each through the MeetingContent map
 * m_currentMeetingData. The back and next buttons move m_currentIndex. refreshDialogContent
 * records the entry's cms index, room id and meeting id, inflates a layout chosen by the room
 * status, lets RBSDialogHandler fill it, then wires that layout's buttons. Upcoming and reserve
 * actions go to RBSDialogHandler.CheckRBSIdentification, while ongoing actions run an
 * UpdateRBSStatusTask over ViewerActivity's connection. Each action dismisses the dialog. Because
 * the listeners read the shared m_cmsIndex, m_roomId and m_meetingId fields, they always act on
 * the entry shown last.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.UpdateRBSStatusTask;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingContent;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSActionData;

public class RBSInfoDialog extends Dialog implements android.view.View.OnClickListener
{
    /**
     * Used only to hide the red dot, and only while FloatingService is reported running.
     */
    public FloatingService service;
    public Context mContext;
    /**
     * Position in m_meetingIndexData. It is not reset on dismiss, so the next showing reopens at
     * the same entry.
     */
    public int m_currentIndex = 0;
    /**
     * These three are set by refreshDialogContent. They stay 0 or null until non-null content has
     * been shown.
     */
    public int m_cmsIndex = 0;
    public String m_meetingId;
    public String m_roomId;
    public int m_orientation;

    public RBSInfoDialog(Context context, FloatingService service, int orientation)
    {
        super(context);
        mContext = context;
        this.service = service;
        m_orientation = orientation;
    }

    public int getOrientation() {
        return m_orientation;
    }

    public void setOrientation(int orientation) {
        m_orientation = orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 11 selects the landscape layout
        if (m_orientation == 11)
            setContentView(R.layout.dialog_rbs_shell);
        else
            setContentView(R.layout.dialog_rbs_shell_portrait);

        setCanceledOnTouchOutside(false);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Clears the container's background and centres its children over the transparent window.
        LinearLayout subContent = (LinearLayout) findViewById(R.id.switchAppLayout);
        subContent.setBackgroundColor(Color.TRANSPARENT);
        subContent.setGravity(Gravity.CENTER);

        Button closeBtn = (Button) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final Button backBtn = (Button) findViewById(R.id.backBtn);
        final Button nextBtn = (Button) findViewById(R.id.nextBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first entry: at index 0 the press does nothing.
                if (m_currentIndex - 1 >= 0) {
                    m_currentIndex -= 1;
                    // The index gives a room id, and the room id gives the content. If the map has
                    // no entry, content is null and refreshDialogContent ignores it.
                    MeetingContent content = MainApplication.m_currentMeetingData.get(MainApplication.m_meetingIndexData.get(m_currentIndex).getRoomId());
                    refreshDialogContent(content);
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound comes from the size of m_currentMeetingData, but the index is then
                // used in m_meetingIndexData, so both collections must hold the same number of
                // entries. With 3 entries at index 1, one press moves to index 2 and the next
                // press does nothing.
                if (MainApplication.m_currentMeetingData.size() > m_currentIndex + 1) {
                    m_currentIndex += 1;
                    MeetingContent content = MainApplication.m_currentMeetingData.get(MainApplication.m_meetingIndexData.get(m_currentIndex).getRoomId());
                    refreshDialogContent(content);
                }
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs on every showing, so the current entry is redrawn with fresh data. If the
        // list has shrunk below m_currentIndex, nothing is refreshed and the previous view stays.
        if (MainApplication.m_meetingIndexData.size() > m_currentIndex)
        {
            MeetingContent content = MainApplication.m_currentMeetingData.get(MainApplication.m_meetingIndexData.get(m_currentIndex).getRoomId());
            refreshDialogContent(content);
        }
    }

    /**
     * Any view that is given this dialog as its click listener simply dismisses it.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Wires the buttons of a freshly inflated status layout; a layout id not listed here gets no
     * listeners.
     */
    public void setViewClickListener(final View view, int LayoutId)
    {
        switch (LayoutId)
        {
            case R.layout.dialog_rbs_upcoming:
            {
                // Both upcoming-layout buttons build an RBSActionData from an action code, 0, and
                // the current entry's cms index, room id and meeting id. CheckRBSIdentification
                // decides what happens next.
                final Button btnRelease = (Button) view.findViewById(R.id.btnRelease);
                Button btnCheckIn = (Button) view.findViewById(R.id.btnCheckIn);
                btnRelease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards the service call so the red dot is touched only while
                        // FloatingService runs.
                        if (MainApplication.isMyServiceRunning(FloatingService.class))
                            service.showRedDot(false);
                        RBSDialogHandler.CheckRBSIdentification(new RBSActionData(771, 0, m_cmsIndex, m_roomId, m_meetingId));
                        dismiss();
                    }
                });
                btnCheckIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.isMyServiceRunning(FloatingService.class))
                            service.showRedDot(false);
                        RBSDialogHandler.CheckRBSIdentification(new RBSActionData(769, 0, m_cmsIndex, m_roomId, m_meetingId));
                        dismiss();
                    }
                });
            }
            break;
            case R.layout.dialog_rbs_ongoing:
            {
                Button btnExtend = (Button) view.findViewById(R.id.btnExtend);
                Button btnCheckOut = (Button) view.findViewById(R.id.btnCheckOut);
                btnExtend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs the status update directly with ViewerActivity's TCP client,
                        // connect queue and viewer id. The result handler is ViewerActivity's
                        // message handler, placed first in the array, and the other two slots are
                        // null. The extend action passes 30 and check-out passes 0.
                        UpdateRBSStatusTask task = new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient,
                                                                           ViewerActivity.getInstance().getConnectQ(),
                                                                           ViewerActivity.getInstance().objectBook.getViewerId(),
                                                                           772,
                                                                           30,
                                                                           m_cmsIndex, m_roomId, m_meetingId, 0, "");
                        task.execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});
                        dismiss();
                    }
                });
                btnCheckOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateRBSStatusTask task = new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient,
                                ViewerActivity.getInstance().getConnectQ(),
                                ViewerActivity.getInstance().objectBook.getViewerId(),
                                770,
                                0,
                                m_cmsIndex, m_roomId, m_meetingId, 0, "");
                        task.execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});
                        dismiss();
                    }
                });
            }
            break;
            case R.layout.dialog_rbs_reserve:
            {
                Button addTime = (Button) view.findViewById(R.id.addTime);
                Button minusTime = (Button) view.findViewById(R.id.minusTime);
                Button btnBooking = (Button) view.findViewById(R.id.btnBooking);
                addTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Takes the number before the first space in content3, so that text must
                        // start with an integer or Integer.valueOf throws. Example: starting at 60
                        // with an interval of 15 gives 75, and the text keeps 60 if 75 is over the
                        // maximum duration.
                        TextView time = ((TextView) view.findViewById(R.id.content3));
                        int currentTime = Integer.valueOf(time.getText().toString().split(" ")[0]);
                        currentTime += RBSValueDefine.RESERVE_TIME_INTERVAL;
                        if (currentTime > RBSValueDefine.RBS_QUICK_BOOKING_MAX_DURATION)
                            return;
                        time.setText(currentTime + " " + MainApplication.getContext().getString(R.string.IDS_RBS_MINS));
                    }
                });
                minusTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView time = ((TextView) view.findViewById(R.id.content3));
                        // Mirrors the add button, but the lower limit is DEFAULT_RESERVE_TIME, so
                        // the count never drops below it.
                        int currentTime = Integer.valueOf(time.getText().toString().split(" ")[0]);
                        currentTime -= RBSValueDefine.RESERVE_TIME_INTERVAL;
                        if (currentTime < RBSValueDefine.DEFAULT_RESERVE_TIME)
                            return;
                        time.setText(currentTime + " " + MainApplication.getContext().getString(R.string.IDS_RBS_MINS));
                    }
                });

                btnBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView time = ((TextView) view.findViewById(R.id.content3));
                        // The booked duration is whatever number content3 shows when the button is
                        // pressed, after any add or minus presses.
                        String currentTime = time.getText().toString().split(" ")[0];
                        RBSDialogHandler.CheckRBSIdentification(new RBSActionData(774,
                                                                                 Integer.parseInt(currentTime),
                                                                                 m_cmsIndex,
                                                                                 m_roomId,
                                                                                 m_meetingId));
                        dismiss();
                    }
                });
            }
            break;
        }
    }

    public void refreshDialogContent(MeetingContent content)
    {
        // Null content changes nothing: the fields, the shown view and the arrows all stay as they
        // were.
        if (content == null)
            return;

        // Stored before the layout is inflated so the listeners wired below act on this entry.
        m_cmsIndex = content.getCmsIndex();
        m_roomId = content.getRoomInfo().getRoomId();
        m_meetingId = content.getMeetingInfo().getId();

        RelativeLayout dialogContent = (RelativeLayout) findViewById(R.id.dlgContent);
        TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
        // If the content container is missing, the fields are still updated and arrowShow still
        // runs, but no view is shown.
        if (dialogContent != null)
        {
            dialogContent.removeAllViews();
            int LayoutId = MainApplication.m_handler.m_statusLayoutMappingTable.get(content.getRoomStatus());
            // Inflating without a parent means the layout's root layout parameters are ignored
            // when the view is added.
            View view = getLayoutInflater().inflate(LayoutId, null);
            // Fill the view first, then attach listeners, then add it; the reserve listeners look
            // up content3 only when clicked, so they see the text filled in here.
            RBSDialogHandler.refreshUIByStatus(alertTitle, view, content, LayoutId);
            setViewClickListener(view, LayoutId);
            dialogContent.addView(view);
        }
        arrowShow();
    }

    /**
     * Hides the arrows that cannot move. With 1 entry, both are hidden. With 3 entries, index 0
     * shows only next, index 1 shows both and index 2 shows only back. With an empty map at index
     * 0, next is shown. INVISIBLE keeps the buttons' space in the layout.
     */
    public void arrowShow() {
        final Button backBtn = (Button) findViewById(R.id.backBtn);
        final Button nextBtn = (Button) findViewById(R.id.nextBtn);
        if (backBtn == null || nextBtn == null)
            return;
        if (MainApplication.m_currentMeetingData.size() == 1) {
            backBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            if (m_currentIndex == 0) {
                backBtn.setVisibility(View.INVISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
            } else if (m_currentIndex == MainApplication.m_currentMeetingData.size() - 1) {
                backBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.INVISIBLE);
            } else {
                backBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
