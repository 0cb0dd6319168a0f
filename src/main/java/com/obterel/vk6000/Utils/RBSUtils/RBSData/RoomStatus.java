/*
 * Pairs a RoomInfo with an int room status, and GetRoomStatusRes keeps a list of these. Both
 * fields are package-private and the RoomInfo is held by reference, so setter calls on that
 * RoomInfo show here.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class RoomStatus {

    RoomInfo mRoomInfo;
    int mRoomStatus;

    public RoomStatus(RoomInfo m_roomInfo, int m_roomStatus) {
        this.mRoomInfo = m_roomInfo;
        this.mRoomStatus = m_roomStatus;
    }

    public RoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    public void setRoomInfo(RoomInfo m_roomInfo) {
        this.mRoomInfo = m_roomInfo;
    }

    public int getRoomStatus() {
        return mRoomStatus;
    }

    public void setRoomStatus(int m_roomStatus) {
        this.mRoomStatus = m_roomStatus;
    }

    @Override
    public String toString() {
        return "RoomStatus{" +
                "mRoomInfo=" + mRoomInfo +
                ", mRoomStatus=" + mRoomStatus +
                '}';
    }
}
