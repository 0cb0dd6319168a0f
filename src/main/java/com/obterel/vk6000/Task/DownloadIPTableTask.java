/*
 * Downloads an IP mapping table from each control box in a list over HTTPS, as a background task
 * that shows a progress dialog and holds a partial wake lock while it runs. doInBackground posts
 * to each box's CGI path. It then either hands an XML reply to the parser with the box's
 * IpMappingRecord, or decodes a protocol reply whose result decides whether the box stays in the
 * caller's boxNotComplete list. Error text from failing boxes gathers in failedMsg. After the
 * loop, onPostExecute or onCancelled runs on the UI thread, releases the lock taken in
 * onPreExecute, and either shows failedMsg in an alert or hands it to the listener.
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
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Module.XML.VKDomParser;
import com.obterel.vk6000.NetworkModule.HTTP.MySSLSocketFactory;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.ProtocolWrapper;
import com.obterel.vk6000.Utils.PunycodeConverterWrapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Takes two lists of (box id, address) pairs as execute arguments; doInBackground returns null, so
 * onPostExecute always receives null as its result.
 */
public class DownloadIPTableTask extends
        AsyncTask<ArrayList<AbstractMap.SimpleEntry<Integer, String>>, Integer, String> {

    private ProgressDialog mProgressDialog;
    private OnTaskCompleted mListener;
    private Activity mActivity;
    /**
     * Boxes to download from, taken from params[0]; it is the caller's own list object, so the
     * clear() in onCancelled empties the caller's list too.
     */
    ArrayList<AbstractMap.SimpleEntry<Integer, String>> boxList;
    /**
     * Taken from params[1] and edited in place: boxes are added or removed according to each
     * reply. Whether it ends up empty decides, in onPostExecute, between showing an alert and
     * calling the listener.
     */
    ArrayList<AbstractMap.SimpleEntry<Integer, String>> boxNotComplete;
    /**
     * Entries are appended with no separator between them, each ending with ", IP:" and the box
     * address; an empty buffer means no failure was recorded.
     */
    private StringBuffer failedMsg = new StringBuffer();
    /**
     * Sent as the accKey form field, and only when it is non-empty.
     */
    private String accessKey = "";
    /**
     * Acquired in onPreExecute and released in either onPostExecute or onCancelled, whichever
     * AsyncTask runs.
     */
    private PowerManager.WakeLock mWakeLock;

    public static final String IP_TABLE_CGI_CMD ="/cgi/iptable.cgi";

    /**
     * Sets the dialog's title and loading message here; the dialog itself is shown only later, in
     * onPreExecute.
     */
    public DownloadIPTableTask(Activity activity, ProgressDialog progressDialog,
                               OnTaskCompleted l, String accessKey) {
        mProgressDialog = progressDialog;
        mListener = l;
        mProgressDialog.setTitle(MainApplication.getContext().getResources().
                getString(R.string.IDS_INFORMATION));
        if(mProgressDialog != null) {
            String msg = MainApplication.getContext().getResources().getString(R.string.IDS_LOADING);
            mProgressDialog.setMessage(msg);
        }
        this.accessKey = accessKey;
        mActivity = activity;
    }

    @SafeVarargs
    @Override
    protected final String doInBackground(ArrayList<AbstractMap.SimpleEntry<Integer, String>>... params) {
        Thread.currentThread().setName("DownloadIPTableTask");
        // Callers must pass at least two lists; with only one, reading params[1] throws
        // ArrayIndexOutOfBoundsException.
        boxList = params[0];
        boxNotComplete = params[1];
        IpMappingRecord record = null;

        HttpPost httppost;
        // Shared singleton table whose records are handed to the XML parser, so results reach
        // other code through this table rather than through the return value.
        IpMappingTable table = IpMappingTable.getInstance();
        for(AbstractMap.SimpleEntry<Integer, String> box : boxList) {
            String ip = box.getValue();
            String host = ip;

            // Non-IP host names go through PunycodeConverterWrapper before the URL is built, while
            // every message keeps the original ip string.
            if(!EthernetSettings.isIPAddress(ip)){
                PunycodeConverterWrapper converterWrapper = new PunycodeConverterWrapper();
                host = converterWrapper.Convert(ip);
            }
            String url = "https://" + host + IP_TABLE_CGI_CMD;
            httppost = new HttpPost(url);
            HttpClient myHttpClient = MySSLSocketFactory.createMyHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // With an empty key the form body carries no fields at all.
            if(!accessKey.isEmpty()) {
                nameValuePairs.add(new BasicNameValuePair("accKey", accessKey));
            }
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Network failures from execute arrive as IOException subclasses and are handled
                // by the catch blocks below, after which the loop moves on to the next box.
                HttpResponse response = myHttpClient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                // Any status other than 200 uses the error body as message text and drops the box
                // from boxNotComplete.
                if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                    failedMsg.append(EntityUtils.toString(response.getEntity()))
                            .append(", IP:").append(ip);
                    if(boxNotComplete.contains(box)) {
                        boxNotComplete.remove(box);
                    }
                    // an error reply ends the download loop
                    break;
                } else {
                    HttpEntity entity = response.getEntity();
                    long fullSize = entity.getContentLength();
                    InputStream in = entity.getContent();
                    BufferedInputStream bis = new BufferedInputStream(in);
                    byte[] buff = new byte[1024*4];
                    // Marks the stream start so that, for an XML reply, reset() can rewind past
                    // the bytes read here for the protocol check.
                    bis.mark(2);
                    // Reads up to 4096 bytes. An empty reply, where read returns -1, is skipped
                    // with no message and leaves boxNotComplete unchanged.
                    if(bis.read(buff) != -1) {
                        // When the task has been cancelled, the stream is closed and cancel(true)
                        // is called; AsyncTask then runs onCancelled instead of onPostExecute.
                        if(isCancelled()){
                            bis.close();
                            cancel(true);
                        }
                        // first two bytes 'A' '1' mark protocol data, otherwise the reply is the XML table
                        if (buff[0] == 65 && buff[1] == 49) {
                            ProtocolInfo protInfo = new ProtocolInfo();
                            ProtocolWrapper wrapper = ProtocolWrapper.getInstance();
                            // The whole 4096-byte buffer becomes the string given to
                            // parseHttpData. A returned code of 0 means protInfo is read below;
                            // any other code is turned into text by getJniErrorMsg.
                            String protocolData = new String(buff);
                            StringBuilder result = new StringBuilder();
                            int errCode = wrapper.parseHttpData(protInfo, protocolData);

                            // A non-zero code logs the wrapper's message under id 10001044, adds
                            // it to failedMsg and removes the box from boxNotComplete.
                            if(errCode != 0) {
                                result.append(wrapper.getJniErrorMsg(errCode))
                                        .append("\nID:").append(box.getKey())
                                        .append(", IP:").append(ip);
                                MainApplication.appendLogWithId(result.toString(), "10001044");
                                failedMsg.append(result.toString());
                                if(boxNotComplete.contains(box)) {
                                    boxNotComplete.remove(box);
                                }
                            }else {
                                // Result 1 or 4 adds a message and removes the box from
                                // boxNotComplete; 2 keeps or adds the box with no message; 3 adds
                                // the retry message and keeps the box; any other value changes
                                // nothing. Example: result 3 for a box not yet listed adds it, so
                                // onPostExecute calls the listener instead of showing the alert.
                                if(protInfo.getResult() == 1){
                                    result.append(MainApplication.getContext().getResources()
                                            .getString(R.string.IDLOG_GET_MATCH_DID_FAIL))
                                            .append("\nID:").append(box.getKey())
                                            .append(", IP:").append(ip);
                                    MainApplication.appendLogWithId(result.toString(), "10001044");
                                    failedMsg.append(result.toString());
                                    if(boxNotComplete.contains(box)) {
                                        boxNotComplete.remove(box);
                                    }
                                } else if(protInfo.getResult() == 2){
                                    if(!boxNotComplete.contains(box)) {
                                        boxNotComplete.add(box);
                                    }
                                } else if(protInfo.getResult() == 3){
                                    result.append(MainApplication.getContext().getResources()
                                            .getString(R.string.IDALERT_ACCESS_ALERT_RETRY))
                                            .append("\nID:").append(box.getKey())
                                            .append(", IP:").append(ip);
                                    MainApplication.appendLogWithId(result.toString(), "10001046");
                                    failedMsg.append(result.toString());
                                    if(!boxNotComplete.contains(box)) {
                                        boxNotComplete.add(box);
                                    }
                                } else if(protInfo.getResult() == 4) {
                                    result.append(MainApplication.getContext().getResources()
                                            .getString(R.string.IDLOG_PROTOCOL_CONNECT_BUSY))
                                            .append("\nID:").append(box.getKey())
                                            .append(", IP:").append(ip);
                                    MainApplication.appendLogWithId(result.toString(), "10001047");
                                    failedMsg.append(result.toString());
                                    if (boxNotComplete.contains(box)) {
                                        boxNotComplete.remove(box);
                                    }
                                }
                            }
                            // a protocol reply ends the download loop
                            break;
                        } else {
                            if (bis.markSupported()){
                                // Rewinds to the mark so the XML parser starts at the first byte
                                // of the reply instead of after the bytes already read into buff.
                                bis.reset();
                                VKDomParser parser = new VKDomParser();
                                // The first box returned by getBoxByIp for this address supplies
                                // the device id used to look up the mapping record.
                                ArrayList<ControlBox> list_cb = ControlBoxBook.getInstance().getBoxByIp(ip, 2);

                                record = table.getMappingRecord(list_cb.get(0).getDeviceId());
                                // Without a record for that device id the XML reply is not parsed;
                                // otherwise the stream and the record go to parseXml together.
                                if (record != null){
                                    parser.parseXml(bis, record);
                                }
                                
                            } else {
                                System.out.print("InputStream does not support reset()");
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if(boxNotComplete.contains(box)) {
                    boxNotComplete.remove(box);
                }
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                if(boxNotComplete.contains(box)) {
                    boxNotComplete.remove(box);
                }
                e.printStackTrace();
            } catch (SocketTimeoutException timeoutEx) {
                String msg = MainApplication.getContext().getResources()
                        .getString(R.string.IDLOG_GET_MATCH_DID_FAIL);
                failedMsg.append(msg).append("\nID:").append(box.getKey())
                        .append(", IP:").append(ip);
            } catch (IOException e) {
                if(boxNotComplete.contains(box)) {
                    boxNotComplete.remove(box);
                }
                String msg = MainApplication.getContext().getResources()
                        .getString(R.string.IDLOG_GET_MATCH_DID_FAIL);
                failedMsg.append(msg).append("\nID:").append(box.getKey())
                        .append(", IP:").append(ip);
                e.printStackTrace();
            }
        }

        // Callers learn the outcome from failedMsg, the listener call and the edited
        // boxNotComplete list, not from this return value.
        return null;
    }

    @Override
    protected void onCancelled(String s) {
        // The wake lock is released here because onPostExecute does not run for a cancelled task.
        mWakeLock.release();
        mProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View alertDialog = inflater.inflate(R.layout.dialog_alert, null);
        TextView alertMsg = (TextView) alertDialog.findViewById(R.id.alertMsg);
        // Shows whatever errors were gathered before cancellation; this text may be empty.
        alertMsg.setText(failedMsg.toString());
        String text = MainApplication.getContext().getResources().getString(R.string.IDS_OK);
        builder.setView(alertDialog)
                .setNeutralButton(text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Shows the alert only while the activity is alive, so no window is attached to a
        // finishing or destroyed activity.
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            dialog.show();
        }
        mProgressDialog = null;
        // Empties the caller's box list as well, since boxList refers to the caller's object.
        boxList.clear();
        super.onCancelled(s);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();

        // Touches outside the progress dialog do not close it while the download runs.
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Switches the dialog to a determinate 0 to 100 scale and shows the first value passed to
        // publishProgress.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // With no errors, the listener gets an empty string. With errors and boxNotComplete empty,
        // they are shown in an alert and the listener is not called. With errors and boxes still
        // not complete, the text goes to the listener. Example: one box timed out while kept in
        // boxNotComplete, so the listener receives the timeout text.
        if(!failedMsg.toString().isEmpty()) {
            if(boxNotComplete.isEmpty()) {
                Log.e("VK", "DOWNLOAD BOX NOT FOUND");
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                LayoutInflater inflater = mActivity.getLayoutInflater();
                View alertDialog = inflater.inflate(R.layout.dialog_alert, null);
                TextView alertMsg = (TextView) alertDialog.findViewById(R.id.alertMsg);
                alertMsg.setText(failedMsg.toString());
                String text = MainApplication.getContext().getResources().getString(R.string.IDS_OK);
                builder.setView(alertDialog)
                        .setNeutralButton(text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    dialog.show();
                }
            } else {
                mListener.onTaskCompleted(failedMsg.toString());
            }
        }else{
            mListener.onTaskCompleted(failedMsg.toString());
        }
        // Drops the dialog reference so this task no longer holds the dialog.
        mProgressDialog = null;
    }
}
