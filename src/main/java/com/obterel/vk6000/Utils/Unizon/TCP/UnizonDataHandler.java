/*
 * Answers JSON requests that arrive on a TCP connection, one object per received buffer. onData
 * reads "version" and "cmd" and builds a reply for login, device info, or storing, listing and
 * deleting CMS entries. sendCommandAck then encrypts the reply and frames it as hex before writing
 * it back on the same socket. m_loginKey is shared by both directions: it decrypts the
 * "remainedBuffer" payloads and encrypts every reply. CMS entries persist as one JSON string under
 * the CMS_IDX preference, and changes are also pushed to MainApplication.m_coapHandler.
 */
package com.obterel.vk6000.Utils.Unizon.TCP;

import android.util.Log;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.COAP.CmsData;
import com.obterel.vk6000.NetworkModule.COAP.CmsList;
import com.obterel.vk6000.NetworkModule.COAP.PreferenceModule;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnizonDataHandler implements OnDataReceivedListener {
    static String TAG = "UnizonDataHandler";
    /**
     * The login reply hands this out as sessionKey. Its bytes are passed with length 16 both to
     * decrypt payloads and to encrypt replies.
     */
    String m_loginKey = "<login-key-16ch>";
    final VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();

    @Override
    public void onConnection(Integer connectionId, Integer serverPort, InetSocketAddress remote) {
    }

    @Override
    public void onData(Integer connectionId, byte[] data, Socket socket) {
        // Uses the platform default charset and treats the whole buffer as one JSON object.
        final String dataStr = new String(data); //get raw data

        try {
            JSONObject jsonBody = new JSONObject(dataStr);
            JSONObject respBody = null;

            int version = jsonBody.getInt("version");
            int cmd = jsonBody.getInt("cmd");
            // Replaces the top hex digit of the command with C, e.g. cmd 0x0401 gives "0401", then
            // "401", then "C401". The result is always four hex characters, the two command bytes
            // of the frame.
            String cmdAck = "C" + String.format("%04X",cmd).substring(1);

            String strBody = "";

            if (cmd == UnizonValueDefine.CMD_LOGIN)
            {
                // Built as literal text rather than through JSONObject.
                strBody = "{\npasswordStatus: 1,\nsessionKey: "+ m_loginKey + ",\nerrorCode: 0\n}";
            }
            else if (cmd == UnizonValueDefine.CMD_GET_INFO) {
                respBody = new JSONObject();
                int errorCode = 0;
                respBody.put("errorCode", errorCode);

                JSONObject devInfo = new JSONObject();
                devInfo.put("appVersion", "4.0.393");
                ArrayList<String> dnsList = EthernetSettings.getDnsServers();
                String dns1 = "";
                String dns2 = "";
                // Missing DNS servers are sent as empty strings, and any server past the second is
                // ignored.
                if (dnsList.size() > 0)
                    dns1 = dnsList.get(0);
                if (dnsList.size() > 1)
                    dns2 = dnsList.get(1);
                devInfo.put("dns1", dns1);
                devInfo.put("dns2", dns2);
                TimeZone tz = TimeZone.getDefault();
                devInfo.put("timezone", tz.getID());
                devInfo.put("ethernetIpMode", EthernetSettings.getIpMode());
                devInfo.put("language", Locale.getDefault().getLanguage());
                devInfo.put("mac", MainApplication.m_ethernetSettings.getMacAddr());
                devInfo.put("netmask", EthernetSettings.getSubnetMask());
                devInfo.put("model", DeviceInfo.getDeviceName());
                devInfo.put("fwVersion", DeviceInfo.getFWVersion());
                devInfo.put("ipAddress", EthernetSettings.getIpAddress());
                devInfo.put("brightness", "");
                devInfo.put("gateway", EthernetSettings.getGateway());

                JSONObject jobjDevice = new JSONObject();
                jobjDevice.put("deviceInfo", devInfo);

                JSONArray jarr = new JSONArray();
                JSONObject attr = new JSONObject();
                JSONObject vwInfo = new JSONObject();

                String viewerName = "";
                // Without a running viewer that has current info, viewerName is sent empty.
                if (ViewerActivity.getInstance() != null  && ViewerActivity.getInstance().getCurrentViewerInfo() != null )
                {
                    viewerName = ViewerActivity.getInstance().getCurrentViewerInfo().getViewerName();
                    StringTokenizer st = new StringTokenizer(viewerName, "_");
                    if(st.hasMoreTokens()){
                        // skip the leading prefix, the second token holds the hex-encoded name
                        st.nextToken();
                        String encodedViewerName = st.nextToken();

                        StringTransformer st2 = new StringTransformer();
                        viewerName = st2.hexToStringUnicode(encodedViewerName);
                    }
                }
                vwInfo.put("viewerName",viewerName);
                attr.put("viewerInfo",vwInfo);
                // attr already holds a reference to vwInfo, so this key still appears in the list
                // entry: {"viewerInfo":{"viewerName":…,"key":"viewerInfo"}}.
                vwInfo.put("key","viewerInfo");
                jarr.put(attr);

                respBody.put("deviceInfo", jobjDevice);
                respBody.put("attributeList", jarr);
                strBody = respBody.toString();
            }else if(cmd == UnizonValueDefine.CMD_SET_CMS){
                int errorCode = 0;
                String strEncodeBody = jsonBody.getString("remainedBuffer");
                // An empty payload stores nothing and still answers errorCode 0.
                if(strEncodeBody.length() != 0) {
                    byte[] encryptedBytes = CommandParser.hexToBytes(strEncodeBody);
                    // Uses the same key and parameters as the encryption in sendCommandAck.
                    byte[] temp = ScrambleWrapper.getInstance().DecryptByBufWithKey(encryptedBytes, encryptedBytes.length, m_loginKey.getBytes(), 16, 1);
                    String cmsStr = new String(temp, 0, temp.length, "UTF-8");

                    CmsList oldCmsList = new CmsList();
                    String strCur = "";
                    try {
                        // If the integrity check fails, onData returns without sending any reply.
                        strCur = preferenceManager.getPreference(VKPreferenceManager.CMS_IDX);
                    } catch (FileIntegrityException e) {
                        return;
                    }
                    CmsData newCms = new CmsData();
                    newCms.parse(cmsStr);

                    CmsData updateCms = null;
                    if (!strCur.isEmpty()) {
                        oldCmsList.parse(strCur);
                        // Each stored entry whose MAC matches the new one, ignoring case, is
                        // replaced by a copy of it. A non-null updateCms records that at least one
                        // match happened.
                        for(int i = 0; i < oldCmsList.getCmsList().size(); i++){
                            if(oldCmsList.getCmsList().get(i).getMacAddr().equalsIgnoreCase(newCms.getMacAddr())){
                                Log.d(TAG,"Update data");
                                updateCms = new CmsData(newCms);
                                oldCmsList.replaceCms(i,updateCms);
                            }
                        }
                    }
                    if(updateCms != null){
                        preferenceManager.putPreference(VKPreferenceManager.CMS_IDX, oldCmsList.toJsonString());
                        MainApplication.m_coapHandler.updateCms(oldCmsList);
                        Log.e("setCms", oldCmsList.toJsonString());
                    }else{
                        // With no match, a new entry is accepted only when nothing is stored yet.
                        // For example, one stored entry with a different MAC gives errorCode -2
                        // and leaves storage unchanged.
                        if (oldCmsList.getCmsList().size() >= 1){
                            errorCode = -2;
                        }else{
                            CmsData idCms = new CmsData();
                            ArrayList<CmsData> arrData = oldCmsList.getCmsList();
                            if (arrData == null) {
                                arrData = new ArrayList<>();
                            }
                            if(arrData.isEmpty() == false) {
                                String id = arrData.get(0).getId();
                                if (id.equalsIgnoreCase("1")) {
                                    idCms.setId("2");
                                } else {
                                    idCms.setId("1");
                                }
                            }else{
                                idCms.setId("1");
                            }

                            try {
                                // A copy of the received entry is appended, persisted and pushed
                                // to the CoAP handler. A failure here is only printed, so the
                                // reply still carries errorCode 0.
                                arrData.add(new CmsData(newCms));
                                oldCmsList.setCmsList(arrData);
                                preferenceManager.putPreference(VKPreferenceManager.CMS_IDX, oldCmsList.toJsonString());
                                MainApplication.m_coapHandler.updateCms(oldCmsList);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                respBody = new JSONObject();
                respBody.put("errorCode", errorCode);
                strBody = respBody.toString();
            }else if(cmd == UnizonValueDefine.CMD_GET_CMS){
                VKPreferenceManager preferenceManager = VKPreferenceManager.getInstance();
                String strCur = "";
                try {
                    strCur = preferenceManager.getPreference(VKPreferenceManager.CMS_IDX);
                } catch (FileIntegrityException e) {
                    // A failed integrity check sends no reply, as in the set command.
                    return;
                }
                respBody = new JSONObject();
                respBody.put("errorCode", 0);
                // The stored string is returned as the "cms" array. Nothing stored gives [].
                JSONArray jarr = strCur.isEmpty() ? new JSONArray() : new JSONArray(strCur);
                respBody.put("cms", jarr);
                strBody = respBody.toString();
            }else if(cmd == UnizonValueDefine.CMD_DELETE_CMS){
                int errorCode = 0;
                String strEncodeBody = jsonBody.getString("remainedBuffer");
                if(strEncodeBody.length() != 0) {
                    byte[] encryptedBytes = CommandParser.hexToBytes(strEncodeBody);
                    byte[] temp = ScrambleWrapper.getInstance().DecryptByBufWithKey(encryptedBytes, encryptedBytes.length, m_loginKey.getBytes(), 16, 1);
                    String strTmp = new String(temp, 0, temp.length, "UTF-8");
                    JSONObject cmsJson = new JSONObject(strTmp);
                    String strId = cmsJson.getString("id");
                    // The result of deleteCmsById goes back to the client unchanged as errorCode.
                    errorCode = PreferenceModule.deleteCmsById(strId);
                }

                strBody = "{\nerrorCode: " + errorCode + "\n}";
            }

            // Commands with no branch leave strBody empty, so they get no reply.
            if (strBody.equals("") == false) {
                // the login reply carries the session key, so only its command code is logged
                Log.e("VK", "sendAck:" + (cmd == UnizonValueDefine.CMD_LOGIN ? cmdAck : strBody));
                sendCommandAck(cmdAck, version, strBody, m_loginKey, socket.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frame as hex: version (1 byte), ack code (2), encrypted length (8), header checksum (1),
     * then the encrypted content. The header totals HEADER_LEN, 12 bytes. For example, version 1,
     * "C401" and 32 encrypted bytes give the header 01 C4 01 0000000000000020 e6, since
     * 1+196+1+32=230=0xE6.
     */
    public static void sendCommandAck(String cmdAck, int version, String jsonContent, String key, OutputStream out) {

        byte[] contentEncodeBufTmp = ScrambleWrapper.getInstance().EncryptByBufWithKey(jsonContent.getBytes(), jsonContent.getBytes().length, key.getBytes(), 16, 1);

        // The length is that of the encrypted bytes, not of the JSON text. The byte counts are
        // doubled because each byte takes two hex digits.
        String strContentLen = lpad(Integer.toHexString(contentEncodeBufTmp.length), "0", UnizonValueDefine.PACKAGE_LEN * 2);

        String strVersion = lpad(Integer.toHexString(version), "0", UnizonValueDefine.VERSION_LEN *2);

        String strPackageTmp= strVersion + cmdAck + strContentLen;
        // The checksum covers only the header fields, not the content.
        String strCheckSum = lpad(Integer.toHexString(getStringChecksum(strPackageTmp)), "0", UnizonValueDefine.CHECKSUM_LEN * 2);
        StringBuilder sb = new StringBuilder();
        sb.append(strVersion).append(cmdAck).append(strContentLen);
        sb.append(strCheckSum).append(toHexString(contentEncodeBufTmp));

        // toHexString emits uppercase and Integer.toHexString lowercase, and hexToBytes accepts
        // both.
        byte[] output = hexToBytes(sb.toString());
        try {
            // Write errors are swallowed, so the caller cannot tell whether the reply went out.
            out.write(output);
            out.flush();
        }catch (Exception e){

        }
    }

    /**
     * Prepends seed until the length reaches len and never truncates. For example, "20" padded to
     * 16 gives "0000000000000020", and a string already longer is returned as it is.
     */
    public static String lpad(String str, String seed, int len) {
        String ret = str;
        while (ret.length() < len) {
            ret = seed + ret;
        }
        return ret;
    }

    /**
     * Two uppercase digits per byte. %02X treats a byte as unsigned, so -1 becomes "FF".
     */
    public static String toHexString(byte [] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte data : buffer) {
            sb.append(String.format("%02X", data));
        }

        return sb.toString();
    }

    /**
     * Adds each two-digit pair as a byte value and keeps the low 8 bits. For example, "01C401"
     * gives 1+196+1=198, which is 0xC6. An odd trailing digit is added on its own.
     */
    public static int getStringChecksum(String str) {
        int checksum = 0;
        for (int c1 = 0; c1 < str.length(); c1 += 2) {
            checksum += Integer.parseInt(str.substring(c1, (Math.min(c1 + 2, str.length()))), 16);
        }
        return checksum & 0xFF;
    }

    /**
     * Expects an even-length string of hex digits, and each pair becomes one byte.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    @Override
    public void onConnect(Integer connectionId, String host, int port) {
    }

    @Override
    public void onClose(Integer connectionId, String msg) {
    }

    @Override
    public void onError(Integer connectionId, String errorMsg) {
    }


}
