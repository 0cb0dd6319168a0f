/*
 * Shows a full-screen overlay reminder for one booked meeting and turns the user's button taps
 * into meeting status commands. The constructor reads the meeting id, room id and CMS index from a
 * TriggerMeetingInfoRes. onCreate picks the layout for the remind type from MainApplication's
 * mapping table, fills the text views from the same response, and wires the buttons for that
 * layout. Each action button builds an UpdateRBSStatusTask, runs it with the viewer's message
 * handler, and closes the dialog at once. showWithSound can play the reminder sound before
 * showing, and findContentAndRefreshFromQueue can later repaint the views from the shared meeting
 * map.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.UpdateRBSStatusTask;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingContent;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.TriggerMeetingInfoRes;
import com.obterel.vk6000.Utils.SoundManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The views exist only after onCreate has called setContentView, so refreshUIFromRes and
 * findContentAndRefreshFromQueue must not run before the dialog has been created.
 */
public class RBSRemindDialog extends Dialog {
    Context m_context;

    /**
     * The key into the remind layout mapping tables; it decides which layout is shown and so which
     * buttons setViewClickListener wires.
     */
    int m_type;

    String m_meetingId;
    String m_roomId;
    /**
     * Taken from the response by RBSDialogHandler.getCMSIndex and sent unchanged with every status
     * command this dialog issues.
     */
    int m_cmsIndex;

    /**
     * Kept so that onCreate can fill the views once the content exists, since the constructor runs
     * before any view is created.
     */
    TriggerMeetingInfoRes m_res;

    int m_orientation;

    /**
     * The ids are read here, before the dialog is shown, so res and its meeting, meeting info and
     * room info must all be non-null, or construction throws a NullPointerException.
     */
    public RBSRemindDialog(Context context, int type, TriggerMeetingInfoRes res, int orientation) {
        super(context);
        m_context = context;
        m_type = type;
        m_meetingId = res.getMeeting().getMeetingInfo().getId();
        m_cmsIndex = RBSDialogHandler.getCMSIndex(res);
        m_roomId = res.getRoomInfo().getRoomId();
        m_res = res;
        m_orientation = orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this call
        // has to stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The landscape layout is always used; the orientation lookups below have no effect
        int layout_id = MainApplication.m_handler.m_remindLayoutMappingTable.get(m_type);
        if(m_orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            MainApplication.m_handler.m_remindLayoutMappingTable.get(m_type);
        } else {
            MainApplication.m_handler.m_remindPortraitLayoutMappingTable.get(m_type);
        }
        setContentView(layout_id);
        // Touching outside does not close the dialog; only the close button or one of the action
        // buttons dismisses it.
        setCanceledOnTouchOutside(false);
        // An application overlay window can draw above other apps, which needs the overlay
        // permission on Android versions that support this type.
        this.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = this.getWindow();
        // Copying the current attributes first means that only the width and height below change,
        // while the window type and background already set are kept.
        layoutParams.copyFrom(window.getAttributes());
        //Make the dialog full-screen
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup container = null;
        View layout = inflater.inflate(layout_id, container);

        // Every layout in the mapping table must contain a closeBtn, or this lookup returns null
        // and the next line throws.
        Button closeBtn = (Button) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RBSRemindDialog.this.dismiss();
            }
        });


        // This must come after setContentView, because findViewById searches only the dialog's
        // current content.
        refreshUIFromRes(m_res);
        // This passes the same landscape-table id that was used as layout_id above, so the switch
        // matches the layout actually on screen.
        setViewClickListener(MainApplication.m_handler.m_remindLayoutMappingTable.get(m_type));
    }

    /**
     * A start-remind layout gets Release and Check-in, an end-remind layout gets Extend and
     * Check-out, and any other id wires nothing. Every handler sends its command and dismisses at
     * once, without waiting for the task's reply.
     */
    public void setViewClickListener(int layoutId) {
        switch(layoutId) {
            case R.layout.dialog_rbs_start_remind:
                Button btnRelease = (Button) findViewById(R.id.btnRelease);
                btnRelease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The floating service is touched only while it is running, so the red dot
                        // is cleared only when that service is present.
                        if (MainApplication.isMyServiceRunning(FloatingService.class)) {
                            FloatingService.getInstance().showRedDot(false);
                        }
                        // ViewerActivity.getInstance() must be non-null when the button is
                        // clicked; the task is given the viewer's connection, connect queue and
                        // viewer id, then this meeting's CMS index, room id and meeting id.
                        UpdateRBSStatusTask task = new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(),
                                ViewerActivity.getInstance().objectBook.getViewerId(),
                                RBSValueDefine.CMD_RELEASE_MEETING,
                                0,
                                m_cmsIndex,
                                m_roomId,
                                m_meetingId,
                                0,
                                "");
                        @SuppressWarnings("unchecked")
                        Handler[] handlerSet = {ViewerActivity.getInstance().getMyMessageHandler(), null, null};
                        // The first slot of the array carries the viewer's message handler; the
                        // other two slots are left null.
                        task.execute(handlerSet);
                        RBSRemindDialog.this.dismiss();
                    }
                });
                Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
                btnCheckIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.isMyServiceRunning(FloatingService.class)) {
                            FloatingService.getInstance().showRedDot(false);
                        }
                        UpdateRBSStatusTask task = new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(),
                                ViewerActivity.getInstance().objectBook.getViewerId(),
                                RBSValueDefine.CMD_CHECK_IN_MEETING,
                                0,
                                m_cmsIndex,
                                m_roomId,
                                m_meetingId,
                                0,
                                "");
                        @SuppressWarnings("unchecked")
                        Handler[] handlerSet = {ViewerActivity.getInstance().getMyMessageHandler(), null, null};
                        task.execute(handlerSet);
                        RBSRemindDialog.this.dismiss();
                    }
                });

                break;
            case R.layout.dialog_rbs_end_remind:
                Button btnExtend = (Button) findViewById(R.id.btnExtend);
                btnExtend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Extend is the only command here that passes 30 as the fifth argument;
                        // every other button passes 0. Unlike the start-remind buttons, these two
                        // leave the floating red dot as it is.
                        UpdateRBSStatusTask task = new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(),
                                ViewerActivity.getInstance().objectBook.getViewerId(),
                                RBSValueDefine.CMD_EXTEND_MEETING,
                                30,
                                m_cmsIndex,
                                m_roomId,
                                m_meetingId,
                                0,
                                "");
                        @SuppressWarnings("unchecked")
                        Handler[] handlerSet = {ViewerActivity.getInstance().getMyMessageHandler(), null, null};
                        task.execute(handlerSet);
                        RBSRemindDialog.this.dismiss();
                    }
                });
                Button btnCheckout = (Button) findViewById(R.id.btnCheckOut);
                btnCheckout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateRBSStatusTask task = new UpdateRBSStatusTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(),
                                ViewerActivity.getInstance().objectBook.getViewerId(),
                                RBSValueDefine.CMD_CHECK_OUT_MEETING,
                                0,
                                m_cmsIndex,
                                m_roomId,
                                m_meetingId,
                                0,
                                "");
                        @SuppressWarnings("unchecked")
                        Handler[] handlerSet = {ViewerActivity.getInstance().getMyMessageHandler(), null, null};
                        task.execute(handlerSet);
                        RBSRemindDialog.this.dismiss();
                    }
                });
        }
    }

    /**
     * Start and end are shown as HH:mm, so a value whose time part is 09:30 becomes "09:30". If
     * the end value fails to parse, start has already been converted while end stays raw; the
     * toast shows both, and the raw text is still displayed.
     */
    public void refreshUIFromRes(TriggerMeetingInfoRes res) {
        TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
        TextView content3 = (TextView) findViewById(R.id.content3);
        TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
        TextView accountTxt = (TextView) findViewById(R.id.accountTxt);
        TextView content2 = (TextView) findViewById(R.id.content2);

        alertTitle.setText(res.getRoomInfo().getRoomName());
        String start = res.getMeeting().getMeetingInfo().getStart();
        String end = res.getMeeting().getMeetingInfo().getEnd();
        try {
            start = getTransTime(res.getMeeting().getMeetingInfo().getStart());
            end = getTransTime(res.getMeeting().getMeetingInfo().getEnd());
        } catch(Exception e) {
            Toast.makeText(getContext(), "start:"+start+"\nend:"+end, Toast.LENGTH_LONG).show();
        }
        content3.setText(start+" - "+end);
        titleTxt.setText(res.getMeeting().getMeetingInfo().getTitle());
        accountTxt.setText(res.getMeeting().getMeetingInfo().getHost().getDisplayName());
        // content2 is filled only here, through the IDS_RBS_OCCUPIED_DESC format string with the
        // meeting's beforeTime value. The queue refresh below leaves it unchanged.
        content2.setText(String.format(m_context.getResources().getString(R.string.IDS_RBS_OCCUPIED_DESC), res.getMeeting().getMeetingInfo().getBeforeTime()));
    }


    /**
     * Scans the shared meeting map while holding its lock, so any code that changes the map must
     * lock the same object. It repaints four views from the first entry whose meeting id matches
     * and returns true; it returns false for an empty map or when no entry matches.
     */
    public boolean findContentAndRefreshFromQueue(String meetid) {
        synchronized(MainApplication.m_currentMeetingData) {
            for(Map.Entry<String, MeetingContent> entry : MainApplication.m_currentMeetingData.entrySet()) {
                Log.e("findContent", entry.getValue().toString());
                Log.e("findContent", entry.getValue().getMeetingInfo().getId()+":"+meetid);
                // A null meetid never matches here, but an entry with a null meeting id throws a
                // NullPointerException.
                if(entry.getValue().getMeetingInfo().getId().equals(meetid)) {
                    TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
                    TextView content3 = (TextView) findViewById(R.id.content3);
                    TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
                    TextView accountTxt = (TextView) findViewById(R.id.accountTxt);

                    alertTitle.setText(entry.getValue().getRoomInfo().getRoomName());
                    String start = entry.getValue().getMeetingInfo().getStart();
                    String end = entry.getValue().getMeetingInfo().getEnd();
                    try {
                        start = getTransTime(entry.getValue().getMeetingInfo().getStart());
                        end = getTransTime(entry.getValue().getMeetingInfo().getEnd());
                    } catch(Exception e) {
                        Toast.makeText(getContext(), "start:"+start+"\nend:"+end, Toast.LENGTH_LONG).show();
                    }
                    content3.setText(start+" - "+end);
                    titleTxt.setText(entry.getValue().getMeetingInfo().getTitle());
                    accountTxt.setText(entry.getValue().getMeetingInfo().getHost().getDisplayName());

                    Log.e("RBS", alertTitle.getText()+"\n"+content3.getText()+"\n"+titleTxt.getText()+"\n"+accountTxt.getText());
                    Toast.makeText(MainApplication.getContext(), "remind queue found "+alertTitle.getText(), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The input must match yyyy-MM-dd HH:mm exactly; extra seconds or any other layout throw a
     * DateTimeParseException, and a null input throws a NullPointerException, so callers catch
     * Exception.
     */
    public static String getTransTime(String time) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        LocalDateTime dateTime = LocalDateTime.parse(time, formatter);

        DateTimeFormatter outFormatter = DateTimeFormatter.ofPattern("HH:mm");
        String retStr = outFormatter.format(dateTime);
        return retStr;
    }

    /**
     * The sound plays only when the stored preference string equals NormalDefine.STRING_TRUE_DEF.
     * If a FileIntegrityException is thrown, a back-to-start alert is shown, but the dialog itself
     * is still shown afterwards.
     */
    public void showWithSound() {
        try {
            if(VKPreferenceManager.getInstance().getPreference(VKPreferenceManager.MSG_SOUND_IDX).compareTo(NormalDefine.STRING_TRUE_DEF) == 0) {
                SoundManager.playAudio(RBSValueDefine.SOUND_RBS_IDX);
            }

        } catch (FileIntegrityException e) {
            e.createBackToStartPageAlert(MainApplication.getContext()).show();
        }
        show();
    }
}
