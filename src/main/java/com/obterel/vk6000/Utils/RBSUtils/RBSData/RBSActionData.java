package com.obterel.vk6000.Utils.RBSUtils.RBSData;

/**
 * A room booking action the user asked for (769 check-in, 771 release, 774 quick booking), kept
 * while the identification dialogs run.
 */
public class RBSActionData {
    private final int actionType;
    private final int duration;
    private final int cmsIndex;
    private final String roomId;
    private final String meetingId;

    public RBSActionData(int actionType, int duration, int cmsIndex, String roomId, String meetingId) {
        this.actionType = actionType;
        this.duration = duration;
        this.cmsIndex = cmsIndex;
        this.roomId = roomId;
        this.meetingId = meetingId;
    }

    public int getActionType() {
        return actionType;
    }

    public int getDuration() {
        return duration;
    }

    public int getCmsIndex() {
        return cmsIndex;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMeetingId() {
        return meetingId;
    }
}
