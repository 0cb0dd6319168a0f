/*
 * Runs a loop that takes raw TCP chunks from the shared receive queue, hands them to the native
 * TCPProcessWrapper, and turns each frame it returns into protocol records. Each frame is decoded
 * according to its encryption format, using the control box that matches the sender IP (a stored
 * key table, or circle encoding). The decoded text is split into newline-separated lines, and
 * ProtocolWrapper parses each line into a ProtocolInfo. The record's data type then picks a
 * reaction: a Message to the TCPClient handler, a packet-handler callback, a UI-object update
 * posted to ViewerActivity's UI thread, an RBS dialog action, or an app log entry. After each
 * chunk, a keep-alive echo goes to the keep-alive listener if bSendEcho is still true.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.CircleEncoder;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.ProtocolWrapper;
import com.obterel.vk6000.Utils.RBSUtils.RBSDialogHandler;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONObject;
import com.obterel.vk6000.Utils.MessageCodeDefine;

/**
 * Runnable meant to be run on its own thread, bound to the single TCPClient passed in; that
 * client's handler, packet handlers and keep-alive listener receive every result.
 */
public class TCPParsingThread implements Runnable{
    /**
     * Loop flag: run() sets it true on entry. The outer loop, and the per-object loop for type 28,
     * end once another thread sets it false.
     */
    public boolean mRun = false;

    private TCPClient mTCPClient = null;
    private String m_uuid = null;

    public TCPParsingThread(TCPClient client) {
        mTCPClient = client;
        // Keeps the first eight characters of the installation id; substring(0,8) throws
        // StringIndexOutOfBoundsException if that id is shorter than eight characters.
        m_uuid = Installation.id(MainApplication.getContext()).substring(0,8);
    }

    @Override
    public void run() {
        mRun = true;
        // Decides whether one keep-alive echo follows the chunk. It is reset to true for each
        // chunk. Types 163 and 177 with a nonzero result clear it, and so do types 132, 17, 12,
        // 133, 7 and 8. Any other type in the default group sets it back to true, so the last such
        // line in the chunk decides.
        boolean bSendEcho = true;
        // TCPProcessWrapper is a process-wide instance whose native methods are synchronized, so
        // this thread and any sender calling it never overlap; the other helpers are also obtained
        // through getInstance() once, before the loop.
        TCPProcessWrapper tcpProcessWrapper = TCPProcessWrapper.getInstance();
        StringTransformer strT = new StringTransformer();
        TCPMessageQueue tcpMessageQueue = TCPMessageQueue.getInstance();
        ProtocolWrapper protocolWrapper = ProtocolWrapper.getInstance();
        ScrambleWrapper scrambleWrapper = ScrambleWrapper.getInstance();
        ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();

        // pollRecvMsg() does not block here; when it returns null, the loop simply goes round
        // again.
        while(mRun) {
            bSendEcho = true;

            TCPMessage suspiciousMessage = null;

            if((suspiciousMessage = tcpMessageQueue.pollRecvMsg()) != null) {
                byte[] recvdat = suspiciousMessage.getBuffer();
                int recvLen = suspiciousMessage.getRecvLength();
                TCPParseInfo[] tpInfoArray = null;
                // Only the first recvLen bytes of the buffer are meant as payload. A null result
                // means there is no frame to handle, and continue then also skips the keep-alive
                // step at the end of the chunk. One chunk may yield several frames, each handled
                // in turn.
                tpInfoArray = tcpProcessWrapper.addDataToQueue(recvdat, recvLen);
                if(tpInfoArray == null) {
                    continue;
                }
                for(TCPParseInfo tpinfo : tpInfoArray) {
                    // Looked up again for every frame using the sender IP, with the second
                    // argument passed as 2. If no box matches, the frame is skipped; if several
                    // match, the first is used.
                    ArrayList<ControlBox> boxArray = controlBoxBook.getBoxByIp(suspiciousMessage.getIp(), 2);
                    if(boxArray.isEmpty()) continue;
                    ControlBox cbox = boxArray.get(0);
                    // Null frames, and frames without a payload, are skipped only after the box
                    // lookup has already run.
                    if(tpinfo == null || tpinfo.dataContent == null) continue;
                    String decryptData = null;

                    try {

                        // Format 1 needs the box's key table. In this class it is set only by a
                        // format-2 frame with ctrlCode 132, so format-1 frames that arrive before
                        // such a frame are dropped.
                        if(tpinfo.encryptFmt == 1){
                            if(cbox.getKeyTable() == null) {
                                Log.d("VK", "box.getKeyTable() == null");
                                continue;
                            }
                            byte[] resBytes = scrambleWrapper.decryptData(tpinfo.dataContent, cbox.getKeyTable());
                            // A null result from decryption drops the frame without any log entry.
                            if(resBytes==null) continue;
                            decryptData = new String(resBytes, 0, resBytes.length,"UTF-8");
                        }
                        else if (tpinfo.encryptFmt == 2){
                            // Circle-encoded message, decoded in place.
                            byte[] tmpDataContent = tpinfo.dataContent;
                            // The fixed key string and the 'A' and 'D' arguments are passed to the
                            // encoder as they stand. Only nInfoLeng bytes are decoded, and they
                            // are changed in place inside tpinfo.dataContent. The string built
                            // next, however, covers the whole array.
                            String encryString = "5/4cj/6";
                            CircleEncoder.circleEncodeHandle(encryString, tmpDataContent, tpinfo.nInfoLeng, 'A', 'D');
                            decryptData = new String(tmpDataContent, 0, tmpDataContent.length, "UTF-8");

                            if(tpinfo.ctrlCode==132){   // carries the key table
                                // Only the first field containing "table=" is used, and every
                                // "table=" inside it is removed before hex conversion. Like any
                                // frame, this decoded text still goes on to line parsing below.
                                String[] srArray = decryptData.split(";");
                                for(String str : srArray) {
                                    if(str.contains("table=")) {
                                        byte[] keyTable = strT.hexStringToByteArray(str.replace("table=", ""));
                                        cbox.setKeyTable(keyTable);
                                        break;
                                    }
                                }
                            }else if(tpinfo.ctrlCode==133){
                                // ctrlCode 133 sends the same empty-list NEW_VIEWER_SYNC_DONE as
                                // type 164 below, and the decoded text is still parsed line by
                                // line afterwards.
                                Message msg = new Message();
                                msg.what = MessageCodeDefine.NEW_VIEWER_SYNC_DONE;
                                msg.obj = new ArrayList<CGIResult>();
                                mTCPClient.getHandler().sendMessage(msg);
                            }
                        }
                        else {
                            // Any encryption format other than 1 or 2 drops the frame.
                            continue;
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this handler covers a case
                        // the standard charset guarantees will not occur.
                        decryptData = null;
                        Log.d("VK", "RECEIVE TCP MSG:QQQ");
                        e.printStackTrace();
                    }
                    ArrayList<String> sendMsgList = new ArrayList<>();
                    // Splits on newlines and drops the delimiters; consecutive newlines produce no
                    // tokens, so "a\n\nb" yields "a" and "b".
                    StringTokenizer decryptMsg = new StringTokenizer(decryptData, "\n", false);
                    while (decryptMsg.hasMoreElements()) {
                        sendMsgList.add(decryptMsg.nextToken());
                    }
                    String[] arry = new String[sendMsgList.size()];
                    arry = sendMsgList.toArray(arry);
                    // A line is parsed only if it differs from the line right after it, so for
                    // ["A","A","B"] index 0 is skipped and indexes 1 and 2 are parsed. Only
                    // adjacent repeats collapse; for ["A","B","A"] all three are parsed.
                    for(int i = 0; i < arry.length; i++) {
                        // skip empty lines and lines repeated by the next one
                        if(!arry[i].isEmpty() && (i == arry.length - 1 || arry[i].compareTo(arry[i+1]) != 0)) {

                            int nRet = 0;
                            // Each line gets a fresh ProtocolInfo that carries the sender IP.
                            // parseHttpData fills it and returns 0 on success; any other value is
                            // turned into text by getJniErrorMsg and written to the app log.
                            ProtocolInfo info = new ProtocolInfo();
                            info.setIp(suspiciousMessage.getIp());
                            nRet = protocolWrapper.parseHttpData(info, arry[i]);
                            int pType=info.getDataType();

                            if (nRet == 0) {

                                // Type 163: a nonzero result sends CONNECT_DONE carrying that
                                // error code and suppresses the echo. A zero result notifies the
                                // connect packet handler and leaves the echo flag as it is.
                                if (pType == 163) {
                                    if (info.getResult() != 0) {
                                        ArrayList<CGIResult> reArray = new ArrayList<>();
                                        CGIResult re = new CGIResult();
                                        re.setIp(info.getIp());
                                        re.setErrCode(info.getResult());
                                        Message msg = new Message();
                                        msg.what = MessageCodeDefine.CONNECT_DONE;
                                        reArray.add(re);
                                        msg.obj = reArray;
                                        mTCPClient.getHandler().sendMessage(msg);
                                        bSendEcho=false;
                                    } else {
                                        mTCPClient.mConnectPacketHandler.receivePacket();
                                    }

                                } else if (pType == 162) {
                                    // Type 162 only notifies the clear-message packet handler; the
                                    // echo flag is unchanged.
                                    mTCPClient.mClearMsgPacketHandler.receivePacket();

                                } else if (pType == 160) {
                                    if (mTCPClient.getHandler()!=null) {
                                        // Derives the object id from the last path segment of
                                        // shId, cut at its last underscore. For "dir/abc_12": pos
                                        // is 3, finName is "abc_12", objId is "abc". Without '/',
                                        // pos is -1 and the whole string is used. Without '_',
                                        // substring(0,-1) throws, the catch below absorbs it, and
                                        // no message is sent.
                                        int pos=info.getShId().lastIndexOf("/");
                                        try {
                                            String finName=info.getShId().substring(pos+1);
                                            String objId=finName.substring(0, finName.lastIndexOf("_"));
                                            if (objId!=null) {
                                                Bundle bund=new Bundle();
                                                bund.putString("objId", objId);
                                                Log.e("expireTimeBund", info.getExpTime() + " " + objId);
                                                bund.putInt("expireTime", info.getExpTime());

                                                // On success the list stays empty. On failure it
                                                // holds one CGIResult with the error code and the
                                                // same object name, recomputed the same way.
                                                // RUN_PROG_DONE carries the list, plus a bundle
                                                // holding objId and expireTime.
                                                ArrayList<CGIResult> re = new ArrayList<>();
                                                if (info.getResult() != 0) {
                                                    CGIResult cgi = new CGIResult();
                                                    cgi.setIp(info.getIp());
                                                    cgi.setErrCode(info.getResult());

                                                    pos = info.getShId().lastIndexOf("/");
                                                    finName = info.getShId().substring(pos + 1);
                                                    String auxMsg = finName.substring(0, finName.lastIndexOf("_"));
                                                    cgi.setAuxMsg(auxMsg);
                                                    re.add(cgi);
                                                }

                                                Message msg = new Message();
                                                msg.what = MessageCodeDefine.RUN_PROG_DONE; // update Progress
                                                msg.obj = re;
                                                msg.setData(bund);
                                                mTCPClient.getHandler().sendMessage(msg);
                                            } else {
                                                MainApplication.appendLog("Run program done failed(\"" + objId + "\")");
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        Log.d("VK", "RunProgTCPonProgressUpdate" + info.getObjId() + info.getDataContent());
                                    }

                                } else if(pType == 177) {
                                    // Type 177: only a nonzero result reacts, sending
                                    // CONNECT_TCP_ERROR with errCode set to pType, that is 177,
                                    // and suppressing the echo.
                                    if (info.getResult() != 0) {
                                        ArrayList<CGIResult> reArray = new ArrayList<>();
                                        CGIResult re = new CGIResult();
                                        re.setIp(info.getIp());
                                        re.setErrCode(pType);
                                        Message msg = new Message();
                                        msg.what = MessageCodeDefine.CONNECT_TCP_ERROR;
                                        reArray.add(re);
                                        msg.obj = reArray;
                                        mTCPClient.getHandler().sendMessage(msg);
                                        bSendEcho=false;
                                    }
                                } else if(pType == 164) {
                                    // Type 164 sends NEW_VIEWER_SYNC_DONE with an empty result
                                    // list; the echo flag is unchanged.
                                    Message msg = new Message();
                                    msg.what = MessageCodeDefine.NEW_VIEWER_SYNC_DONE;
                                    msg.obj = new ArrayList<CGIResult>();
                                    mTCPClient.getHandler().sendMessage(msg);
                                } else if(pType == 30) {
                                    // Type 30 is ignored unless the RBS floating button is
                                    // running. The payload is hex text with ';' removed. Once
                                    // decoded, it must be JSON with "response" (itself JSON text),
                                    // "cmsIndex" and "errcode". An errcode of 0 passes the
                                    // response and its feedbackMode to RBSDialogHandler. Any other
                                    // errcode dismisses the loading dialog and logs the code. A
                                    // missing key or malformed text logs a parse failure.
                                    if(MainApplication.isRbsFloatingBtnRunning()) {
                                        String hexString = info.getDataContent().replace(";", "");
                                        StringTransformer hexTransformer = new StringTransformer();
                                        String testInfo = hexTransformer.hexToString(hexString);
                                        Log.e("PROTOCOL_TYPE_RBS_INFO", testInfo);

                                        try {
                                            JSONObject jsonObjs = new JSONObject(testInfo);
                                            String strResponse = jsonObjs.getString("response");
                                            int cmsIndex = jsonObjs.getInt("cmsIndex");
                                            int errCode = jsonObjs.getInt("errcode");
                                            if (errCode == 0) {
                                                JSONObject responseObj = new JSONObject(strResponse);
                                                int feedbackMode = responseObj.getInt("feedbackMode");

                                                RBSDialogHandler.rbsMessageBehavior(responseObj, feedbackMode, cmsIndex);
                                            } else {
                                                MainApplication.DismissRbsLoadingDialogSafety();
                                                String errMsg = "RBS Info failed, error code : " + errCode + " cmsIndex : " + cmsIndex;
                                                MainApplication.appendLogWithId(errMsg, NormalDefine.STRING_RBS_LOG_ID);
                                            }


                                        } catch (Exception e) {
                                            MainApplication.appendLogWithId("RBS Info parse failed", NormalDefine.STRING_RBS_LOG_ID);
                                        }
                                    }
                                } else if(pType == 31) {
                                    // Type 31 uses the same hex decoding as type 30 and passes the
                                    // text to rbsNotifyBehavior, again only while the RBS floating
                                    // button is running.
                                    if(MainApplication.isRbsFloatingBtnRunning()) {
                                        String hexString = info.getDataContent().replace(";", "");
                                        StringTransformer hexTransformer = new StringTransformer();
                                        RBSDialogHandler.rbsNotifyBehavior(hexTransformer.hexToString(hexString));
                                    }
                                } else {
                                    // msg stays null unless a branch below creates it, and only a
                                    // non-null msg is sent at the end. re is preset with the IP
                                    // and errCode equal to pType, and some branches add errMsg.
                                    Message msg = null;
                                    ArrayList<CGIResult> reArray = new ArrayList<>();
                                    CGIResult re = new CGIResult();
                                    re.setIp(info.getIp());
                                    re.setErrCode(pType);
                                    // Object-update types: an objId of 0 means there is no target,
                                    // so nothing is done.
                                    if (pType == 1 || pType == 2 || pType == 3 || pType == 4
                                            || pType == 9 || pType == 10 || pType == 11
                                            || pType == 16 || pType == 18
                                            || pType == 26 || pType == 27) {
                                        if (info.getObjId() != 0) {
                                            // object fd000001 goes to the log
                                            if ("fd000001".equalsIgnoreCase(Integer.toHexString(info.getObjId()))) {
                                                MainApplication.appendLog(info.getDataContent());
                                            } else {
                                                // Objects are looked up by lowercase hex with no
                                                // leading zeros; objId 0x00AB12 becomes "ab12", and
                                                // negative ids give eight hex digits.
                                                UIObject uiObj = ViewerActivity.getInstance().objectBook.lookupUIObject(Integer.toHexString(info.getObjId()));
                                                if(uiObj != null) {
                                                    final UIObject uiiFrame = uiObj;
                                                    // Runs later on the UI thread, using the info
                                                    // captured for this line. Every line builds its own
                                                    // ProtocolInfo, so later lines do not change it.
                                                    // Types 10 and 26 are decoded from hex to text, and
                                                    // types 11 and 27 from hex as unicode. For 26 and
                                                    // 27, "msg=" is removed first. Other types pass the
                                                    // content unchanged, and null content skips the
                                                    // update.
                                                    ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            StringTransformer strTformer = new StringTransformer();
                                                            String content = info.getDataContent();
                                                            if (content == null) {
                                                                return;
                                                            }
                                                            if (pType == 10) {
                                                                content = strTformer.hexToString(info.getDataContent());
                                                            } else if (pType == 11) {
                                                                content = strTformer.hexToStringUnicode(info.getDataContent());
                                                            } else if (pType == 26) {
                                                                content = strTformer.hexToString(info.getDataContent().replace("msg=", ""));
                                                            } else if (pType == 27) {
                                                                content = strTformer.hexToStringUnicode(info.getDataContent().replace("msg=", ""));
                                                            }
                                                            info.setDataContent(content);
                                                            info.setDataType(pType);
                                                            uiiFrame.updateContent(info);
                                                        }
                                                    });
                                                }else{
                                                    Log.d("VK", "Object is null");
                                                }
                                            }
                                        }
                                    } else if (pType == 132) {
                                        // Type 132 sends BUSY_CLEAR, whose re has errCode 132, and
                                        // suppresses the echo.
                                        msg = new Message();
                                        msg.what = MessageCodeDefine.BUSY_CLEAR;
                                        bSendEcho=false;
                                    } else if (pType == 17) {
                                        msg = new Message();
                                        msg.what = MessageCodeDefine.SHOW_ALERT;
                                        // Type 17 builds the alert text from two string resources
                                        // and the data content. For content "404" it reads "<fail
                                        // text>, <response-code label>: 404".
                                        StringBuffer temp = new  StringBuffer();
                                        String errorMsg=MainApplication.getContext().getResources().getString(R.string.IDALERT_FAIL_TO_CONNECT_LANDEVICE);
                                        String responseCode=MainApplication.getContext().getResources().getString(R.string.IDALERT_RESPONSE_CODE)+": ";
                                        temp.append(errorMsg).append(", ").append(responseCode).append(info.getDataContent());
                                        re.setErrMsg(temp.toString());
                                        bSendEcho=false;
                                    } else if (pType == 28) {
                                        // Type 28 applies the command to every object in the book
                                        // on this thread, holding the lock of the objects list so
                                        // other code that synchronizes on it waits. Every 100th
                                        // object triggers a type-153 echo while bSendEcho is true,
                                        // so 250 objects give echoes at 100 and 200. Clearing mRun
                                        // stops the pass early.
                                        ViewerActivity ins = ViewerActivity.getInstance();
                                        if (ins.objectBook != null) {
                                            synchronized (ins.objectBook.getObjects()){
                                                int iloop = 0;
                                                for (UIObject uio : ins.objectBook.getObjects()) {
                                                    iloop++;
                                                    if (!mRun) { break;}
                                                    // keep the connection alive during long updates
                                                    if (iloop % 100 == 0) {
                                                        TCPClient.MessageCallback callbackPacketHandler = mTCPClient.getKeepAliveListener();
                                                        if (callbackPacketHandler != null && bSendEcho) {
                                                            ProtocolInfo pkInfo = new ProtocolInfo();
                                                            pkInfo.setIp(suspiciousMessage.getIp());
                                                            pkInfo.setDataType(153);
                                                            callbackPacketHandler.callbackMessageReceiver(pkInfo);
                                                        }
                                                    }
                                                    uio.changeUIByCommand(info.getDataContent(), ins.objectBook.getCondVersion());
                                                }
                                            }
                                        }
                                    } else if (pType == 29) {
                                        // Type 29 looks up two objects: the source by objId in
                                        // hex, and the target by the data content used as an id.
                                        // The update is posted only when the target exists and
                                        // either the source exists or objId is 0.
                                        UIObject uiObj = ViewerActivity.getInstance().objectBook.lookupUIObject(Integer.toHexString(info.getObjId()));
                                        final UIObject uiiFrame = ViewerActivity.getInstance().objectBook.lookupUIObject(info.getDataContent());
                                        if (uiiFrame != null && (uiObj != null || info.getObjId() == 0)) {
                                            ViewerActivity.getInstance().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uiiFrame.updateContent(info);
                                                }
                                            });
                                        }
                                    } else if (pType == 12) {
                                        // Decides whether to show the ethernet device error. An
                                        // empty stored preference means show it. Otherwise
                                        // Boolean.valueOf applies, which is true only for "true"
                                        // in any case. A FileIntegrityException turns the alert
                                        // off.
                                        boolean showAlert = true;
                                        VKPreferenceManager prefManager = VKPreferenceManager.getInstance();
                                        try {
                                            String preference = prefManager.getPreference(VKPreferenceManager.SHOW_ETHERNET_DEVICE_ERROR_IDX);
                                            if ("".equals(preference)) {
                                                showAlert = true;
                                            } else {
                                                showAlert = Boolean.valueOf(preference);
                                            }
                                        } catch (FileIntegrityException e) {
                                            showAlert = false;
                                        }
                                        if (showAlert) {
                                            msg = new Message();
                                            ArrayList<String> respValue = new ArrayList<>();
                                            // convertErrorString fills respValue, and only a
                                            // two-element result is used: the first element as an
                                            // integer alert level, the second as the message text.
                                            // Levels 1, 2 and 3 map to INFO, WARNING and ERROR,
                                            // and any other level to LOG.
                                            boolean calledFromRBS = strT.convertErrorString(info.getDataContent(), respValue);
                                            if(2 == respValue.size()) {
                                                info.setAlertLevel(Integer.valueOf(respValue.get(0)));
                                                // When the error came from RBS, the raw content is
                                                // logged before setDataContent replaces it with the
                                                // message text.
                                                if(calledFromRBS) {
                                                    MainApplication.appendLog(info.getDataContent());
                                                }
                                                info.setDataContent(respValue.get(1));
                                                if(info.getObjId() != 0 && "fd000001".equalsIgnoreCase(Integer.toHexString(info.getObjId())) && info.getAlertLevel() > 0) {
                                                    MainApplication.appendLog(info.getDataContent());
                                                }

                                                if(info.getAlertLevel() == 1) {
                                                    msg.what = MessageCodeDefine.LEVEL_INFO;
                                                } else if(info.getAlertLevel() == 2) {
                                                    msg.what = MessageCodeDefine.LEVEL_WARNING;
                                                } else if(info.getAlertLevel() == 3) {
                                                    msg.what = MessageCodeDefine.LEVEL_ERROR;
                                                } else {
                                                    msg.what = MessageCodeDefine.LEVEL_LOG;
                                                }
                                                re.setErrMsg(info.getDataContent());

                                            }
                                        }
                                        // Type 12 always suppresses the echo, whether or not an
                                        // alert was shown.
                                        bSendEcho=false;
                                    } else if (pType == 133 || pType == 7 || pType == 8) {
                                        // Types 133, 7 and 8 send KEEP_ALIVE_DONE and suppress the
                                        // echo.
                                        msg = new Message();
                                        msg.what = MessageCodeDefine.KEEP_ALIVE_DONE;
                                        bSendEcho=false;
                                    } else {
                                        // Any other type re-enables the echo, even if an earlier
                                        // line in this chunk had cleared it.
                                        bSendEcho=true;
                                    }

                                    // msg is still null for the object-update types, for 28 and
                                    // 29, and for 12 when alerts are off, so nothing is sent for
                                    // them.
                                    if (msg != null) {
                                        reArray.add(re);
                                        msg.obj = reArray;
                                        mTCPClient.getHandler().sendMessage(msg);
                                    }
                                }
                            }else{
                                // parse TCP error, show in log.
                                MainApplication.appendLog(protocolWrapper.getJniErrorMsg(nRet));
                            }
                        }
                    }
                }

                // Runs once per chunk, after all its frames. It sends a type-153 ProtocolInfo with
                // the sender IP, the same packet type 28 sends mid-loop, when a listener exists
                // and the flag survived every line.
                TCPClient.MessageCallback keepAliveHandler=mTCPClient.getKeepAliveListener();
                if (keepAliveHandler!=null && bSendEcho) {
                    ProtocolInfo pkInfo = new ProtocolInfo();
                    pkInfo.setIp(suspiciousMessage.getIp());
                    pkInfo.setDataType(153);
                    keepAliveHandler.callbackMessageReceiver(pkInfo);
                }
            }
        }
    }
}
