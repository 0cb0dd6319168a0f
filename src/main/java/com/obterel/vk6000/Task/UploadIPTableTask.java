/*
 * Uploads an XML IP mapping table to each listed box with an HTTPS multipart POST to
 * /cgi/iptable.cgi, then sorts each box by the reply it returns. doInBackground takes two lists:
 * the boxes to contact, and a caller-owned list of "not complete" boxes that it edits in place.
 * All failure text is gathered in failedMsg. onPreExecute takes a partial wake lock and shows the
 * progress dialog. onPostExecute or onCancelled then releases the lock, closes the dialog, and
 * either shows an alert or calls the listener, so the wake lock must be acquired before either of
 * them runs.
 */
package com.obterel.vk6000.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.MappingData;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.XML.VKDomParser;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.ProtocolWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class UploadIPTableTask extends AsyncTask<ArrayList<AbstractMap.SimpleEntry<Integer, String>>, Integer, String> {
    public static final String IP_TABLE_CGI_CMD = "/cgi/iptable.cgi";
    public static final String IP_TABLE_FILE_NAME = "IPMappingTable.xml";
    private OnTaskCompleted mListener;
    private ProgressDialog mProgressDialog;
    /**
     * Failure text gathered across all boxes. When it is empty, no failure was recorded, and that
     * decides which path onPostExecute takes.
     */
    private StringBuffer failedMsg = new StringBuffer();
    private PowerManager.WakeLock mWakeLock;
    private Activity mActivity;
    /**
     * When this is empty, the accKey form part is left out of the request body.
     */
    private String accessKey = "";
    private IpMappingRecord ipMappingRecord = null;
    /**
     * When this is null, the plain IP table is generated; otherwise the table is generated
     * together with this mapping data.
     */
    private MappingData mappingData = null;

    ArrayList<AbstractMap.SimpleEntry<Integer, String>> boxList;
    /**
     * Caller-supplied list that is changed in place. Replies with result 2 or 3 add the box, and
     * most failures remove it.
     */
    ArrayList<AbstractMap.SimpleEntry<Integer, String>> boxNotComplete;
    /**
     * Separator between the multipart parts. It must match the boundary named in the Content-Type
     * header.
     */
    final String BOUNDARY = "----LYOUL-85d43e6a84ea4d169614bba8281d8888-";

    public UploadIPTableTask(Activity activity, ProgressDialog pdialog, OnTaskCompleted listener, String ak, IpMappingRecord ipTable, MappingData aMappingData) {
        mProgressDialog = pdialog;
        mListener = listener;
        this.mProgressDialog.setTitle(MainApplication.getContext().getResources().getString(R.string.IDS_INFORMATION));
        if (mProgressDialog != null) {
            String loading = MainApplication.getContext().getResources().getString(R.string.IDS_LOADING);
            mProgressDialog.setMessage(loading);
        }
        this.accessKey = ak;
        this.ipMappingRecord = ipTable;
        mActivity = activity;
        mappingData = aMappingData;
    }

    @Override
    @SafeVarargs
    protected final String doInBackground(ArrayList<AbstractMap.SimpleEntry<Integer, String>>... lists) {
        Thread.currentThread().setName("DownloadTask");

        // lists[0] is the set of boxes to contact, keyed by id with the IP as value. lists[1] is
        // the not-complete list. Calling execute with fewer than two lists throws here.
        boxList = lists[0];
        boxNotComplete = lists[1];
        for (AbstractMap.SimpleEntry<Integer, String> boxEntry : boxList) {
            String ip = boxEntry.getValue();
            String ipstr = "https://" + ip + UploadIPTableTask.IP_TABLE_CGI_CMD;
            HttpsURLConnection conn = null;
            try {
                VKDomParser parser = new VKDomParser();
                String writeData;
                // The XML is rebuilt for every box inside the loop, even though its inputs do not
                // change between iterations.
                if (mappingData==null){
                    writeData = parser.generateIPTable(ipMappingRecord);
                }else{
                    writeData = parser.generateMappingData(ipMappingRecord, mappingData);
                }
                URL url = new URL(ipstr);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                // A 15-second connect timeout is set. No read timeout is set here, so reading the
                // reply uses the connection's default.
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // Body layout: an optional accKey part, then a file part named fileName carrying
                // IPMappingTable.xml as application/xml, then the closing boundary with a trailing
                // "--".
                if (!accessKey.isEmpty()) {
                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"accKey\"\r\n\r\n" + accessKey);
                    dos.writeBytes("\r\n");
                }
                dos.writeBytes("--" + BOUNDARY + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"fileName\";filename=\"" + UploadIPTableTask.IP_TABLE_FILE_NAME + "\"" + "\r\n");
                dos.writeBytes("Content-Type: application/xml" + "\r\n");
                dos.writeBytes("\r\n");
                // Only the XML is written as UTF-8 bytes. writeBytes keeps just the low byte of
                // each char, so header text must stay in the ASCII range.
                dos.write(writeData.getBytes("UTF-8"));
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");

                dos.flush();
                dos.close();

                // getResponseCode sends the request and blocks until the status line has been
                // read.
                int status = conn.getResponseCode();
                if (status == 200) {
                    //Get response
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byte[] response = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    inputStream.close();

                    if (response.length > 0) {
                        // Decoded with the platform default charset. Bodies that are empty or do
                        // not start with "A19" leave failedMsg and boxNotComplete unchanged for
                        // this box.
                        String strResponse = new String(response);
                        StringBuilder sb = new StringBuilder();
                        if (strResponse.startsWith("A19")) {
                            ProtocolInfo pi = new ProtocolInfo();
                            ProtocolWrapper protocolAPI = ProtocolWrapper.getInstance();
                            // A non-zero return means parsing failed. Its text comes from
                            // getJniErrorMsg, and the box is dropped from the not-complete list.
                            int protocolResult = protocolAPI.parseHttpData(pi, strResponse);

                            if (protocolResult != 0) {
                                sb.append(protocolAPI.getJniErrorMsg(protocolResult));
                                sb.append("\nID:" + boxEntry.getKey() + ", IP:" + ip);
                                MainApplication.appendLogWithId(sb.toString(), "10001062");
                                failedMsg.append(sb.toString());
                                if (boxNotComplete.contains(boxEntry))
                                    boxNotComplete.remove(boxEntry);
                            } else {
                                // Result 1 appends the upload-fail text and removes the box.
                                // Result 2 adds the box silently. Result 3 appends the ask-prompt
                                // text and adds the box. Result 4 appends the busy text and
                                // removes the box. Any other value changes nothing.
                                if (pi.getResult() == 1) {
                                    sb.append(MainApplication.getContext().getResources().getString(R.string.IDS_UPLOAD_FAIL));
                                    sb.append("\nID:" + boxEntry.getKey() + ", IP:" + ip);
                                    MainApplication.appendLogWithId(sb.toString(), "10001062");
                                    failedMsg.append(sb.toString());
                                    if (boxNotComplete.contains(boxEntry))
                                        boxNotComplete.remove(boxEntry);
                                } else if (pi.getResult() == 2) {
                                    if (!boxNotComplete.contains(boxEntry))
                                        boxNotComplete.add(boxEntry);
                                } else if (pi.getResult() == 3) {
                                    sb.append(MainApplication.getContext().getResources().getString(R.string.IDS_ASK_PROMPT));
                                    sb.append("\nID:" + boxEntry.getKey() + ", IP:" + ip);
                                    MainApplication.appendLogWithId(sb.toString(), "00001020");
                                    failedMsg.append(sb.toString());
                                    if (!boxNotComplete.contains(boxEntry))
                                        boxNotComplete.add(boxEntry);
                                } else if (pi.getResult() == 4) {
                                    sb.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_CONNECT_BUSY));
                                    sb.append("\nID:" + boxEntry.getKey() + ", IP:" + ip);
                                    MainApplication.appendLogWithId(sb.toString(), "10001063");
                                    failedMsg.append(sb.toString());
                                    if (boxNotComplete.contains(boxEntry))
                                        boxNotComplete.remove(boxEntry);
                                }
                            }
                        }
                    }

                } else {
                    // A non-200 status records the response message and IP, then break stops the
                    // loop. For boxes A, B, C where B returns 500, C is never contacted.
                    String strRes = conn.getResponseMessage();
                    failedMsg.append(strRes);
                    failedMsg.append(", IP:" + ip);
                    if (boxNotComplete.contains(boxEntry))
                        boxNotComplete.remove(boxEntry);
                    break;
                }

            } catch (UnsupportedEncodingException e1) {
                if (boxNotComplete.contains(boxEntry))
                    boxNotComplete.remove(boxEntry);
                e1.printStackTrace();
            } catch (SocketTimeoutException e) {
                // A timeout appends only the fail text, with no ID or IP, and leaves
                // boxNotComplete as it was.
                failedMsg.append(MainApplication.getContext().getResources().getString(R.string.IDS_UPLOAD_FAIL));
            } catch (IOException e) {
                failedMsg.append(MainApplication.getContext().getResources().getString(R.string.IDS_UPLOAD_FAIL));
                failedMsg.append("\nID:" + boxEntry.getKey() + ", IP:" + ip);
                if (boxNotComplete.contains(boxEntry))
                    boxNotComplete.remove(boxEntry);
                e.printStackTrace();
            } finally {
                // Runs on every path, including the break above, so each box's connection is
                // released before the next one.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while uploads continue with the screen off.
        // It is tagged with the class name.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();

        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Switches the dialog to determinate mode on a 0 to 100 scale, so published values are
        // read as percentages.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {

        // Releases the lock taken in onPreExecute, which AsyncTask always runs before this method.
        mWakeLock.release();

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // With failures and an empty not-complete list, only an alert shows failedMsg and the
        // listener is not called. Otherwise the listener receives failedMsg, which is an empty
        // string when nothing failed.
        if (!failedMsg.toString().isEmpty()) {
            if (boxNotComplete.isEmpty()) {
                Log.e("VK", "DOWNLOAD BOX NOT FOUND");
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                View alertDialogView = layoutInflater.inflate(R.layout.dialog_alert, null);
                TextView textView = alertDialogView.findViewById(R.id.alertMsg);
                textView.setText(failedMsg.toString());
                String ok = MainApplication.getContext().getResources().getString(R.string.IDS_OK);
                builder.setView(alertDialogView).setNeutralButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                // The dialog is shown only while the activity is alive. Showing it on a finishing
                // or destroyed window would throw.
                if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    dialog.show();
                }
            } else {
                mListener.onTaskCompleted(failedMsg.toString());
            }
        } else {
            mListener.onTaskCompleted(failedMsg.toString());
        }
        mProgressDialog = null;
    }

    @Override
    protected void onCancelled(String s) {

        // The cancel path always shows the alert, even when failedMsg is empty. It also clears
        // boxList, which is the caller's own list, in place.
        mWakeLock.release();

        mProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        View alertDialogView = layoutInflater.inflate(R.layout.dialog_alert, null);
        TextView textView = alertDialogView.findViewById(R.id.alertMsg);
        textView.setText(failedMsg.toString());

        String ok = MainApplication.getContext().getResources().getString(R.string.IDS_OK);
        builder.setView(alertDialogView).setNeutralButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            dialog.show();
        }

        mProgressDialog = null;
        boxList.clear();
        super.onCancelled(s);
    }
}
