/*
 * Turns JSON message strings into RBSData response objects, with one static method per message
 * kind. Each method builds its own JSONObject from the text and copies the fields into the
 * constructors. Optional keys fall back to 0, an empty string or
 * RBSValueDefine.IDENTIFICATION_NONE. Name, title and display-name text is run through
 * StringTransformer.hexToStringUnicode. When a missing required key or an exception that the
 * method catches stops parsing, the method logs under STRING_RBS_LOG_ID and returns null. The
 * methods keep no shared fields, so they can be called in any order.
 */
package com.obterel.vk6000.Utils.RBSUtils;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.CMSStatusRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.GetMeetingInfoRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.GetRoomStatusRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.Host;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingContent;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.MeetingInfo;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.NotifyConnectionStatusRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RBSStatusData;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomInfo;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomResult;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.RoomStatus;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.TriggerMeetingInfoRes;
import com.obterel.vk6000.Utils.RBSUtils.RBSData.UpdateMeetingStatusRes;
import com.obterel.vk6000.Utils.StringTransformer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBSJsonParser {


    /**
     * Requires the vIdList array and roomInfo.roomId, and catches every Exception, so any failure
     * yields null. For example, {"vIdList":["a","b"],"roomInfo":{"roomId":"R1"}} gives vIdList [a,
     * b], connectionType 0, connectionStatus 0, roomName "" and IDENTIFICATION_NONE.
     */
    public static NotifyConnectionStatusRes NotifyPacketParser(String message, int nSeqNo) {
        JSONObject root;
        NotifyConnectionStatusRes notifyConnectionStatus = null;
        StringTransformer stringTransformer = new StringTransformer();
        try {
            root = new JSONObject(message);
            JSONArray vIdJson = root.getJSONArray("vIdList");
            ArrayList<String> vIdList = new ArrayList<String>();
            for (int i = 0; i < vIdJson.length(); i++) {
                // The cast needs every vIdList entry to be a JSON string. A number or an object
                // throws ClassCastException, which the catch below turns into a null result.
                vIdList.add((String) vIdJson.get(i));
            }

            // A missing connectionType or connectionStatus silently becomes 0, so 0 cannot be told
            // apart from an absent key.
            int connectionType = 0;
            if (root.has("connectionType")) {
                connectionType = root.getInt("connectionType");
            }

            int connectionStatus = 0;
            if (root.has("connectionStatus")) {
                connectionStatus = root.getInt("connectionStatus");
            }

            //RoomInfo Json

            JSONObject roomInfoJson = root.getJSONObject("roomInfo");
            String roomName = "";
            if (roomInfoJson.has("roomName")) {
                roomName = roomInfoJson.getString("roomName");
                // This decoding has no local try, unlike the other decoding calls in this class,
                // so a decoding failure here discards the whole notification.
                roomName = stringTransformer.hexToStringUnicode(roomName);
            }

            String roomId = roomInfoJson.getString("roomId");

            int roomIdentification = RBSValueDefine.IDENTIFICATION_NONE;
            if (roomInfoJson.has("roomIdentification")) {
                roomIdentification = roomInfoJson.getInt("roomIdentification");
            }

            RoomInfo roomInfo = new RoomInfo(roomId, roomName, roomIdentification);
            // The caller's nSeqNo is stored unchanged, so the caller can match this result to its
            // request.
            notifyConnectionStatus = new NotifyConnectionStatusRes(vIdList, roomInfo, connectionType, connectionStatus, nSeqNo);

        } catch (Exception e) {
            MainApplication.appendLogWithId("NotifyPacketParser failed", NormalDefine.STRING_RBS_LOG_ID);
        }

        return notifyConnectionStatus;
    }

    /**
     * Only JSONException is caught here. A missing required key or a wrong value type therefore
     * gives null, but any other exception from the block reaches the caller. For example,
     * "result":[{"roomId":"R1","errorCode":0}] yields one RoomResult with maxMinLeft 0,
     * signInStatus 0, roomStatus 0, meetingId "" and a null meetingInfo.
     */
    public static UpdateMeetingStatusRes UpdatePacketParser(String message, int nSeqNo) {
        JSONObject root;
        UpdateMeetingStatusRes updateMeetingPacket = null;
        // Uses the application-wide instance held by MainApplication, while the other parsers each
        // create a new StringTransformer.
        StringTransformer stringTransformer = MainApplication.m_stringTransformer;
        try {
            root = new JSONObject(message);


            String vId = "";
            String pId = "";
            if (root.has("vId")) {
                vId = root.getString("vId");
            }

            if (root.has("pId")) {
                pId = root.getString("pId");
            }
            // actionType has no default, so a message without it fails as a whole.
            int actionType = root.getInt("actionType");


            // The result array is required. An empty array still produces a response, with an
            // empty room list.
            JSONArray resultJsonArray = root.getJSONArray("result");
            ArrayList<RoomResult> roomResultArrayList = new ArrayList<RoomResult>();
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject resultJson = resultJsonArray.getJSONObject(i);
                // Every result element needs roomId and errorCode. One element missing either key
                // drops all the rooms already parsed, because the exception leaves the loop.
                String roomId = resultJson.getString("roomId");
                int errorCode = resultJson.getInt("errorCode");

                int maxMinLeft = 0;
                if (resultJson.has("maxMinLeft")) {
                    maxMinLeft = resultJson.getInt("maxMinLeft");
                }

                int signInStatus = 0;
                if (resultJson.has("signInStatus")) {
                    signInStatus = resultJson.getInt("signInStatus");
                }

                String meetingId = "";
                if (resultJson.has("meetingId")) {
                    meetingId = resultJson.getString("meetingId");
                }

                int roomStatus = 0;
                if (resultJson.has("roomStatus")) {
                    roomStatus = resultJson.getInt("roomStatus");
                }

                // Stays null when the element has no meetingInfo key. In that case the RoomResult
                // carries null, not a MeetingInfo filled with empty strings.
                MeetingInfo meetingInfo = null;
                if (resultJson.has("meetingInfo")) {
                    JSONObject meetingInfoJson = resultJson.getJSONObject("meetingInfo");

                    String id = "";
                    if (meetingInfoJson.has("id")) {
                        id = meetingInfoJson.getString("id");
                    }

                    String end = "";
                    if (meetingInfoJson.has("end")) {
                        end = meetingInfoJson.getString("end");
                    }

                    String start = "";
                    if (meetingInfoJson.has("start")) {
                        start = meetingInfoJson.getString("start");
                    }

                    String title = "";
                    if (meetingInfoJson.has("title")) {
                        title = meetingInfoJson.getString("title");
                        // A decoding failure is swallowed on purpose, so the title keeps the raw
                        // undecoded text instead of failing the packet.
                        try {
                            title = stringTransformer.hexToStringUnicode(title);
                        } catch (Exception e) {

                        }
                    }

                    int beforeTime = 0;
                    if (meetingInfoJson.has("beforeTime")) {
                        beforeTime = meetingInfoJson.getInt("beforeTime");
                    }

                    String status = "";
                    if (meetingInfoJson.has("status")) {
                        status = meetingInfoJson.getString("status");
                    }

                    //host packet
                    String account = "";
                    String displayName = "";
                    if (meetingInfoJson.has("host")) {
                        JSONObject hostJson = meetingInfoJson.getJSONObject("host");
                        if (hostJson.has("account")) {
                            account = hostJson.getString("account");
                        }

                        if (hostJson.has("displayName")) {
                            displayName = hostJson.getString("displayName");
                            try {
                                displayName = stringTransformer.hexToStringUnicode(displayName);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The Host is always built, with both fields empty when the host key is
                    // absent. The MeetingInfo therefore never gets a null host.
                    Host host = new Host(account, displayName);
                    //meetingInfo packet parser end


                    meetingInfo = new MeetingInfo(id, start, end, title, status, host, beforeTime);
                }
                // The constructor takes roomStatus before meetingId, the reverse of the order in
                // which they are parsed above.
                RoomResult roomResult = new RoomResult(roomId, errorCode, maxMinLeft, signInStatus, roomStatus, meetingId, meetingInfo);
                roomResultArrayList.add(roomResult);

            }
            updateMeetingPacket = new UpdateMeetingStatusRes(vId, pId, actionType, roomResultArrayList);

        } catch (JSONException e) {
            MainApplication.appendLogWithId("UpdatePacketParser failed", NormalDefine.STRING_RBS_LOG_ID);
        }

        return updateMeetingPacket;
    }

    /**
     * All exceptions are caught. The hex decoding below has no local try, so a decoding failure
     * from it is logged here and makes the whole result null.
     */
    public static GetMeetingInfoRes GetMeetingPacketParser(String message, int nSeqNo) {
        JSONObject root;
        GetMeetingInfoRes getMeetingInfoRes = null;
        StringTransformer stringTransformer = new StringTransformer();
        try {
            root = new JSONObject(message);
            String vId = "";
            String pId = "";
            int rbsOperation = 0;

            if (root.has("vId")) {
                vId = root.getString("vId");
            }

            if (root.has("pId")) {
                pId = root.getString("pId");
            }

            if (root.has("rbsOperation")) {
                rbsOperation = root.getInt("rbsOperation");
            }

            ArrayList<MeetingContent> arrayMeetingContent = new ArrayList<>();
            // meetingList is required. Each entry must contain both a meetingInfo object and a
            // roomInfo object with a roomId, or the whole response becomes null.
            JSONArray meetingListJsonArray = root.getJSONArray("meetingList");
            for (int i = 0; i < meetingListJsonArray.length(); i++) {
                JSONObject JsonObj = meetingListJsonArray.getJSONObject(i);
                JSONObject json_header = JsonObj.getJSONObject("meetingInfo");

                String id = "";
                if (json_header.has("id")) {
                    id = json_header.getString("id");
                }

                String end = "";
                if (json_header.has("end")) {
                    end = json_header.getString("end");
                }

                String start = "";
                if (json_header.has("start")) {
                    start = json_header.getString("start");
                }

                String title = "";
                if (json_header.has("title")) {
                    title = json_header.getString("title");
                    // The decoding here has no local try. Per the method comment, a bad title,
                    // display name or room name discards every meeting in the list.
                    title = stringTransformer.hexToStringUnicode(title);
                }

                String status = "";
                if (json_header.has("status")) {
                    status = json_header.getString("status");
                }

                String account = "";
                String displayName = "";
                if (json_header.has("host")) {
                    JSONObject hostJson = json_header.getJSONObject("host");
                    if (hostJson.has("account")) {
                        account = hostJson.getString("account");
                    }

                    if (hostJson.has("displayName")) {
                        displayName = hostJson.getString("displayName");
                        displayName = stringTransformer.hexToStringUnicode(displayName);

                    }
                }

                Host host = new Host(account, displayName);
                // beforeTime is always 0 for this message. No beforeTime key is read here, unlike
                // the update and trigger parsers.
                MeetingInfo meetingInfo = new MeetingInfo(id, start, end, title, status, host, 0);

                //RoomInfo Json
                JSONObject roomInfoJson = JsonObj.getJSONObject("roomInfo");
                String roomName = "";
                if (roomInfoJson.has("roomName")) {
                    roomName = roomInfoJson.getString("roomName");
                    roomName = stringTransformer.hexToStringUnicode(roomName);
                }

                String roomId = roomInfoJson.getString("roomId");

                int roomIdentification = RBSValueDefine.IDENTIFICATION_NONE;
                if (roomInfoJson.has("roomIdentification")) {
                    roomIdentification = roomInfoJson.getInt("roomIdentification");
                }

                RoomInfo roomInfo = new RoomInfo(roomId, roomName, roomIdentification);
                //RoomStatus Json
                int roomStatus = 0;
                // roomStatus is read from inside the meetingInfo object, not from the list entry.
                // TriggerMeetingPacketParser reads it one level higher, from the meeting object,
                // so the two message shapes differ.
                if (json_header.has("roomStatus")) {
                    roomStatus = json_header.getInt("roomStatus");
                }

                // The same nSeqNo is stamped on every MeetingContent and on the overall response.
                MeetingContent meetingContents = new MeetingContent(roomInfo, meetingInfo, roomStatus, nSeqNo);
                arrayMeetingContent.add(meetingContents);
            }
            getMeetingInfoRes = new GetMeetingInfoRes(vId, pId, nSeqNo, arrayMeetingContent, rbsOperation);
        } catch (Exception e) {
            MainApplication.appendLogWithId("GetMeetingPacketParser failed", NormalDefine.STRING_RBS_LOG_ID);
        }

        return getMeetingInfoRes;
    }


    /**
     * Only JSONException is caught. A bad JSON structure gives null, while a non-JSON failure from
     * the undguarded room-name decoding reaches the caller. vIdList is optional, but the meeting
     * object with meetingInfo, roomInfo and roomId is required.
     */
    public static TriggerMeetingInfoRes TriggerMeetingPacketParser(String message, int nSeqNo) {
        JSONObject root;
        TriggerMeetingInfoRes triggerMeetingInfoRes = null;
        StringTransformer stringTransformer = new StringTransformer();
        try {
            root = new JSONObject(message);
            ArrayList<String> vIdList = new ArrayList<String>();
            // Without a vIdList key the result gets an empty list rather than failing.
            if (root.has("vIdList")) {
                JSONArray vIdJsonArray = root.getJSONArray("vIdList");
                for (int i = 0; i < vIdJsonArray.length(); i++) {
                    // Entries for which getString returns null are skipped, so the list can be
                    // shorter than the JSON array.
                    if (vIdJsonArray.getString(i) == null) {
                        continue;
                    }
                    vIdList.add(vIdJsonArray.getString(i));
                }
            }

            int rbsOperation = 0;
            if (root.has("rbsOperation")) {
                rbsOperation = root.getInt("rbsOperation");
            }

            // Both objects are required, and there is no default when either one is absent.
            JSONObject meetingJsonObj = root.getJSONObject("meeting");
            JSONObject json_header = meetingJsonObj.getJSONObject("meetingInfo");

            String id = "";
            if (json_header.has("id")) {
                id = json_header.getString("id");
            }

            String end = "";
            if (json_header.has("end")) {
                end = json_header.getString("end");
            }

            String start = "";
            if (json_header.has("start")) {
                start = json_header.getString("start");
            }

            String title = "";
            if (json_header.has("title")) {
                title = json_header.getString("title");
                // As in UpdatePacketParser, a decoding failure keeps the raw title text instead of
                // failing.
                try {
                    title = stringTransformer.hexToStringUnicode(title);
                } catch (Exception e) {

                }
            }

            int beforeTime = 0;
            if (json_header.has("beforeTime")) {
                beforeTime = json_header.getInt("beforeTime");
            }

            String status = "";
            if (json_header.has("status")) {
                status = json_header.getString("status");
            }

            String account = "";
            String displayName = "";
            if (json_header.has("host")) {
                JSONObject hostJson = json_header.getJSONObject("host");
                if (hostJson.has("account")) {
                    account = hostJson.getString("account");
                }

                if (hostJson.has("displayName")) {
                    displayName = hostJson.getString("displayName");
                    try {
                        displayName = stringTransformer.hexToStringUnicode(displayName);
                    } catch (Exception e) {
                    }
                }
            }

            Host host = new Host(account, displayName);
            MeetingInfo meetingInfo = new MeetingInfo(id, start, end, title, status, host, beforeTime);


            //RoomInfo Json

            JSONObject roomInfoJson = meetingJsonObj.getJSONObject("roomInfo");
            String roomName = "";
            if (roomInfoJson.has("roomName")) {
                roomName = roomInfoJson.getString("roomName");
                // This decoding has no local try, and this method catches only JSONException. Any
                // other exception thrown here therefore leaves the method instead of producing
                // null.
                roomName = stringTransformer.hexToStringUnicode(roomName);
            }

            String roomId = roomInfoJson.getString("roomId");

            int roomIdentification = RBSValueDefine.IDENTIFICATION_NONE;
            if (roomInfoJson.has("roomIdentification")) {
                roomIdentification = roomInfoJson.getInt("roomIdentification");
            }

            RoomInfo roomInfo = new RoomInfo(roomId, roomName, roomIdentification);

            //RoomStatus Json
            int roomStatus = 0;
            // Here roomStatus sits on the meeting object beside meetingInfo and roomInfo, and it
            // is 0 when absent.
            if (meetingJsonObj.has("roomStatus")) {
                roomStatus = meetingJsonObj.getInt("roomStatus");
            }

            MeetingContent meetingContents = new MeetingContent(roomInfo, meetingInfo, roomStatus, nSeqNo);

            // The pId argument is always the empty string because the message's pId is never read.
            // The same roomInfo object is passed both inside meetingContents and on its own.
            triggerMeetingInfoRes = new TriggerMeetingInfoRes(vIdList, "", nSeqNo, meetingContents, rbsOperation, roomInfo);
        } catch (JSONException e) {
            MainApplication.appendLogWithId("TriggerMeetingPacketParser failed", NormalDefine.STRING_RBS_LOG_ID);
        }

        return triggerMeetingInfoRes;
    }


    /**
     * Every field is required: the top-level key, and status and cmsIndex inside data. Any missing
     * one, or malformed text, is caught and logged, and null is returned. For example,
     * {"key":"k","data":{"status":"s","cmsIndex":1}} yields key "k" with status "s" and index 1.
     */
    public static CMSStatusRes GetCMSStatusRes(String data) {
        CMSStatusRes cmsStatusRes = null;

        try {
            JSONObject root = new JSONObject(data);
            String key = root.getString("key");
            JSONObject json_data = root.getJSONObject("data");
            RBSStatusData cMSStatusData = new RBSStatusData(json_data.getString("status"), json_data.getInt("cmsIndex"));

            cmsStatusRes = new CMSStatusRes(key, cMSStatusData);
        } catch (Exception e) {
            MainApplication.appendLogWithId("GetCMSStatusRes failed", NormalDefine.STRING_RBS_LOG_ID);
        }

        return cmsStatusRes;
    }

    /**
     * Builds one RoomStatus per roomStatusList entry, pairing a RoomInfo with that entry's
     * roomStatus value. Every exception is caught, so any failure returns null.
     */
    public static GetRoomStatusRes GetRoomStatusParser(String data) {
        JSONObject root;
        GetRoomStatusRes getRoomStatusRes = null;
        StringTransformer stringTransformer = new StringTransformer();
        try {
            root = new JSONObject(data);
            ArrayList<RoomStatus> roomStatusArrayList = new ArrayList<>();
            JSONArray roomStatusListJsonArray = root.getJSONArray("roomStatusList");
            // Each entry must have roomId and roomStatus. Unlike the other parsers, roomStatus has
            // no default of 0 here, so a missing value fails the whole response.
            for (int i = 0; i < roomStatusListJsonArray.length(); i++) {
                JSONObject JsonObj = roomStatusListJsonArray.getJSONObject(i);
                String roomName = "";
                if (JsonObj.has("roomName")) {
                    roomName = JsonObj.getString("roomName");
                    // No local try here, so a decoding failure on one room name discards the whole
                    // list.
                    roomName = stringTransformer.hexToStringUnicode(roomName);
                }

                int roomIdentification = RBSValueDefine.IDENTIFICATION_NONE;
                if (JsonObj.has("roomIdentification")) {
                    roomIdentification = JsonObj.getInt("roomIdentification");
                }

                RoomInfo roomInfo = new RoomInfo(JsonObj.getString("roomId"), roomName, roomIdentification);
                RoomStatus roomStatus = new RoomStatus(roomInfo, JsonObj.getInt("roomStatus"));
                roomStatusArrayList.add(roomStatus);
            }
            // vId and pId are required and are read only after the loop. If either is missing, a
            // fully parsed room list is thrown away and null is returned.
            getRoomStatusRes = new GetRoomStatusRes(root.getString("vId"), root.getString("pId"), roomStatusArrayList);

        } catch (Exception e) {
            MainApplication.appendLogWithId("GetRoomStatusParser failed", NormalDefine.STRING_RBS_LOG_ID);
        }

        return getRoomStatusRes;
    }
}
