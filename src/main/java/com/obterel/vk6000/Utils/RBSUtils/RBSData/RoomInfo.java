/*
 * Describes one room by id and name, plus an int identification that
 * MeetingContent.updateRoomIdentification changes in place. The holders in this package keep the
 * object itself, so a setter call here is seen through every holder of the same instance.
 */
package com.obterel.vk6000.Utils.RBSUtils.RBSData;

public class RoomInfo {

    private String m_roomId;
    private String m_roomName;
    private int m_identification;//Meeting use

    public RoomInfo(String m_roomId, String m_roomName, int m_identification) {
        this.m_roomId = m_roomId;
        this.m_roomName = m_roomName;
        this.m_identification = m_identification;
    }

    public String getRoomId() {
        return m_roomId;
    }

    public void setRoomId(String m_roomId) {
        this.m_roomId = m_roomId;
    }

    public String getRoomName() {
        return m_roomName;
    }

    public void setRoomName(String m_roomName) {
        this.m_roomName = m_roomName;
    }

    public int getIdentification() {
        return m_identification;
    }

    public void setIdentification(int m_identification) {
        this.m_identification = m_identification;
    }


    @Override
    public String toString() {
        return "RoomInfo{" +
                "m_roomId='" + m_roomId + '\'' +
                ", m_roomName='" + m_roomName + '\'' +
                '}';
    }
}
