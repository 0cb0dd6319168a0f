/*
 * Keeps the viewer's in-memory list of booked rooms in step with messages from one or more CMS
 * servers, and drives the dialogs that show it. rbsMessageBehavior and rbsNotifyBehavior are the
 * entry points. They parse JSON through RBSJsonParser, drop packets not meant for this client, and
 * hand off to the UpdateQueue overloads, RemoveFromQueue, UpdateQueueFromStatus,
 * ReplaceOfflineDataInQueue or UpdateConnectStatus. Those methods change the shared map
 * MainApplication.m_currentMeetingData, keyed by room id, and most rebuild
 * MainApplication.m_meetingIndexData from its values. The open info dialog is then refreshed on
 * the UI thread, and alerts or reminders are posted for the action that happened. The instance
 * held in MainApplication.m_handler supplies the lookup tables, including the allowed status
 * transitions.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.GetRBSInfoTask;
import com.obterel.vk6000.Utils.FloatingService;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.CMSStatusRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.GetMeetingInfoRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.GetRoomStatusRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingContent;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingInfo;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.NotifyConnectionStatusRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSActionData;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomInfo;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomResult;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomStatus;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.TriggerMeetingInfoRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.UpdateMeetingStatusRes;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Instances only hold lookup tables from status, alert, reminder and action codes to layouts,
 * texts, names and allowed next states; the static methods read m_meetingStateMap and m_roomStatus
 * through MainApplication.m_handler, so that instance must exist before any queue update runs.
 */
public class RBSDialogHandler {
    /**
     * Fills every table once. A status code missing from m_meetingStateMap would make the
     * transition checks in UpdateQueue call contains on null, so each of the four room states is
     * given an entry below.
     */
    public RBSDialogHandler(){
        // Each room status selects its dialog layout; refreshUIByStatus switches on these same
        // layout ids to decide which fields to fill.
        m_statusLayoutMappingTable.put(RBSValueDefine.ROOM_STATUS_AVAILABLE, R.layout.dialog_rbs_reserve);
        m_statusLayoutMappingTable.put(RBSValueDefine.ROOM_STATUS_RESERVED, R.layout.dialog_rbs_upcoming);
        m_statusLayoutMappingTable.put(RBSValueDefine.ROOM_STATUS_OCCUPIED, R.layout.dialog_rbs_ongoing);
        m_statusLayoutMappingTable.put(RBSValueDefine.ROOM_STATUS_DISCONNECTED, R.layout.dialog_rbs_disconnect);

        // Check-in and extend share one alert layout, and release and checkout share another, so
        // m_alertContentMappingTable supplies the text that tells them apart.
        m_alertLayoutMappingTable.put(RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, R.layout.alert_rbs_success2);
        m_alertLayoutMappingTable.put(RBSValueDefine.RBS_ALERT_SUCCESS_RELEASE, R.layout.alert_rbs_success1);
        m_alertLayoutMappingTable.put(RBSValueDefine.RBS_ALERT_ERROR, R.layout.alert_rbs_auto_release);

        m_alertLayoutMappingTable.put(RBSValueDefine.RBS_ALERT_EXTEND, R.layout.alert_rbs_success2);
        m_alertLayoutMappingTable.put(RBSValueDefine.RBS_ALERT_CHECKOUT, R.layout.alert_rbs_success1);
        m_alertLayoutMappingTable.put(RBSValueDefine.RBS_ALERT_AUTO_CHECKOUT, R.layout.alert_rbs_checked_out);

        // Texts are resolved from the application context at construction time, so they stay in
        // the language that was active when the handler was built.
        m_alertContentMappingTable.put(RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, MainApplication.getContext().getString(R.string.IDS_RBS_MEETING_END_TIME));
        m_alertContentMappingTable.put(RBSValueDefine.RBS_ALERT_EXTEND, MainApplication.getContext().getString(R.string.IDS_RBS_MEETING_EXTEND_TIME));
        m_alertContentMappingTable.put(RBSValueDefine.RBS_ALERT_CHECKOUT, MainApplication.getContext().getString(R.string.IDS_RBS_ROOM_RELEASE));
        m_alertContentMappingTable.put(RBSValueDefine.RBS_ALERT_SUCCESS_RELEASE, MainApplication.getContext().getString(R.string.IDS_RBS_ROOM_RELEASE));
        m_alertContentMappingTable.put(RBSValueDefine.RBS_ALERT_AUTO_CHECKOUT, MainApplication.getContext().getString(R.string.IDS_RBS_ROOM_CHECKOUT));

        // Short suffixes keyed by the error codes an update result can carry.
        m_alertErrorContentMappingTable.put(RBSValueDefine.RBS_ALERT_ERROR_CODE_OFFLINE, "offline.");
        m_alertErrorContentMappingTable.put(RBSValueDefine.RBS_ALERT_ERROR_CODE_FAILED, "failed.");
        m_alertErrorContentMappingTable.put(RBSValueDefine.RBS_ALERT_ERROR_CODE_DUPLICATE, "duplicate.");

        // Display names for the action-type codes that UpdateMeetingStatusRes reports;
        // DoUpdateBehavior and UpdateQueue compare against the same literal numbers, and 773 has
        // no entry, so a lookup for it returns null.
        m_actionTypeMappingTable.put(769, "CheckIn");
        m_actionTypeMappingTable.put(770, "Checkout");
        m_actionTypeMappingTable.put(771, "Release");
        m_actionTypeMappingTable.put(772, "Extend");
        m_actionTypeMappingTable.put(774, "Quick booking");

        // Reminder layouts for landscape; only the end reminder has a different portrait layout in
        // the next table.
        m_remindLayoutMappingTable.put(RBSValueDefine.RBS_MONITOR_BEFORE_START, R.layout.dialog_rbs_start_remind);
        m_remindLayoutMappingTable.put(RBSValueDefine.RBS_MONITOR_BEFORE_CLOSE, R.layout.dialog_rbs_end_remind);

        m_remindPortraitLayoutMappingTable.put(RBSValueDefine.RBS_MONITOR_BEFORE_START, R.layout.dialog_rbs_start_remind);
        m_remindPortraitLayoutMappingTable.put(RBSValueDefine.RBS_MONITOR_BEFORE_CLOSE, R.layout.dialog_rbs_end_remind_portrait);

        // Transition table keyed by the stored status, listing the statuses a new report may move
        // it to. For example, a stored Occupied room accepts only Available, so a report of
        // Reserved is refused. Occupied to Occupied is not listed and is handled separately in
        // UpdateQueue. Disconnected accepts the other three states but not itself.
        ArrayList<Integer> states = new ArrayList<Integer>();
        states.add(RBSValueDefine.ROOM_STATUS_RESERVED);
        states.add(RBSValueDefine.ROOM_STATUS_OCCUPIED);
        m_meetingStateMap.put(RBSValueDefine.ROOM_STATUS_AVAILABLE, states);

        states = new ArrayList<Integer>();
        states.add(RBSValueDefine.ROOM_STATUS_AVAILABLE);
        m_meetingStateMap.put(RBSValueDefine.ROOM_STATUS_OCCUPIED, states);

        states = new ArrayList<Integer>();
        states.add(RBSValueDefine.ROOM_STATUS_OCCUPIED);
        states.add(RBSValueDefine.ROOM_STATUS_AVAILABLE);
        m_meetingStateMap.put(RBSValueDefine.ROOM_STATUS_RESERVED, states);

        states = new ArrayList<Integer>();
        states.add(RBSValueDefine.ROOM_STATUS_RESERVED);
        states.add(RBSValueDefine.ROOM_STATUS_OCCUPIED);
        states.add(RBSValueDefine.ROOM_STATUS_AVAILABLE);
        m_meetingStateMap.put(RBSValueDefine.ROOM_STATUS_DISCONNECTED, states);

        // Readable status names used only to build log lines.
        m_roomStatus.put(RBSValueDefine.ROOM_STATUS_AVAILABLE, "Available");
        m_roomStatus.put(RBSValueDefine.ROOM_STATUS_RESERVED, "Reserved");
        m_roomStatus.put(RBSValueDefine.ROOM_STATUS_OCCUPIED, "Occupied");
        m_roomStatus.put(RBSValueDefine.ROOM_STATUS_DISCONNECTED, "Disconnected");
    }

    /**
     * Package-private tables. The public ones below are read from other classes through
     * MainApplication.m_handler.
     */
    HashMap<Integer, Integer> m_statusLayoutMappingTable = new HashMap<>();
    HashMap<Integer, Integer> m_alertLayoutMappingTable = new HashMap<>();
    public HashMap<Integer, String> m_alertContentMappingTable = new HashMap<>();
    public HashMap<Integer, String> m_alertErrorContentMappingTable = new HashMap<>();
    public HashMap<Integer, Integer> m_remindLayoutMappingTable = new HashMap<>();
    public HashMap<Integer, Integer> m_remindPortraitLayoutMappingTable = new HashMap<>();
    public HashMap<Integer, String> m_actionTypeMappingTable = new HashMap<>();
    public HashMap<Integer, ArrayList<Integer>> m_meetingStateMap = new HashMap<>();
    public HashMap<Integer, String> m_roomStatus = new HashMap<>();

    /**
     * Merges a full meeting-info reply. Each reported room overwrites its stored entry with no
     * transition check, and unknown rooms are added. Rooms missing from the reply are kept. The
     * red dot is only ever switched on here, never cleared.
     */
    static public void UpdateQueue(GetMeetingInfoRes resData){
        boolean hasReservedRoom = false;
        // Both shared structures are locked, index list first and then map; every method here that
        // takes both uses this order, which keeps two threads from holding them crosswise.
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                for (MeetingContent meetingContent : resData.getMeetingList()) {
                    if(MainApplication.m_currentMeetingData.containsKey(meetingContent.getRoomInfo().getRoomId())){
                        MeetingContent existContent = MainApplication.m_currentMeetingData.get(meetingContent.getRoomInfo().getRoomId());
                        MainApplication.m_currentMeetingData.replace(meetingContent.getRoomInfo().getRoomId(), meetingContent);
                        // existContent was read before the replace, so the log shows the old
                        // status next to the new one.
                        MainApplication.appendLogWithId("Update room status : " + MainApplication.m_handler.m_roomStatus.get(existContent.getRoomStatus()) + " to " + MainApplication.m_handler.m_roomStatus.get(meetingContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                    }else{
                        MainApplication.m_currentMeetingData.put(meetingContent.getRoomInfo().getRoomId(), meetingContent);
                        MainApplication.appendLogWithId("Add room info : " + meetingContent.getRoomInfo().getRoomName() + ", status = " + MainApplication.m_handler.m_roomStatus.get(meetingContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                    }

                    // Set if any reported room is Reserved; it is used after the locks are
                    // released to show the red dot.
                    if(meetingContent.getRoomStatus() == RBSValueDefine.ROOM_STATUS_RESERVED){
                        hasReservedRoom = true;
                    }
                }
                // The index list is rebuilt from scratch in the map's own iteration order, so
                // dialog positions follow the map and not the order of the reply.
                MainApplication.m_meetingIndexData.clear();
                for (Map.Entry<String, MeetingContent> meetingInfoObj : MainApplication.m_currentMeetingData.entrySet()){
                    MainApplication.m_meetingIndexData.add(meetingInfoObj.getValue().getRoomInfo());
                }
            }
        }

        // Called outside the locks; it picks the room under the dialog's current position and
        // posts the refresh to the UI thread.
        refreshCurrentDialogView();

        // Debug dump of every stored room after the merge.
        for (Map.Entry meetingInfoObj : MainApplication.m_currentMeetingData.entrySet())
        {
            Log.e("current", meetingInfoObj.getKey()+"\n"+meetingInfoObj.toString());
        }

        if(hasReservedRoom){
            // show red dot
            FloatingService.getInstance().showRedDot(true);
        }
    }
    /**
     * Applies one room from a trigger packet and returns whether the stored data changed. The
     * identification is always copied first, even when the new status is refused. Worked cases:
     * stored Reserved with a report of Available is in the allowed list, so the entry is replaced
     * and true is returned. Stored Available with a report of Available is neither allowed nor
     * Occupied to Occupied, so nothing changes and false is returned.
     */
    static public boolean UpdateQueue(TriggerMeetingInfoRes resData){
        boolean needChangeDialog = false;
        boolean hasReservedRoom = false;
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                boolean needUpdate = false;
                MeetingContent resContent = resData.getMeeting();
                // Known room: the reported status is checked against the transition table. Unknown
                // room: it is added without any check.
                if(MainApplication.m_currentMeetingData.containsKey(resContent.getRoomInfo().getRoomId())){
                    MeetingContent currentRoomInfo = MainApplication.m_currentMeetingData.get(resContent.getRoomInfo().getRoomId());
                    currentRoomInfo.updateRoomIdentification(resContent.getRoomInfo().getIdentification());
                    // The stored status must be a key of m_meetingStateMap; all four room states
                    // are registered in the constructor.
                    if(MainApplication.m_handler.m_meetingStateMap.get(currentRoomInfo.getRoomStatus()).contains(resContent.getRoomStatus())){
                        // new status contains in available state list, accept and replace
                        MainApplication.m_currentMeetingData.replace(resContent.getRoomInfo().getRoomId(), resContent);
                        // currentRoomInfo is the object that was just replaced, so the log still
                        // shows its old status next to the new one.
                        MainApplication.appendLogWithId("Update room info : " + resContent.getRoomInfo().getRoomName() + ", status = " + MainApplication.m_handler.m_roomStatus.get(currentRoomInfo.getRoomStatus()) + " to " + MainApplication.m_handler.m_roomStatus.get(resContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                        needUpdate = true;
                    } else if(currentRoomInfo.getRoomStatus() == RBSValueDefine.ROOM_STATUS_OCCUPIED &&
                            resContent.getRoomStatus() == RBSValueDefine.ROOM_STATUS_OCCUPIED){
                        // occupied room, maybe the end time will be changed
                        if(currentRoomInfo.getMeetingInfo().getEnd().equals(resContent.getMeetingInfo().getEnd())){
                            // data are the same
                        }else{
                            // end time are not the same, need to be replaced
                            MainApplication.m_currentMeetingData.replace(resContent.getRoomInfo().getRoomId(), resContent);
                            MainApplication.appendLogWithId("Update room info : " + resContent.getRoomInfo().getRoomName() + ", status = " + MainApplication.m_handler.m_roomStatus.get(currentRoomInfo.getRoomStatus()) + " to " + MainApplication.m_handler.m_roomStatus.get(resContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                            needUpdate = true;
                        }
                    }
                }else{
                    // new room, put into list and add to table
                    MainApplication.m_currentMeetingData.put(resContent.getRoomInfo().getRoomId(), resContent);
                    MainApplication.appendLogWithId("Add room info : " + resContent.getRoomInfo().getRoomName() + ", status = " + MainApplication.m_handler.m_roomStatus.get(resContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                    needUpdate = true;
                }
                needChangeDialog = needUpdate;
                // Based on the reported status even if the report was refused, so a refused
                // Reserved report still turns the red dot on.
                if(resContent.getRoomStatus() == RBSValueDefine.ROOM_STATUS_RESERVED){
                    hasReservedRoom = true;
                }
                // Rebuilt on every call, including when nothing changed, so the index list always
                // matches the map's current keys.
                MainApplication.m_meetingIndexData.clear();
                for (Map.Entry<String, MeetingContent> meetingInfoObj : MainApplication.m_currentMeetingData.entrySet()){
                    MainApplication.m_meetingIndexData.add(meetingInfoObj.getValue().getRoomInfo());
                }
            }
        }

        // The dialog is refreshed only when the map changed, so repeated identical triggers do not
        // redraw it.
        if(needChangeDialog){
            // not equal till now, need to inform
            refreshCurrentDialogView();
        }

        if(hasReservedRoom){
            // show red dot
            FloatingService.getInstance().showRedDot(true);
        }

        // DoTriggerBehavior uses this flag to decide whether a success alert is shown.
        return needChangeDialog;
    }
    /**
     * Applies one result of a status-update reply. Unlike the trigger path, the stored
     * MeetingContent is changed in place rather than replaced. Index positions are only searched
     * here, not rebuilt. Returns whether anything changed. Rooms that are not stored are left
     * alone, and the search below then falls back to index 0.
     */
    static public boolean UpdateQueue(UpdateMeetingStatusRes resp, RoomResult resContent){
        boolean needChangeDialog = false;
        boolean hasReservedRoom = false;
        int index = 0;
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                boolean needUpdate = false;
                if(MainApplication.m_currentMeetingData.containsKey(resContent.getRoomId())){
                    MeetingContent currentRoomInfo = MainApplication.m_currentMeetingData.get(resContent.getRoomId());
                    // mergeInfo starts from the stored meeting info, and the reply's fields are
                    // laid over it.
                    MeetingInfo mergeInfo = new MeetingInfo(currentRoomInfo.getMeetingInfo());
                    mergeInfo.replaceFromInfo(resContent.getMeetingInfo());
                    // Writes the merged info back into the caller's RoomResult, so
                    // DoUpdateBehavior later reads merged fields such as the end time from
                    // resContent.
                    resContent.setMeetingInfo(mergeInfo);
                    // An allowed transition only sets the status on the stored object, so the map
                    // entry and the RoomInfo held in the index list keep their identity.
                    if(MainApplication.m_handler.m_meetingStateMap.get(currentRoomInfo.getRoomStatus()).contains(resContent.getRoomStatus())){
                        // new status contains in available state list, accept it
                        currentRoomInfo.setRoomStatus(resContent.getRoomStatus());
                        // while quick booking, should replace meeting info
                        if(resp.getActionType() == 774 && resContent.getMeetingInfo() != null){
                            // Quick booking, code 774 ("Quick booking" in
                            // m_actionTypeMappingTable), also copies the merged meeting details
                            // into the stored info, since the room has just gained a meeting.
                            currentRoomInfo.getMeetingInfo().replaceFromInfo(mergeInfo);
                        }
                        MainApplication.appendLogWithId("Update room info : " + currentRoomInfo.getRoomInfo().getRoomName() + ", status = " + MainApplication.m_handler.m_roomStatus.get(currentRoomInfo.getRoomStatus()) + " to " + MainApplication.m_handler.m_roomStatus.get(resContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                        needUpdate = true;
                    } else if(currentRoomInfo.getRoomStatus() == RBSValueDefine.ROOM_STATUS_OCCUPIED &&
                            resContent.getRoomStatus() == RBSValueDefine.ROOM_STATUS_OCCUPIED){
                        // occupied room, maybe the end time will be changed
                        if(mergeInfo.getEnd() == null){
                            // the end time is null, do nothing
                        }else if(resp.getActionType() != 772){
                            // update status non-extend, do nothing
                        }else{
                            // if old end date different from new end date, and the new end date is not null, replace
                            if(currentRoomInfo.getMeetingInfo().getEnd().equals(mergeInfo.getEnd())){
                                // data are the same
                            }else{
                                // end time are not the same and new date is not empty, need to be replaced
                                currentRoomInfo.setMeetingEnd(mergeInfo.getEnd());
                                // Reached for Occupied to Occupied only when the merged end is
                                // non-null, the action is extend (772), and the end differs from
                                // the stored one; only the end time is then updated.
                                MainApplication.appendLogWithId("Update room info : " + currentRoomInfo.getRoomInfo().getRoomName() + ", status = " + MainApplication.m_handler.m_roomStatus.get(currentRoomInfo.getRoomStatus()) + " to " + MainApplication.m_handler.m_roomStatus.get(resContent.getRoomStatus()), NormalDefine.STRING_RBS_LOG_ID);
                                needUpdate = true;
                            }
                        }
                    }
                }

                // Set before the search below, so the returned value depends only on whether
                // stored data changed.
                needChangeDialog = needUpdate;

                // Linear search for the room's position in the index list. For example, with index
                // list [A, B, C] and room C the loop stops at 2. For room D it runs to 3, and then
                // falls back to 0.
                boolean isFind = false;
                int idx_size = MainApplication.m_meetingIndexData.size();
                while(index < idx_size) {
                    RoomInfo currentRoomInfo = MainApplication.m_meetingIndexData.get(index);
                    if(currentRoomInfo.getRoomId().equals(resContent.getRoomId())){
                        isFind = true;
                        break;
                    }
                    index++;
                }
                // When the room is not found the index becomes 0, so the dialog is still refreshed
                // if it is showing the first room.
                if(!isFind){
                    index = 0;
                }

                // Uses the status from the reply, as the trigger path does.
                if(resContent.getRoomStatus() == RBSValueDefine.ROOM_STATUS_RESERVED){
                    hasReservedRoom = true;
                }
            }
        }

        // Refreshes only if the dialog is showing the room at this position, so an update to
        // another room leaves the visible page alone.
        refreshCurrentDialogViewByIdx(index);

        if(hasReservedRoom){
            // show red dot
            FloatingService.getInstance().showRedDot(true);
        }

        // DoUpdateBehavior shows the action's success alert only when this is true.
        return needChangeDialog;
    }
    /**
     * Copies only the identification mode of an already-known room; an unknown room is ignored.
     * The dialog is always refreshed, and the result is always false.
     */
    static public boolean UpdateIdentification(TriggerMeetingInfoRes resData){
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                MeetingContent resContent = resData.getMeeting();
                if(MainApplication.m_currentMeetingData.containsKey(resContent.getRoomInfo().getRoomId())){
                    MeetingContent currentRoomInfo = MainApplication.m_currentMeetingData.get(resContent.getRoomInfo().getRoomId());
                    // The stored object is changed in place, so the index list needs no rebuild.
                    currentRoomInfo.updateRoomIdentification(resContent.getRoomInfo().getIdentification());
                }
            }
        }

        // Runs whether or not a room matched.
        refreshCurrentDialogView();

        for (Map.Entry meetingInfoObj : MainApplication.m_currentMeetingData.entrySet())
        {
            Log.e("current", meetingInfoObj.getKey()+"\n"+meetingInfoObj.toString());
        }

        return false;
    }
    /**
     * Drops a room named in a trigger packet and rebuilds the index list. The dialog is refreshed
     * only if something was removed, and that refresh closes the dialog when the map becomes
     * empty.
     */
    static public void RemoveFromQueue(TriggerMeetingInfoRes resData){
        boolean needChangeDialog = false;
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                boolean needUpdate = false;
                MeetingContent resContent = resData.getMeeting();
                if(MainApplication.m_currentMeetingData.containsKey(resContent.getRoomInfo().getRoomId())){
                    // Keyed by room id alone; the rest of the packet's content is not compared.
                    MainApplication.m_currentMeetingData.remove(resContent.getRoomInfo().getRoomId());
                    MainApplication.appendLogWithId("Remove room info : " + resContent.getRoomInfo().getRoomName(), NormalDefine.STRING_RBS_LOG_ID);
                    needUpdate = true;
                }
                needChangeDialog = needUpdate;

                // Rebuilt after the removal so the dialog's positions do not point at the removed
                // room.
                MainApplication.m_meetingIndexData.clear();
                for (Map.Entry<String, MeetingContent> meetingInfoObj : MainApplication.m_currentMeetingData.entrySet()){
                    MainApplication.m_meetingIndexData.add(meetingInfoObj.getValue().getRoomInfo());
                }
            }
        }

        if(needChangeDialog){
            // not equal till now, need to inform
            refreshCurrentDialogView();
        }
    }
    /**
     * When a CMS goes offline, each stored room whose CMS index matches is swapped for a
     * Disconnected placeholder. Rooms of other CMS servers stay untouched.
     */
    static public void ReplaceOfflineDataInQueue(CMSStatusRes resData){
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                for (Map.Entry<String, MeetingContent> mapValue : MainApplication.m_currentMeetingData.entrySet())
                {
                    // CMS indexes are ints compared by value; only rooms served by the CMS that
                    // reported the status are affected.
                    if(mapValue.getValue().getCmsIndex() == resData.getData().getCmsIndex()){
                        // The placeholder keeps the room's id, name and identification mode, so
                        // the room stays listed and can still be found by id.
                        RoomInfo roomInfo = new RoomInfo(mapValue.getValue().getRoomInfo().getRoomId(), mapValue.getValue().getRoomInfo().getRoomName(), mapValue.getValue().getRoomInfo().getIdentification());
                        // Blank meeting fields, so the disconnect layout has no times or title
                        // left over from before.
                        MeetingInfo meetingInfo = new MeetingInfo("", "", "", "", "", null, 0);
                        // Marked Disconnected, which m_meetingStateMap lets move to Reserved,
                        // Occupied or Available once fresh data arrives.
                        MeetingContent disconnectedContent = new MeetingContent(roomInfo, meetingInfo, RBSValueDefine.ROOM_STATUS_DISCONNECTED, resData.getData().getCmsIndex());
                        // Only the value of an existing key changes, so the entry-set loop keeps
                        // iterating over the same set of keys.
                        MainApplication.m_currentMeetingData.replace(mapValue.getValue().getRoomInfo().getRoomId(), disconnectedContent);
                        MainApplication.appendLogWithId("Replace room to offline : " + disconnectedContent.getRoomInfo().getRoomName(), NormalDefine.STRING_RBS_LOG_ID);
                    }
                }
            }
        }
    }
    /**
     * Handles a per-room connection notice. Disconnect removes the room from the map and closes
     * dialogs that have nothing left to show. Connect asks the CMS for that room's data again.
     * Only the map is locked here; the index list is not rebuilt in this method.
     */
    static public void UpdateConnectStatus(NotifyConnectionStatusRes resData){
        synchronized (MainApplication.m_currentMeetingData){
            // Status values other than connect or disconnect fall through both branches and only
            // cause the refresh at the end.
            if(resData.getConnectStatus() == RBSValueDefine.RBS_CONNECTION_STATUS_DISCONNECT){
                // A room that is not stored is skipped, but the dialog checks below still run.
                if(MainApplication.m_currentMeetingData.containsKey(resData.getRoomInfo().getRoomId())){
                    MainApplication.m_currentMeetingData.remove(resData.getRoomInfo().getRoomId());
                    MainApplication.appendLogWithId("Update connection status disconnect : " + resData.getRoomInfo().getRoomName(), NormalDefine.STRING_RBS_LOG_ID);
                }

                // The size check runs later on the UI thread, where the info dialog is dismissed
                // if no rooms remain.
                ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(MainApplication.m_currentMeetingData.size() == 0){
                            MainApplication.DismissRbsInfoDialogSafety();
                        }
                    }
                });

                // Closes any loading dialog that may have been waiting on the room that just went
                // away.
                MainApplication.DismissRbsLoadingDialogSafety();
            }else if(resData.getConnectStatus() == RBSValueDefine.RBS_CONNECTION_STATUS_CONNECT){
                // get new info about this room from cms
                GetRBSInfoTask getRBSInfoTask = new GetRBSInfoTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(), ViewerActivity.getInstance().objectBook.getViewerId(), resData.getRoomInfo().getRoomId(), resData.getCmsIndex());
                // The request is built from the activity's TCP client, connection queue and viewer
                // id, and is scoped to this room id and its CMS index; the activity's message
                // handler is passed as the first handler.
                getRBSInfoTask.execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});

                MainApplication.appendLogWithId("Update connection status connect : getRBSInfoTask", NormalDefine.STRING_RBS_LOG_ID);
            }
        }

        // Runs after either branch, outside the map lock.
        refreshCurrentDialogView();
    }

    /**
     * Refreshes the open info dialog only if its current position equals index. Example: the
     * dialog shows position 1 and the update was for position 2, so nothing is redrawn.
     */
    public static void refreshCurrentDialogViewByIdx(int index){
        // No dialog, or a hidden one, means there is nothing to refresh.
        if(MainApplication.m_rbsInfoDialog != null){
            if(MainApplication.m_rbsInfoDialog.isShowing()){
                // Clamps a stale position to 0 when the index list has shrunk below it.
                if(MainApplication.m_rbsInfoDialog.m_currentIndex >= MainApplication.m_meetingIndexData.size()){
                    MainApplication.m_rbsInfoDialog.m_currentIndex = 0;
                }
                if(index == MainApplication.m_rbsInfoDialog.m_currentIndex){
                    // The content is looked up on the calling thread; the UI thread only applies
                    // it. A room id with no map entry gives null, which the runnable skips.
                    MeetingContent firstMeetingContent = MainApplication.m_currentMeetingData.get(MainApplication.m_meetingIndexData.get(MainApplication.m_rbsInfoDialog.m_currentIndex).getRoomId());
                    ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(firstMeetingContent != null){
                                MainApplication.m_rbsInfoDialog.refreshDialogContent(firstMeetingContent);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Redraws whatever room the open dialog currently shows, or dismisses the dialog when no rooms
     * remain.
     */
    public static void refreshCurrentDialogView(){
        if(MainApplication.m_rbsInfoDialog != null){
            if(MainApplication.m_rbsInfoDialog.isShowing()){
                // An empty map closes the dialog instead of redrawing it, so the index lookup
                // below never runs on an empty list.
                if(MainApplication.m_currentMeetingData.size() == 0){
                    MainApplication.DismissRbsInfoDialogSafety();
                }
                else{
                    // Example: the index list has size 2 and the dialog points at 3, so it moves
                    // back to position 0 before the lookup.
                    if(MainApplication.m_rbsInfoDialog.m_currentIndex >= MainApplication.m_meetingIndexData.size()){
                        MainApplication.m_rbsInfoDialog.m_currentIndex = 0;
                    }
                    // The position is turned into a room id through the index list, and then into
                    // content through the map.
                    MeetingContent firstMeetingContent = MainApplication.m_currentMeetingData.get(MainApplication.m_meetingIndexData.get(MainApplication.m_rbsInfoDialog.m_currentIndex).getRoomId());
                    ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(firstMeetingContent != null){
                                MainApplication.m_rbsInfoDialog.refreshDialogContent(firstMeetingContent);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Finds which CMS serves the room in a trigger packet by scanning the stored rooms.
     */
    public static int getCMSIndex(TriggerMeetingInfoRes resData){
        // Returned unchanged when no stored room has that id, so a caller gets the select-all
        // index for unknown rooms.
        int result = RBSValueDefine.RBS_CMS_INDEX_SELECT_ALL;
        String roomId = resData.getRoomInfo().getRoomId();
        for (Map.Entry<String, MeetingContent> mapData : MainApplication.m_currentMeetingData.entrySet()
             ) {
            // Objects.equals lets a null room id match only a stored null id, without throwing.
            if(Objects.equals(mapData.getValue().getRoomInfo().getRoomId(), roomId)){
                result = mapData.getValue().getCmsIndex();
                break;
            }
        }
        return result;
    }

    // get status from cms
    public static void rbsMessageBehavior(JSONObject obj, int feedbackMode, int cmsIndex){
        // Dispatches a CMS reply by feedback mode; other modes are ignored. Any parser that
        // returns null drops the packet. Get-info, update-status and room-status replies must
        // carry this client's pid and viewer id. Trigger and connection-status packets instead
        // must list this viewer id, checked in DoTriggerBehavior or below.
        if(feedbackMode == RBSValueDefine.RBS_FEEDBACK_MODE_GET_INFO) {
            Log.e("GET RBS INFO!!", obj.toString());
            GetMeetingInfoRes resData = RBSJsonParser.GetMeetingPacketParser(obj.toString(), cmsIndex);

            // A packet that could not be parsed is dropped with no change to the queue.
            if (null == resData) {
                return;
            }

            if (!CheckPIDAndViewerID(resData.getPid(), resData.getViewerId())) {
                return;
            }

            // Called on the thread that delivered the message; the dialog refresh is posted to the
            // UI thread inside.
            UpdateQueue(resData);
        }
        else if(feedbackMode == RBSValueDefine.RBS_FEEDBACK_MODE_UPDATE_STATUS){
            // Parsed with the CMS index the reply arrived on.
            UpdateMeetingStatusRes resData = RBSJsonParser.UpdatePacketParser(obj.toString(), cmsIndex);

            if (null == resData) {
                return;
            }

            if (!CheckPIDAndViewerID(resData.getPid(), resData.getViewerId())) {
                return;
            }

            // Any reply addressed to this client ends the loading wait, whatever each room's
            // result turns out to be.
            MainApplication.DismissRbsLoadingDialogSafety();

            // Every room result is handled on the UI thread, so in this path UpdateQueue and the
            // alerts run there too.
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (RoomResult roomResult : resData.getResultList()){
                        // Error code 0 means success. Any other code shows an error alert that
                        // carries the minutes value, the error code and the action type.
                        if(roomResult.getErrorCode() == 0){
                            // The sign-in status from the result is stored on every meeting with
                            // this id before the queue update and alert.
                            UpdateSignInStatus(roomResult.getMeetingId(), roomResult.getSignInStatus());
                            DoUpdateBehavior(resData, roomResult);
                        }else{
                            // Alerts appear only while ViewerActivity is the current activity, so
                            // a result that arrives while another screen is in front is applied
                            // silently.
                            if(MainApplication.getCurrentActivity() != null) {
                                if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                    RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_ERROR, String.valueOf(roomResult.getMaxMinLeft()), roomResult.getErrorCode(), resData.getActionType(), 0);
                                    alert.showAutoCloseAlert();
                                }
                            }
                        }
                    }
                }
            });
        }
        else if(feedbackMode == RBSValueDefine.RBS_FEEDBACK_MODE_TRIGGER){
            // Trigger packets are parsed with the CMS index they arrived on; the viewer-id check
            // happens in DoTriggerBehavior.
            TriggerMeetingInfoRes resData = RBSJsonParser.TriggerMeetingPacketParser(obj.toString(), cmsIndex);

            if (null == resData) {
                return;
            }

            DoTriggerBehavior(resData);
        }
        else if(feedbackMode == RBSValueDefine.RBS_FEEDBACK_MODE_CONNECTION_STATUS){
            // Connection notices carry a list of viewer ids instead of a pid.
            NotifyConnectionStatusRes resData = RBSJsonParser.NotifyPacketParser(obj.toString(), cmsIndex);

            if (null == resData) {
                return;
            }

            Log.e("CONNECTION_STATUS", resData.toString());
            // Only notices that name this viewer are applied.
            if(!resData.getViewerIdList().contains(ViewerActivity.getInstance().objectBook.getViewerId())){
                // check if this dispatch message is for this client
                return;
            }

            UpdateConnectStatus(resData);
        } else if(feedbackMode == RBSValueDefine.RBS_FEEDBACK_MODE_GET_ROOM_STATUS){
            // This parser is not given cmsIndex, so the index is passed separately to
            // UpdateQueueFromStatus, which removes rooms only for that CMS.
            GetRoomStatusRes resData = RBSJsonParser.GetRoomStatusParser(obj.toString());

            if (null == resData) {
                return;
            }

            if (!CheckPIDAndViewerID(resData.getPid(), resData.getViewerId())) {
                return;
            }

            UpdateQueueFromStatus(resData, cmsIndex);
        }
    }

    /**
     * Applies one successful update result and then chooses the alert by action code: 769 and 774
     * show the check-in alert with end time and sign-in status, 770 the checkout alert, 771 the
     * release alert and 772 the extend alert. Other codes only update the queue. For all five
     * listed codes the red dot is cleared, but the alert appears only when UpdateQueue reports a
     * change.
     */
    private static void DoUpdateBehavior(UpdateMeetingStatusRes resp, RoomResult resContent){
        if(resp == null || resContent == null){
            return;
        }

        // A result without meeting info is ignored entirely, because the merge and the alerts
        // below both read it.
        if(resContent.getMeetingInfo() == null){
            return;
        }

        // After this call, resContent holds the merged meeting info when the room was known, so
        // the alerts read the merged end time.
        boolean final_signInStatusChanged = UpdateQueue(resp, resContent);
        final boolean finalStatusChange = final_signInStatusChanged;

        // Each branch posts its own runnable; the final copy of the flag is what the anonymous
        // classes capture.
        if(resp.getActionType() == 769) {
            // show check in success dialog
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared even when nothing changed, since the user has acted on the room.
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // The end time string is handed to the alert as its text value,
                                // together with the result's sign-in status.
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, resContent.getMeetingInfo().getEnd(), 0, 0, resContent.getSignInStatus());
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });
        }
        else if(resp.getActionType() == 770){

            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // The checkout alert gets no time text and a sign-in status of -1.
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_AUTO_CHECKOUT, "", 0, 0, -1);
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });
        }
        else if(resp.getActionType() == 771){
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // Release uses the merged end time and a sign-in status of -1.
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_SUCCESS_RELEASE, resContent.getMeetingInfo().getEnd(), 0, 0, -1);
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });
        }
        else if(resp.getActionType() == 772){
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // For extend, UpdateQueue returns true only when the end time
                                // actually changed, so an extension to the same end shows no
                                // alert.
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_EXTEND, resContent.getMeetingInfo().getEnd(), 0, 0, -1);
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });
        }
        else if(resp.getActionType() == 774){
            // show check in success dialog
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // Quick booking reuses the check-in alert, and it comes after
                                // UpdateQueue has copied the merged meeting info into the stored
                                // room.
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, resContent.getMeetingInfo().getEnd(), 0,0,resContent.getSignInStatus());
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Handles a CMS-pushed trigger for this viewer. Every operation except
     * RBS_MONITOR_GET_MEETING_INFO first goes through UpdateQueue(TriggerMeetingInfoRes), and the
     * operation then decides the dialogs. Because that update runs first, a remove trigger for an
     * unknown room adds the room and then removes it again. An identification trigger has already
     * copied the new mode before its dialog is dismissed.
     */
    private static void DoTriggerBehavior(TriggerMeetingInfoRes resData){
        if(resData == null){
            return;
        }

        // Packets that do not name this viewer id are ignored before any state is touched.
        if(!resData.getViewerIdList().contains(ViewerActivity.getInstance().objectBook.getViewerId())){
            // check if this dispatch message is for this client
            return;
        }

        boolean final_signInStatusChanged = false;

        // Get-meeting-info triggers skip the update, so their flag stays false.
        if(resData.getRbsOperation() != RBSValueDefine.RBS_MONITOR_GET_MEETING_INFO){
            final_signInStatusChanged = UpdateQueue(resData);
        }

        final boolean finalStatusChange = final_signInStatusChanged;
        if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_START) {
            // show check in success dialog
            // is starting
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // The sign-in status is read from the stored meeting, shown, and
                                // then reset to -1 below. A second start trigger for the same
                                // meeting therefore shows -1 unless a newer status has been stored
                                // in between.
                                int result = GetSignInStatus(resData.getMeeting().getMeetingInfo().getId());
                                Log.e("VK", "signInStatus:" + result);
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_SUCCESS_CHECK_IN, resData.getMeeting().getMeetingInfo().getEnd(),0,0, result);
                                alert.showAutoCloseAlert();
                                // Reset after the alert has been built, so the alert keeps the
                                // value it read.
                                UpdateSignInStatus(resData.getMeeting().getMeetingInfo().getId(),  -1);
                            }
                        }
                    }
                }
            });
        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_BEFORE_CLOSE){

            // When the packet has no meeting, -1 matches no room state and no reminder is shown.
            final int finalRoomStatus = resData.getMeeting() != null ? resData.getMeeting().getRoomStatus() : -1;
            // almost time up
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The red dot is turned on for every before-close trigger, even when no
                    // reminder follows.
                    FloatingService.getInstance().showRedDot(true);

                    // The reminder with sound is shown only for a room that is still Occupied.
                    if(finalRoomStatus == RBSValueDefine.ROOM_STATUS_OCCUPIED) {
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                // 12 for portrait layout, 11 for landscape
                                int orient = ViewerActivity.getInstance().objectBook.getLayoutWidth() < ViewerActivity.getInstance().objectBook.getLayoutHeight() ? 12 : 11;
                                // Example: a layout 1080 wide and 1920 high gives 12, the portrait
                                // variant.
                                RBSRemindDialog alert = new RBSRemindDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_MONITOR_BEFORE_CLOSE, resData, orient);
                                Log.e("rbs remind", resData.toString());
                                alert.showWithSound();
                            }
                        }
                    }
                }
            });
        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_END){
            // show checked out dialog
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An end trigger clears the red dot; the checkout alert depends on the queue
                    // having changed.
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_AUTO_CHECKOUT, "", 0,0,-1);
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });

        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_BEFORE_START){
            // show indicator and let user to check in today meeting

            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A before-start trigger only raises the indicator. The queue update above has
                    // already run.
                    FloatingService.getInstance().showRedDot(true);
                }
            });
        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_RELEASE){
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A release trigger clears the red dot and shows the release alert only if the
                    // queue changed.
                    FloatingService.getInstance().showRedDot(false);

                    if(finalStatusChange){
                        if(MainApplication.getCurrentActivity() != null) {
                            if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                                RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_SUCCESS_RELEASE, resData.getMeeting().getMeetingInfo().getEnd(), 0,0,-1);
                                alert.showAutoCloseAlert();
                            }
                        }
                    }
                }
            });
        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_EXTEND){
            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingService.getInstance().showRedDot(false);

                    if(MainApplication.getCurrentActivity() != null) {
                        if (MainApplication.getCurrentActivity().equals(ViewerActivity.getInstance())) {
                            // Unlike the other alerts, the extend alert is shown without checking
                            // whether the queue changed.
                            RBSAutoCloseDialog alert = new RBSAutoCloseDialog(ViewerActivity.getInstance().getApplicationContext(), RBSValueDefine.RBS_ALERT_EXTEND, resData.getMeeting().getMeetingInfo().getEnd(), 0,0,-1);
                            alert.showAutoCloseAlert();
                        }
                    }
                }
            });
        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_ADD_MEETING_INFO){

        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_REMOVE_MEETING_INFO){
            // Runs after UpdateQueue, so the removal and its dialog refresh have the final say.
            RemoveFromQueue(resData);
        }
        else if(resData.getRbsOperation() == RBSValueDefine.RBS_MONITOR_UPDATE_IDENTIFICATION){
            // The new identification mode was already copied by UpdateQueue; this only closes any
            // open identification dialog.
            MainApplication.DismissRbsIdentificationDialogSafety();
        }
    }
    /**
     * True only when pid equals the first eight characters of this installation's id and viewerID
     * equals the activity's viewer id. pid must be non-null, and the installation id must be at
     * least eight characters long, or substring throws.
     */
    private static boolean CheckPIDAndViewerID(String pid, String viewerID){
        boolean result = false;

        String client_id = Installation.id(MainApplication.getContext()).substring(0, 8);
        if(pid.equals(client_id) && viewerID.equals(ViewerActivity.getInstance().objectBook.getViewerId())){
            result = true;
        }

        return result;
    }

    /**
     * Reconciles the stored rooms with one CMS's room list. Stored rooms of that CMS missing from
     * the list are removed. Rooms of other CMS servers are kept. Listed rooms not yet stored are
     * fetched. Example: stored A on CMS 0 and B on CMS 1, with a report for CMS 0 listing only C:
     * A is removed, B stays, and C is requested.
     */
    private static void UpdateQueueFromStatus(GetRoomStatusRes resData, int cmsIndex){
        ArrayList<String> add_room_list = new ArrayList<>();
        ArrayList<String> remove_room_list = new ArrayList<>();
        Log.e("RBSOld", MainApplication.m_currentMeetingData.toString());
        Log.e("RBSOld", resData.toString());
        synchronized (MainApplication.m_meetingIndexData){
            synchronized (MainApplication.m_currentMeetingData){
                // A nested scan, so the cost grows with stored rooms times reported rooms.
                for (Map.Entry<String, MeetingContent> resRoomInfo : MainApplication.m_currentMeetingData.entrySet()){
                    boolean existFlag = false;
                    for (RoomStatus recvRoomInfo : resData.getStatusList()){
                        // compareTo returns 0 exactly when the two id strings are equal.
                        int compareResult = recvRoomInfo.getRoomInfo().getRoomId().compareTo(resRoomInfo.getKey());
                        if(compareResult == 0){
                            existFlag = true;
                            break;
                        }
                    }

                    if(!existFlag){
                        // A missing room is removed only if it belongs to the CMS that sent this
                        // list.
                        if(resRoomInfo.getValue().getCmsIndex() == cmsIndex){
                            // same cms index, do remove action
                            remove_room_list.add(resRoomInfo.getKey());
                        }
                    }
                }

                // Collected here, but requested only after the locks are released.
                for (RoomStatus recvRoomInfo : resData.getStatusList()){
                    if(!MainApplication.m_currentMeetingData.containsKey(recvRoomInfo.getRoomInfo().getRoomId())){
                        add_room_list.add(recvRoomInfo.getRoomInfo().getRoomId());
                    }
                }

                // Removals wait until the entry-set loop has finished, because removing from a map
                // while iterating its entry set fails.
                for (String removeRoomInfo : remove_room_list){
                    MainApplication.appendLogWithId("Update queue from status : " + MainApplication.m_currentMeetingData.get(removeRoomInfo).getRoomInfo().getRoomName() + " removed", NormalDefine.STRING_RBS_LOG_ID);
                    MainApplication.m_currentMeetingData.remove(removeRoomInfo);
                }

                // The index list is rebuilt after the removals, so no dialog position points at a
                // removed room.
                MainApplication.m_meetingIndexData.clear();
                for (Map.Entry<String, MeetingContent> meetingInfoObj : MainApplication.m_currentMeetingData.entrySet()){
                    MainApplication.m_meetingIndexData.add(meetingInfoObj.getValue().getRoomInfo());
                }
            }
        }

        Log.e("RBSAdd", add_room_list.toString());
        Log.e("RBSRemove", remove_room_list.toString());
        Log.e("RBS", MainApplication.m_currentMeetingData.toString());

        // Redraw only when rooms were removed; rooms to add show up later, once their info
        // arrives.
        if(remove_room_list.size() > 0){
            refreshCurrentDialogView();
        }

        // One request per new room, using RBS_CMS_INDEX_SELECT_ALL rather than the reporting
        // cmsIndex.
        for (String addRoomInfo : add_room_list){
            // get new info about this room from cms
            GetRBSInfoTask getRBSInfoTask = new GetRBSInfoTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(), ViewerActivity.getInstance().objectBook.getViewerId(), addRoomInfo, RBSValueDefine.RBS_CMS_INDEX_SELECT_ALL);
            getRBSInfoTask.execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});
        }

        for (Map.Entry meetingInfoObj : MainApplication.m_currentMeetingData.entrySet())
        {
            Log.e("after update room status", meetingInfoObj.getKey()+"\n"+meetingInfoObj.toString());
        }

    }

    /**
     * Handles a CMS status notice. Only the RBS_CMS_STATUS key is acted on, and status values
     * other than offline or online are ignored.
     */
    public static void rbsNotifyBehavior(String val){
        CMSStatusRes cmsStatus = RBSJsonParser.GetCMSStatusRes(val);

        if(cmsStatus == null){
            return;
        }

        if(cmsStatus.getKey().equals(RBSValueDefine.RBS_CMS_STATUS)) {
            // Offline: the loading wait ends and every room of that CMS becomes a Disconnected
            // placeholder.
            if(cmsStatus.getData().getStatus().equals(RBSValueDefine.RBS_UNIZON_STATUS_OFFLINE)){
                MainApplication.appendLogWithId("Unizon offline", NormalDefine.STRING_RBS_LOG_ID);
                MainApplication.DismissRbsLoadingDialogSafety();
                ReplaceOfflineDataInQueue(cmsStatus);
            } else if(cmsStatus.getData().getStatus().equals(RBSValueDefine.RBS_UNIZON_STATUS_ONLINE)){
                MainApplication.appendLogWithId("Unizon online", NormalDefine.STRING_RBS_LOG_ID);
                // re-get the info of rooms
                GetRBSInfoTask getRBSInfoTask = new GetRBSInfoTask(ViewerActivity.getInstance().tcpClient, ViewerActivity.getInstance().getConnectQ(), ViewerActivity.getInstance().objectBook.getViewerId(), "", cmsStatus.getData().getCmsIndex());
                // Online: an empty room id with the CMS's index asks that CMS for all of its rooms
                // again.
                getRBSInfoTask.execute(new Handler[]{ViewerActivity.getInstance().getMyMessageHandler(), null, null});
            }
        }
    }

    /**
     * Fills a status dialog view. The room name is always set, and the other fields depend on
     * which layout was inflated; any layout not listed in the switch gets only the name.
     */
    public static void refreshUIByStatus(TextView roomNameTxt, View rootView, MeetingContent data, int layoutId){
        roomNameTxt.setText(data.getRoomInfo().getRoomName());

        // Switches on resource layout ids, so the layoutId passed in must be one of the ids from
        // m_statusLayoutMappingTable.
        switch (layoutId){
            case R.layout.dialog_rbs_disconnect:{
                TextView errMsgTxt = (TextView) rootView.findViewById(R.id.errMsgTxt);
                errMsgTxt.setText(MainApplication.getContext().getResources().getString(R.string.IDS_RBS_DISCONNECT));
                break;
            }
            // The reserve layout shows a fixed default duration with a minutes suffix, not a value
            // taken from the data.
            case R.layout.dialog_rbs_reserve:{
                TextView reserveTimeTxt = (TextView) rootView.findViewById(R.id.content3);
                reserveTimeTxt.setText(RBSValueDefine.DEFAULT_RESERVE_TIME + " " + MainApplication.getContext().getString(R.string.IDS_RBS_MINS));
                break;
            }
            // Upcoming and ongoing meetings share one view: a start to end time range, the title
            // and the host's display name.
            case R.layout.dialog_rbs_upcoming:
            case R.layout.dialog_rbs_ongoing:{
                TextView timeTxt = (TextView) rootView.findViewById(R.id.timeTxt);
                TextView titleTxt = (TextView) rootView.findViewById(R.id.titleTxt);
                TextView accountTxt = (TextView) rootView.findViewById(R.id.accountTxt);
                String start_time = data.getMeetingInfo().getStart();
                String end_time = data.getMeetingInfo().getEnd();
                // If conversion throws, the raw strings read above are still shown and are also
                // displayed in a toast.
                try{
                    start_time = getTransTime(data.getMeetingInfo().getStart());
                    end_time = getTransTime(data.getMeetingInfo().getEnd());
                }catch (Exception ex){
                    Toast.makeText(MainApplication.getContext(), "start:" + start_time + "end:" + end_time, Toast.LENGTH_SHORT).show();
                }

                timeTxt.setText(start_time + " - " + end_time);
                String title = data.getMeetingInfo().getTitle();
                // The meeting info must carry a non-null host, because getDisplayName is called on
                // it.
                String host = data.getMeetingInfo().getHost().getDisplayName();
                Log.e("rbs size", rootView.getWidth() + " ");
                titleTxt.setText(title);
                accountTxt.setText(host);
                break;
            }
        }
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm" timestamp into its "HH:mm" part; for example, a value ending in
     * 09:05 yields "09:05". A null input gives an empty string. Any text that does not parse, such
     * as one with seconds or a T separator, is returned unchanged.
     */
    public static String getTransTime(String original_txt){
        String result = "";
        if(original_txt == null){
            return result;
        }

        result = original_txt;
        try{
            // The pattern must match the whole string, so extra characters make parsing fail and
            // the original text is returned.
            LocalDateTime datetime = LocalDateTime.parse(original_txt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            result = DateTimeFormatter.ofPattern("HH:mm").format(datetime);
        }catch (Exception ex){

        }
        return result;
    }

    /**
     * Decides how an RBS action on a room is confirmed. The room must be stored, or get returns
     * null and the lookup fails.
     */
    public static void CheckRBSIdentification(RBSActionData rbsActionData){
        // 12 for portrait layout, 11 for landscape
        int orient = ViewerActivity.getInstance().objectBook.getLayoutWidth() < ViewerActivity.getInstance().objectBook.getLayoutHeight() ? 12 : 11;
        // The identification mode comes from the stored room, which UpdateQueue and
        // UpdateIdentification keep current.
        int identificationResult = MainApplication.m_currentMeetingData.get(rbsActionData.getRoomId()).getRoomInfo().getIdentification();
        // No identification: the command is sent at once with an empty credential.
        if(identificationResult == RBSValueDefine.IDENTIFICATION_NONE){
            RBSCmdHandler.sendRBSCommand(rbsActionData, identificationResult, "");
        }
        else if(identificationResult == RBSValueDefine.IDENTIFICATION_SCAN){
            // The cached card dialog is reused unless it is missing or was built for the other
            // orientation; in either case a new one replaces it.
            if(MainApplication.m_rbsIdentityCardDialog == null || (MainApplication.m_rbsIdentityCardDialog.getOrientation() != orient)){
                MainApplication.m_rbsIdentityCardDialog = new RBSIdentityCardDialog(MainApplication.getContext(), orient);
            }
            MainApplication.m_rbsIdentityCardDialog.setData(rbsActionData);
            MainApplication.m_rbsIdentityCardDialog.showAutoCloseAlert();
        }
        else if(identificationResult == RBSValueDefine.IDENTIFICATION_PIN) {
            if(MainApplication.m_rbsIdentityPinCodeDialog == null || (MainApplication.m_rbsIdentityPinCodeDialog.getOrientation() != orient)){
                MainApplication.m_rbsIdentityPinCodeDialog = new RBSIdentityPinCodeDialog(MainApplication.getContext(), orient);
            }
            MainApplication.m_rbsIdentityPinCodeDialog.setData(rbsActionData);
            MainApplication.m_rbsIdentityPinCodeDialog.showAutoCloseAlert();
        }
        else if(identificationResult == RBSValueDefine.IDENTIFICATION_SCAN_OR_PIN){
            // Mode values other than the four handled here do nothing.
            if(MainApplication.m_rbsIdentityAllDialog == null || (MainApplication.m_rbsIdentityAllDialog.getOrientation() != orient)){
                MainApplication.m_rbsIdentityAllDialog = new RBSIdentityAllDialog(MainApplication.getContext(), orient);
            }
            MainApplication.m_rbsIdentityAllDialog.setData(rbsActionData);
            MainApplication.m_rbsIdentityAllDialog.showAutoCloseAlert();
        }
    }

    /**
     * Sets the sign-in status on every entry whose meeting id equals the given id.
     */
    public static void UpdateSignInStatus(String meeting_id, int status){
        // Holds the map lock, so the scan does not overlap queue updates that lock the same map; a
        // null id matches only meetings whose id is also null.
        synchronized (MainApplication.m_currentMeetingData) {
            for (Map.Entry<String, MeetingContent> current_data : MainApplication.m_currentMeetingData.entrySet()) {
                if(Objects.equals(current_data.getValue().getMeetingInfo().getId(), meeting_id)){
                    current_data.getValue().getMeetingInfo().setSignInStatus(status);
                }
            }
        }
    }

    /**
     * Returns the stored sign-in status for a meeting id, or -1 when none matches.
     */
    public static int GetSignInStatus(String meeting_id){
        int result = -1;

        // The scan does not stop at the first match, so if several rooms hold the same meeting id,
        // the last one in iteration order wins.
        for (Map.Entry<String, MeetingContent> current_data : MainApplication.m_currentMeetingData.entrySet()) {
            MeetingContent content = current_data.getValue();
            // Every stored meeting must have a non-null id here, because equals is called on it.
            if(content.getMeetingInfo().getId().equals(meeting_id)){
                result = content.getMeetingInfo().getSignInStatus();
            }
        }

        return result;
    }
}
