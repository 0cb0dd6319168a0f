/*
 * Downloads viewer packages from control boxes over HTTPS and installs them locally as a
 * background task. The caller passes two maps keyed by box IP or host name: the first lists the
 * viewer file names to fetch, and the second collects boxes whose download the box reported as not
 * completed. Each viewer is saved as a zip, unpacked, and its scrambled XML header and connection
 * list are parsed into a ViewerInfo. The ViewerInfo is then registered in DownloadViewerBook and
 * the IP mapping table. A partial wake lock and the progress dialog are held from onPreExecute
 * until onPostExecute or onCancelled, and error texts gathered in failedMsg decide whether the end
 * shows an alert or calls the listener.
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

import com.obterel.vk6000.Activities.DownloadActivity;
import com.obterel.vk6000.Activities.EditViewerActivity;
import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.Activities.ViewerListActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.ControlBoxBook;
import com.obterel.vk6000.Model.DownloadBoxInfo;
import com.obterel.vk6000.Model.DownloadViewerBook;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.HeaderInfo;
import com.obterel.vk6000.Module.HeaderParser;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.HTTP.MySSLSocketFactory;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Utils.CheckIPWrapper;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.ProtocolWrapper;
import com.obterel.vk6000.Utils.PunycodeConverterWrapper;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Generic parameters: two maps passed to execute (viewers to fetch, boxes to retry), Integer
 * progress percentages, and an unused String result.
 */
public class DownloadTask extends AsyncTask<Map<String, ArrayList<String>>, Integer, String> {



	/**
	 * Values compared with the result of CheckIPWrapper.checkIPAddress in setMappingTable;
	 * INNER_IP matches the checkIPType value treated as LAN, and OUTTER_IP is the lookup mode
	 * passed to getBoxByIp.
	 */
	public static final int CHECK_IP_V4 = 4;
	public static final int CHECK_IP_V4_PORT = 3;
	public static final int CHECK_IP_V6 = 6;
	public static final int CHECK_IP_DOMAIN = 10;
	public static final int INNER_IP = 1;
	public static final int OUTTER_IP = 2;

	public static final String DOWNLOAD_CGI_CMD = "/cgi/download.cgi";
	/**
	 * Subfolder and file names inside an unpacked viewer, used to build its XML, resource and
	 * checksum paths.
	 */
	public static String RES_DIR = "Resource";
	public static String XML_DIR = "GUI";
	public static String HWCHKSUM_FILENAME = "hwCheckSum";

	private PowerManager.WakeLock mWakeLock;
	private ProgressDialog mProgressDialog;
	private OnTaskCompleted mListener;// activity to let know that done executing
	private Activity mActivity;
	/**
	 * Set from info[0] in doInBackground: box IP or host name mapped to the viewer file names to
	 * download from it.
	 */
	Map<String, ArrayList<String>> boxInfo;
	/**
	 * Set from info[1]; boxes whose protocol result was 2 or 3 are added here with their whole
	 * viewer list, and a non-empty map makes onPostExecute call the listener instead of showing
	 * the alert.
	 */
	Map<String, ArrayList<String>> boxInfoNotCompleted;
	/**
	 * Written on the background thread and read on the UI thread after the task ends; any
	 * non-empty content counts as a failure in onPostExecute.
	 */
	private StringBuffer failedMsg = new StringBuffer();
	/**
	 * Sent as the accKey form field only when non-empty.
	 */
	private String accessKey = "";
	/**
	 * Only read after an update from EditViewerActivity, where values above 0 select the adapter
	 * row to refresh.
	 */
	private int mViewerIdx = 0;
	private ArrayList<CGIResult> mResults = new ArrayList<>();

	/**
	 * Sets the dialog title and an initial message chosen by the activity type; the dialog is not
	 * shown until onPreExecute.
	 */
	public DownloadTask(Activity activity, ProgressDialog pd, OnTaskCompleted listener, String aAccessKey) {
		Log.e("got to download","xx");
		// keep context and arguments
		mProgressDialog = pd;
		mListener = listener;
		mProgressDialog.setTitle(MainApplication.getContext().getResources().getString(R.string.IDS_INFORMATION));
		String messageString = activity instanceof DownloadActivity ? MainApplication.getContext().getResources().getString(R.string.IDALERT_DOWNLOAD_FROM_BOX_MSG) :
				activity instanceof EditViewerActivity ? MainApplication.getContext().getResources().getString(R.string.IDALERT_UPDATE_VIEWER_MSG):
						activity instanceof ViewerListActivity ? MainApplication.getContext().getResources().getString(R.string.IDALERT_UPDATE_VIEWER_MSG) :
								MainApplication.getContext().getString(R.string.IDS_LOADING) + " " + MainApplication.getContext().getString(R.string.IDALERT_VIEWER_NAME);
		mProgressDialog.setMessage(messageString);
		this.accessKey = aAccessKey;
		this.mActivity = activity;
	}

	public int getViewerIdx() {
		return mViewerIdx;
	}

	public void setViewerIdx(int idx) {
		mViewerIdx = idx;
	}

	/**
	 * Replaces the activity used for UI posting and dialogs; since downloadViewer checks the
	 * activity type as it runs, this also changes the message texts and the post-download updates
	 * made for later viewers.
	 */
	public void downloadTaskChangeActivity(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Files are laid out as files/<model>_<did>_<mac>/<viewer>.zip and unpacked into
	 * files/<model>_<did>_<mac>/<viewer>/; for example model X, id 3, mac m gives folder X_3_m.
	 * Any failure for a viewer stops the rest of that box's viewers and keeps the box's new
	 * entries out of the book, while other boxes still run.
	 */
	private void downloadViewer() {
		String path = MainApplication.getContext().getFilesDir().getPath() + "/";

		DownloadViewerBook downloadBook = DownloadViewerBook.getInstance();
		ControlBoxBook controlBoxBook = ControlBoxBook.getInstance();
		InputStream input = null;
		OutputStream output = null;
		for (String ip : boxInfo.keySet()) {

			ArrayList<String> viewers = boxInfo.get(ip);
			// Each map key must match a box in ControlBoxBook, because the first match is taken
			// without a size check.
			ControlBox mainBox = (ControlBox) controlBoxBook.getBoxByIp(ip, OUTTER_IP).get(0);

			StringBuilder msg = new StringBuilder();

			// The status text depends on the activity; for DownloadActivity the id is padded to
			// two digits, so id 7 shows as " ID-07".
			if(this.mActivity instanceof DownloadActivity) {
				msg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_DOWNLOAD_FROM_BOX_MSG));
				if(mainBox.getDeviceId() < 10)
					msg.append(" ID-0").append(Integer.toString(mainBox.getDeviceId()));
				else
					msg.append(" ID-").append(Integer.toString(mainBox.getDeviceId()));
			} else if(this.mActivity instanceof EditViewerActivity) {
				msg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_UPDATE_VIEWER_MSG));
				if(mainBox.getDeviceId() < 10)
					msg.append(Integer.toString(mainBox.getDeviceId()));
				else
					msg.append(Integer.toString(mainBox.getDeviceId()));
				msg.append(", IP:").append(ip);
			} else if(this.mActivity instanceof ViewerListActivity) {
				msg.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_UPDATE_VIEWER_MSG));
				if(mainBox.getDeviceId() < 10)
					msg.append(Integer.toString(mainBox.getDeviceId()));
				else
					msg.append(Integer.toString(mainBox.getDeviceId()));
				msg.append(", IP:").append(ip);
			} else {
				msg.append(MainApplication.getContext().getString(R.string.IDS_LOADING)).append(" ")
						.append(MainApplication.getContext().getString(R.string.IDALERT_VIEWER_NAME));
			}
			// The dialog is a UI object, so the new message is posted to the UI thread rather than
			// set from the worker thread.
			UpdateMsgRunnable show = new UpdateMsgRunnable(msg.toString());
			this.mActivity.runOnUiThread(show);

			String modelName = mainBox.getModelName();
			int did = mainBox.getDeviceId();
			String mac = mainBox.getMac();

			String folderName = modelName + "_" + did + "_" + mac;
			ArrayList<ViewerInfo> memInfos = new ArrayList<>();
			// Shared by all viewers of this box; once true, the loop stops and the box's collected
			// ViewerInfos are not added to the book.
			boolean isFail = false;
			for (String viewer : viewers) {
				String name = MainApplication.getContext().getResources().getString(R.string.IDALERT_VIEWER_NAME);
				String filename;
				// Viewer names are expected as index_hexname; the hex part is decoded only for the
				// status text, while the request and file paths use the full viewer string.
				StringTokenizer st = new StringTokenizer(viewer, "_");
				if(st.hasMoreTokens()) {
					st.nextToken();	//first index
					filename = st.nextToken();	//name
					StringTransformer transformer = new StringTransformer();
					filename = transformer.hexToStringUnicode(filename);
				} else {
					filename = "";
				}

				String viewerMsg;
				if(this.mActivity instanceof DownloadActivity) {
					viewerMsg = msg + "\n" + name + " " + filename;
					MainApplication.appendLogWithId(viewerMsg, "00001011");
				} else if(this.mActivity instanceof EditViewerActivity) {
					viewerMsg = filename + " " + msg;
					MainApplication.appendLogWithId(viewerMsg, "00001035");
				} else {
					viewerMsg = msg + " " + filename;
					MainApplication.appendLogWithId(viewerMsg, "00001006");
				}

				UpdateMsgRunnable runnable = new UpdateMsgRunnable(viewerMsg);
				this.mActivity.runOnUiThread(runnable);

				try {

					String url = "https://";
					if (!EthernetSettings.isIPAddress(ip)) {
						//not ip address is domain name, so need to convert to punycode. ext:台灣.com
						url += (new PunycodeConverterWrapper()).Convert(ip);
					} else {
						//xxx = x.x.x.x
                        url += ip;
					}

					url += DOWNLOAD_CGI_CMD;
					HttpPost post = new HttpPost(url);
					HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();
					List<NameValuePair> params = new ArrayList<>();

					// fileName carries the full viewer string, for example 1_41, which the box
					// uses to pick the package.
					params.add(new BasicNameValuePair("fileName", viewer));

					if (!this.accessKey.isEmpty()) {
						String keybyte = this.accessKey;
						// No need to encode. It will be encoded in the implementation.
						try {
							URLEncoder.encode(keybyte, "UTF-8");
						} catch (UnsupportedEncodingException e2) {
							e2.printStackTrace();
						}
						params.add(new BasicNameValuePair("accKey", this.accessKey));
					}

					// UrlEncodedFormEntity sends the parameters as a URL-encoded form body, which
					// is why the key is passed unencoded.
					post.setEntity(new UrlEncodedFormEntity(params));
					HttpResponse response = httpClient.execute(post);

					// A non-200 status appends the response body and IP to failedMsg and stops
					// this box's viewers; the finally block still closes the streams.
					if (response.getStatusLine().getStatusCode() != 200) {
						String msgData = EntityUtils.toString(response.getEntity());
						failedMsg.append(msgData).append("  IP:").append(ip);
						isFail = true;
						break;
					}

					HttpEntity entity = response.getEntity();
					// getContentLength gives -1 when the length is unknown, so progress is
					// published only for positive lengths.
					int fileLength = (int) entity.getContentLength();
					input = entity.getContent();

					// mkdir creates only the box folder; its parent is the app files directory,
					// which already exists.
					String filepath = path + folderName;
					File f = new File(filepath);
					if (!f.isDirectory()) {
						f.mkdir();
					}

					// Any earlier zip of the same viewer is overwritten.
					output = new FileOutputStream(f.getAbsoluteFile() + "/" + viewer + ".zip");
					byte data[] = new byte[4096];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						// allow canceling
						if (isCancelled()) {
							input.close();
							cancel(true);
						}

						// Only the first chunk is checked (total == 0). If it starts with the
						// marker, the body is a protocol result, not a zip: 1 and 4 fail with a
						// message, 2 queues the box for retry without a message, and 3 does both.
						// Any other result value lets the chunk be written to the zip like data.
						if (data[0] == 0x41 && data[1] == 0x39 && total == 0) { //ascii A9
							//found download result header
							ProtocolInfo info = new ProtocolInfo();
							ProtocolWrapper protocolWrapper = ProtocolWrapper.getInstance();
							String tmp = new String(data);
							int ret = protocolWrapper.parseHttpData(info, tmp);
							StringBuilder str = new StringBuilder();
							if (ret != 0) {
								str.append(protocolWrapper.getJniErrorMsg(ret)).append("\nID:")
										.append(mainBox.getDeviceId()).append(", IP:").append(ip);
								MainApplication.appendLogWithId(str.toString(), "10001026");
								failedMsg.append(str.toString());

								isFail = true;
								break;
							} else {
								if (info.getResult() == 1) {
									str.append(MainApplication.getContext().getResources().getString(R.string.IDLOG_PROTOCOL_DOWNLOAD_FAIL)).append("\nID:")
											.append(mainBox.getDeviceId()).append(", IP:").append(ip);
									MainApplication.appendLogWithId(str.toString(), "10001026");
									failedMsg.append(str.toString());

									isFail = true;
									break;
								} else if (info.getResult() == 2) {
									// Only the first viewer list stored for an IP is kept.
									if (!boxInfoNotCompleted.containsKey(ip))
										boxInfoNotCompleted.put(ip, viewers);

									isFail = true;
									break;
								} else if (info.getResult() == 3) {
									//access
									str.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_ACCESS_ALERT_RETRY)).append("\nID:")
											.append(mainBox.getDeviceId()).append(", IP:").append(ip);
									MainApplication.appendLogWithId(str.toString(), "10001032");
									failedMsg.append(str.toString());

									if (!boxInfoNotCompleted.containsKey(ip))
										boxInfoNotCompleted.put(ip, viewers);

									isFail = true;
									break;
								} else if (info.getResult() == 4) {
									//server busy
									str.append(MainApplication.getContext().getResources().getString(R.string.IDALERT_CONNECT_BUSY)).append("\nID:")
											.append(mainBox.getDeviceId()).append(", IP:").append(ip);
									MainApplication.appendLogWithId(str.toString(), "10001035");
									failedMsg.append(str.toString());

									isFail = true;
									break;
								}
							}
						}

						// Example: after 2048 of 8192 bytes, progress is 2048 * 100 / 8192 = 25.
						total += count;
						// publishing the progress....
						if (fileLength > 0) // only if total length is known
							publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					// Closing here, before the unzip step reads the file, lets a close error mark
					// the viewer as failed.
					try {
						output.close();
						if (input != null)
							input.close();
					} catch (IOException closeError) {
						StringBuilder str = new StringBuilder();
						str.append(closeError.toString()).append("\nID:").append(mainBox.getDeviceId()).append(", IP:").append(ip);
						failedMsg.append(str.toString());
						MainApplication.appendLogWithId(str.toString(), "");
						isFail = true;
					}
				} catch (SocketTimeoutException e) {
					StringBuilder str = new StringBuilder();
					str.append(MainApplication.getContext().getResources().getString(R.string.IDLOG_PROTOCOL_DOWNLOAD_FAIL)).append("\nID:")
							.append(mainBox.getDeviceId()).append(", IP:").append(ip);
					failedMsg.append(str.toString());
					MainApplication.appendLogWithId(str.toString(), "10001087");
					isFail = true;
					break;
				} catch (Exception e) {
					e.printStackTrace();
					StringBuilder str = new StringBuilder();
					str.append(MainApplication.getContext().getResources().getString(R.string.IDLOG_PROTOCOL_DOWNLOAD_FAIL)).append("\nID:")
							.append(mainBox.getDeviceId()).append(", IP:").append(ip);
					failedMsg.append(str.toString());
					MainApplication.appendLogWithId(str.toString(), "10001088");
					isFail = true;
					break;
				} finally {
					try {
						if (output != null) {
							output.close();
						}
						if (input != null) {
							input.close();
						}
					} catch (IOException ignored) {
						StringBuilder str = new StringBuilder();
						str.append(ignored.toString()).append("\nID:").append(mainBox.getDeviceId()).append(", IP:").append(ip);
						failedMsg.append(str.toString());
						MainApplication.appendLogWithId(str.toString(), "");
						isFail = true;
						break;
					}
				}

				// Any earlier entry with the same viewer path is removed from the box first, so a
				// re-download replaces it instead of adding a duplicate.
				if (!isFail) {
					String viewerPath = path + folderName + "/" + viewer + "/";
					ViewerInfo memInfo = downloadBook.getViewerInfo(folderName, viewerPath);
					if (memInfo != null) {
						//find viewer
						downloadBook.getBoxInfo(folderName).deleteViewerInfo(memInfo);
					}

					memInfo = new ViewerInfo();
					memInfo.setModelName(mainBox.getModelName());
					memInfo.setDownloadMac(mainBox.getMac());
					memInfo.setDownloadIp(mainBox.getIp());
					memInfo.setDownloadDID(Integer.toString(mainBox.getDeviceId()));
					memInfo.setViewerName(viewer);
					memInfo.setViewerPath(viewerPath);

					// The zip is expected to hold a top-level folder named after the viewer, so
					// viewer 1_41 in X_3_m gives files/X_3_m/1_41/1_41/GUI.
					memInfo.setXmlPath(viewerPath + viewer + "/" + XML_DIR);
					memInfo.setResPath(viewerPath + viewer + "/" + RES_DIR);
					String hwChksumPath = viewerPath + viewer + "/" +HWCHKSUM_FILENAME;
					memInfo.setHwChksumPath(hwChksumPath);

					//unzip
					try {
						Log.d("VK:","Start Unzip process");
						// unzip replaces the XML path with the file found in the GUI folder and
						// sets the room name from it.
						unzip(memInfo, path + folderName + "/" + viewer + ".zip", viewerPath);
					} catch (Exception e) {
						e.printStackTrace();
						StringBuilder str = new StringBuilder();
						str.append(MainApplication.getContext().getResources().getString(R.string.IDLOG_PROTOCOL_DOWNLOAD_FAIL)).append("\nID:")
								.append(mainBox.getDeviceId()).append(", IP:").append(ip);
						failedMsg.append(str.toString());
						isFail = true;
						break;
					} finally {
						// memInfo is added even when unzip throws, but the isFail break keeps the
						// list from reaching the book.
						memInfos.add(memInfo);
					}

					if(!isFail) {
						String xmlPath = memInfo.getXmlPath();
						File file = new File(xmlPath);
						// Reads the whole XML file so its header can be parsed; the file length is
						// cast to int for the buffer size.
						byte[] bytes = new byte[(int) file.length()];
						try {
							FileInputStream fis = new FileInputStream(file);
							fis.read(bytes);
							fis.close();
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
							isFail = true;
							break;
						} catch (Exception e1) {
							e1.printStackTrace();
							isFail = true;
							break;
						}

						if(!isFail) {
							HeaderInfo headerInfo;
							HeaderParser headerParser = new HeaderParser();
							// The header supplies the scramble key and data map values, the
							// structure version (only its first byte is used) and the app version
							// needed to get the plain XML bytes back from the file.
							headerInfo = headerParser.parseScrambleHeader(bytes);

							byte[] structureVer = headerInfo.getStructureVer();
							byte stcVer = structureVer[0];
							ScrambleWrapper sw = ScrambleWrapper.getInstance();
							byte[] xmlData =
									sw.getXMLDataFromFile(memInfo.getXmlPath(),
											headerInfo.getScrambleKeyMap().x
											, headerInfo.getScrambleKeyMap().y
											, headerInfo.getScrambleDataMap().x
											, headerInfo.getScrambleDataMap().x
											, (int) stcVer
											, headerInfo.getApVersion());
							memInfo.setGuiChksum(headerInfo.getGuiChecksum());


							Log.e("guichksum", memInfo.getGuiChksum());
							VKXmlParser xmlparser = new VKXmlParser();
							// The parsed controller list becomes the viewer's connection list and
							// is what setMappingTable iterates.
							ArrayList<ControllerInfo> list = xmlparser.parseConnectionList(new ByteArrayInputStream(xmlData));
							memInfo.setConnectionList(list);
						}

						if (!isFail)
							setMappingTable(mainBox, memInfo);

						//if current view is ViewerActivity, then update its current viewer
						if (mActivity instanceof ViewerActivity) {
							ViewerActivity.getInstance().viewerInfo = memInfo;

							//also need to write to file
							try {
								ViewerActivity.getInstance().saveCurrentViewerToFile();
							} catch (IOException e) {
								MainApplication.appendLog("save viewer to file failed from update in viewer activity");
							}

							ViewerActivity.getInstance().getIntent().putExtra("CurrentView", memInfo);


							ViewerActivity.getInstance().getIntent().putExtra("ConnectQ", ViewerActivity.getInstance().getConnectQ().toArray());

						}

						// Row index 0 is never refreshed here; only indexes above 0 update the
						// adapter.
						if (mActivity instanceof EditViewerActivity) {
							if (mViewerIdx > 0)
								EditViewerActivity.getInstance().getAdapter().updateViewerInfo(memInfo, mViewerIdx);
						}
					}
				}
			}	//for (String viewer : viewers)
			// Reached only if every viewer of the box succeeded; the new ViewerInfos are merged
			// into the existing box entry or a new one is created.
			if(!isFail) {
				DownloadBoxInfo boxInfo;
				if ((boxInfo = downloadBook.getBoxInfo(folderName)) != null) {
					//if exists, then add viewerinfolist
					boxInfo.addViewerInfos(memInfos);
				} else {
					//if box not exist, then make new boxInfo
					boxInfo = new DownloadBoxInfo(folderName, memInfos);
					DownloadViewerBook.boxList.add(boxInfo);
				}
			}
		}	//for (String ip : boxInfo.keySet())
		// Saved once after all boxes, even when some failed; a write error is only printed.
		try {
			downloadBook.saveViewerListToFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires exactly two maps; passing only one makes info[1] throw. The return value is always
	 * null.
	 */
	@Override
	protected String doInBackground(Map<String, ArrayList<String>>... info) {
		java.lang.Thread.currentThread().setName("DownloadTask");
		boxInfo = info[0];
		boxInfoNotCompleted = info[1];
		downloadViewer();
		return null;
	}

	/**
	 * Carries one message to the progress dialog on the UI thread.
	 */
	private class UpdateMsgRunnable implements Runnable {
		private String mMsg;

		public UpdateMsgRunnable(String msg) {
			this.mMsg = msg;
		}

		@Override
		public void run() {
			mProgressDialog.setMessage(this.mMsg);
		}
	}

	/**
	 * Shows failedMsg, or a generic download-failure text if it is empty, then clears both maps;
	 * these are the caller's own map objects, so the caller sees them emptied. mWakeLock must
	 * already have been set by onPreExecute.
	 */
	@Override
	protected void onCancelled(String s) {
		mWakeLock.release();
		mProgressDialog.dismiss();
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_alert, null);
		TextView msgView = (TextView) view.findViewById(R.id.alertMsg);
		StringBuilder str;
		if (failedMsg.length() == 0) {
			str = new StringBuilder();
			str.append(MainApplication.getContext().getResources().getString(R.string.IDLOG_DOWNLOAD_FAIL));
			failedMsg.append(str.toString());
			MainApplication.appendLogWithId(str.toString(), "10001089");
		}
		msgView.setText(failedMsg.toString());
		alert.setView(view)
				.setNeutralButton(MainApplication.getContext().getResources().getString(R.string.IDS_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

		AlertDialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		mProgressDialog = null;
		boxInfo.clear();
		boxInfoNotCompleted.clear();
		super.onCancelled(s);
	}

	/**
	 * Builds one mapping record per controller in the viewer's connection list, keyed by its
	 * device id, then saves the table once. The downloading box's record uses the download IP;
	 * other controllers take the IP of the first box in ControlBoxBook list 2 with the same id.
	 * IPv4 addresses are stored as LAN when checkIPType gives 1 and as WAN otherwise, an IPv4
	 * address with a port as WAN, and IPv6 as LAN; domain names are stored as LAN only for the
	 * downloading box.
	 */
	public void setMappingTable(ControlBox mainBox, ViewerInfo viewerInfo) {
		IpMappingTable mappingTable = IpMappingTable.getInstance();

		CheckIPWrapper checker;
		int ret;
		for (ControllerInfo connection : viewerInfo.getConnectionList()) {
			IpMappingRecord record = mappingTable.createMappingRecord(connection.getDid());

			// Ids are padded to two digits, so a controller with id 5 is named "Controller -
			// ID05".
			String modifiedId = String.format("%02d", connection.getDid());
			String connName;

			if (mainBox.getDeviceId() == connection.getDid()) {
				connName = mainBox.getModelName() + " - ID" + modifiedId;
			} else {
				connName = "Controller - ID" + modifiedId;
			}

			record.setControllerName(connName);

			if (mainBox.getDeviceId() != connection.getDid()) {
				List<ControlBox> boxList = ControlBoxBook.getInstance().getBoxList(2);
				for (ControlBox aBox : boxList) {
					String ip = aBox.getIp();
					if (aBox.getDeviceId() == connection.getDid()) {
						checker = new CheckIPWrapper();
						ret = checker.checkIPAddress(ip);
						if (ret == CHECK_IP_V4) {
							int ipType = checker.checkIPType(ip);

							if (ipType == 1) {
								record.setLanIp(ip);
							} else {
								record.setWanIp(ip);
							}
						} else if (ret == CHECK_IP_V6) {
							record.setLanIp(ip);
						} else if (ret == CHECK_IP_V4_PORT) {
							record.setWanIp(ip);
						}
						// Only the first box with a matching id is used.
						break;
					}
				}
			} else {
				String ip = viewerInfo.getDownloadIp();
				if (record != null) {
					checker = new CheckIPWrapper();
					ret = checker.checkIPAddress(ip);
					if (ret == CHECK_IP_V4_PORT) {
						record.setWanIp(ip);
					} else if (ret == CHECK_IP_V4) {
						int ipType = checker.checkIPType(ip);

						if (ipType == 1) {
							record.setLanIp(ip);
						} else {
							record.setWanIp(ip);
						}
					} else if (ret == CHECK_IP_V6 || ret == CHECK_IP_DOMAIN) {
						record.setLanIp(ip);
					}
				}
			}
		}

		try {
			mappingTable.saveMappingTableToFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks every entry into location, creating folders as needed and overwriting existing
	 * files. When a file's parent folder equals the viewer's XML path (its GUI folder), that file
	 * becomes the XML path, and the second underscore token of its name becomes the room name
	 * (a_Room1 gives Room1). If several files match, the last one wins. Any exception is logged
	 * and rethrown so the caller marks the viewer as failed.
	 */
	public static void unzip(ViewerInfo memInfo, String zipFile, String location) throws Exception {
		int size;
		byte[] buffer = new byte[1024];

		try {
			if (!location.endsWith("/")) {
				location += "/";
			}
			File f = new File(location);

			if (!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 1024));
			try {
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					String path = location + ze.getName();
					File unzipFile = new File(path);

					// Runs before anything is created for the entry, so an entry that resolves
					// outside location stops the whole unzip.
					ensureZipPathSafety(unzipFile, location);

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {
						File parent = unzipFile.getParentFile();
						if (parent != null && !parent.isDirectory()) {
							parent.mkdirs();
						}

						if (parent.getAbsolutePath().equals(memInfo.getXmlPath())) {
							StringTokenizer token = new StringTokenizer(unzipFile.getName(), "_");
							if (token.hasMoreTokens()) {
								token.nextToken();
								if (token.hasMoreTokens()) {
									String room = token.nextToken();
									memInfo.setRoomName(room);
								}
							}
							memInfo.setXmlPath(unzipFile.getAbsolutePath());
						}

						FileOutputStream fout = new FileOutputStream(unzipFile, false);
						BufferedOutputStream bufout = new BufferedOutputStream(fout, 1024);

						try {
							while ((size = zin.read(buffer, 0, 1024)) != -1) {
								bufout.write(buffer, 0, size);
							}
							zin.closeEntry();
						} finally {
							bufout.flush();
							bufout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			MainApplication.appendLogWithId("Unzip exception", "00001035");
			Log.e("VK", "Unzip exception", e);
			throw e;
		}
	}
	/**
	 * Canonical paths resolve ".." and links, so with location /d/v/ an entry ../x resolves to
	 * /d/x, fails the prefix test and throws. Adding the separator also keeps a sibling folder
	 * such as /d/v2 from passing.
	 */
	private static void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
		String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();
		String outputFilePath = outputFile.getCanonicalPath();
		if (!outputFilePath.startsWith(destDirCanonicalPath + File.separator))
			throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s",
					outputFilePath));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// take CPU lock to prevent CPU from going off if the user
		// presses the power button during download
		PowerManager pm = (PowerManager) MainApplication.getContext().getSystemService(Context.POWER_SERVICE);
		// The lock is released in onPostExecute or onCancelled, so one of them must run for every
		// execute.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		mWakeLock.acquire();
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * Each value is a percentage from 0 to 100, published only when the content length was known.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// if we get here, length is known, now set indeterminate to false
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(progress[0]);
	}

	/**
	 * The alert appears only when there are failures and no box is queued for retry; otherwise the
	 * listener gets failedMsg, which is empty on full success.
	 */
	@Override
	protected void onPostExecute(String result) {
		mWakeLock.release();
		mProgressDialog.dismiss();

		if(!failedMsg.toString().isEmpty() && boxInfoNotCompleted.isEmpty()) {
			Log.e("VK", "DOWNLOAD BOX NOT FOUND");
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_alert, null);
			TextView msgView = (TextView) view.findViewById(R.id.alertMsg);
			msgView.setText(failedMsg.toString());
			alert.setView(view)
					.setNeutralButton(MainApplication.getContext().getResources().getString(R.string.IDS_OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
			AlertDialog dialog = alert.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			mListener.onTaskCompleted(failedMsg.toString());
		}
		mProgressDialog = null;
	}


}
