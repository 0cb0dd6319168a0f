package com.obterel.vk6000.Activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.IpMapping.IpMappingRecord;
import com.obterel.vk6000.Model.IpMapping.IpMappingTable;
import com.obterel.vk6000.Model.ObjectBook.ControllerInfo;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.Model.ViewerInfo;
import com.obterel.vk6000.Module.HeaderInfo;
import com.obterel.vk6000.Module.HeaderParser;
import com.obterel.vk6000.Module.ScrambleWrapper;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Module.XML.CMPTInfoFileParser;
import com.obterel.vk6000.Module.XML.VKXmlParser;
import com.obterel.vk6000.R;
import com.obterel.vk6000.Task.DiscoveryTask;
import com.obterel.vk6000.Task.GetExtStatusTask;
import com.obterel.vk6000.Task.GetInfoTask;
import com.obterel.vk6000.Task.GuiChksumTask;
import com.obterel.vk6000.Task.KeepAliveTCPTask;
import com.obterel.vk6000.Task.KeepAliveTask;
import com.obterel.vk6000.Task.ViewerSyncTask;
import com.obterel.vk6000.Utils.Compatibility.CMPT_Info_Table;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Exceptions.FileIntegrityException;
import com.obterel.vk6000.Utils.KeepAliveService;
import com.obterel.vk6000.Utils.NetworkReceiver;
import com.obterel.vk6000.Utils.NormalDefine;
import com.obterel.vk6000.Utils.RBSUtils.RFIDReceiver;
import com.obterel.vk6000.Utils.SleepModeTimer;
import com.obterel.vk6000.Utils.VKAlertBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

@SuppressWarnings("deprecation")
public class ViewerActivity extends Activity {
	public ViewerInfo viewerInfo = null;
	public ProgressDialog mSpinner;
	public CGIMessageHandler myMessageHandler;
	public AlertDialog alertDialog;
	public AlertDialog passwordDialog;
	public AlertDialog exitDialog;
	Queue<String> mConnectQ = new LinkedList<String>();

	private GetInfoTask mGetInfoTask;
	private GuiChksumTask mGuiChksumTask;
	private KeepAliveTask mKeepAliveTask;
	private KeepAliveTCPTask mKeepAliveTCPTask;
	private GetExtStatusTask mExtStatusTask;
	private ViewerSyncTask mViewerSyncTask;

	private DiscoveryTask mDiscoveryTask;

	public SleepModeTimer m_sleepTimer;
	public ObjectBook objectBook;
	public boolean m_bFromOnCreate;

	NetworkReceiver mReceiver = null;
	public boolean bAutoRetry = false;
	public boolean bAutoRetrySetting = false;
	public boolean bDemoMode = false;

	public boolean activityVisible = true;

	// for IME
	public boolean m_bImmActive;
	public static Rect m_curRect = new Rect(0, 0, 0, 0);
	private Thread bgReconnectThread = null;

	StringBuffer alertMsg;

	static boolean mInitializeUIDone = false;

	final static String TARGET_BASE_PATH = MainApplication.getContext().getFilesDir().getPath() + "/";

	RFIDReceiver getIdReceiver;

	// Keep alive service
	KeepAliveService keepAliveService;

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	@Override
	protected void onStart() {
		super.onStart();
		if(isMyServiceRunning(KeepAliveService.class)) {
			// While KeepAliveService is running the activity is returning from background, so the
			// connection is still up and none of the setup below is repeated.
			return;
		}
		if (myMessageHandler == null) {
			myMessageHandler = new CGIMessageHandler(this);
		}
		if(!m_bFromOnCreate) {
			m_bFromOnCreate = false;
		}

		VKPreferenceManager preMng = VKPreferenceManager.getInstance();
		try {
			String strAutoRetry = preMng.getPreference(7);
			// Reference comparison against a literal: it matches only the interned empty string,
			// so an empty value built at run time falls through to Boolean.valueOf, which also
			// yields false.
			if(strAutoRetry == "") {
				bAutoRetrySetting = false;
			}
			else {
				// Boolean.valueOf yields true only for "true" in any letter case; any other stored
				// text turns auto retry off.
				bAutoRetrySetting = Boolean.valueOf(strAutoRetry);
			}
		} catch (FileIntegrityException e) {
			Dialog alert = e.createBackToStartPageAlert(ViewerActivity.this);
			alert.show();
			return;
		}

		try{
			String strValue = preMng.getPreference(12);
			if(strValue == "") {
				bDemoMode = false;
			}
			else {
				bDemoMode = Boolean.valueOf(strValue);
			}
		}
		catch (FileIntegrityException e) {

		}

		String strSetting = "";
		try {
			strSetting = VKPreferenceManager.getInstance().getPreference(13);
		} catch (FileIntegrityException e) {

		}

		// The screen may sleep when setting 13 is "Auto Lock" or "1"; any other value, including
		// an empty one after a read failure, keeps it on.
		if(strSetting.compareTo("Auto Lock") == 0 || strSetting.equals(String.valueOf(1)) ) {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.BLACK);
	    //Save last Class
	    try {
	    	if(!MainApplication.isDemo()) {
				// Stores this class as the last page so a later launch can return here; demo runs
				// leave the stored page untouched.
				VKPreferenceManager.getInstance().putPreference(1, ViewerActivity.class.toString());
			}
		} catch (FileIntegrityException e) {
			Dialog alert = e.createBackToStartPageAlert(ViewerActivity.this);
			alert.show();
			return;
		}
		Log.d("VK", "onStart");
		try{
			String strHide = preMng.getPreference(14);
			String strShow = preMng.getPreference(17);

			// The floating button is shown if either preference 14 or 17 equals the "true"
			// constant.
			if(strHide.compareTo(NormalDefine.STRING_TRUE_DEF)==0 || strShow.compareTo(NormalDefine.STRING_TRUE_DEF)==0) {
				MainApplication.showFloatingButton(ViewerActivity.this);
			}

		}
		catch (FileIntegrityException e) {
			Dialog alert = e.createBackToStartPageAlert(ViewerActivity.this);
			alert.show();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		MainApplication.setCurrentActivity(this);
		m_bImmActive = false;
		restartTimer();
		// Coming back while the keep-alive service runs stops that service and skips
		// re-registering the network receiver, because onStart also bailed out early.
		if(isMyServiceRunning(KeepAliveService.class)) {
			if(keepAliveService!=null) {
				keepAliveService.stopKeepAliveService(ViewerActivity.this);
			}
			return;
		}
		Log.e("getRes", "onResume");

		if (myMessageHandler == null) {
			myMessageHandler = new CGIMessageHandler(this);
		}

		if (!MainApplication.isDemo() && isNetworkAlive() && !bDemoMode) {
			// A fresh receiver is registered on every qualifying resume, and only for a live,
			// non-demo connection.
			mReceiver = new NetworkReceiver();
			registerReceiver(mReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			activityVisible = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hasFocus && !m_bImmActive) {
			Rect rectgle = new Rect(0, 0, 0, 0);
			Window window = getWindow();
			View decorView = window.getDecorView();
			Rect contentRect = new Rect(0, 0, 0, 0);
			decorView.getWindowVisibleDisplayFrame(contentRect);
			// A change in the visible frame size, such as rotation or the soft keyboard, forces
			// the layout to be rebuilt for the new size.
			if ((contentRect.height() != m_curRect.height())
					|| (contentRect.width() != m_curRect.width())) {
				m_curRect = contentRect;
				initializeUI(true, false);
			}
			// Makes sure the UI gets built once even when the frame size matches the size stored
			// earlier.
			if(!mInitializeUIDone) {
				initializeUI(true, false);
			}
		}
		if (!hasFocus && imm.isActive()) {
			// Remembers that focus was lost to the input method, so the next focus gain does not
			// rebuild the UI.
			m_bImmActive = true;
		}
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		if(isMyServiceRunning(KeepAliveService.class)) {
			return;
		}
		if (myMessageHandler == null) {
			myMessageHandler = new CGIMessageHandler(this);
		}
		Log.d("VK", "onRestart");
		// Returning from background turns on auto retry, which lets prepareConnectIp choose
		// discovery instead of a direct connect.
		bAutoRetry = true;
		if (!MainApplication.isDemo() && isNetworkAlive() && !bDemoMode) {
			activityVisible = true;
			setBgReconnecting(true);
			Log.e("VK", "startBgReconnect11");
			startBgReconnect();
		}
	}

	/**
	 * Builds mConnectQ from the LAN and WAN addresses of every controller in the connection list,
	 * skipping duplicates, and then connects or reports.
	 */
	public void prepareConnectIp(boolean isNoResponseVK) {
		IpMappingTable imTable = IpMappingTable.getInstance();
		mConnectQ.clear();
		StringBuffer msg = new StringBuffer();

		if(viewerInfo == null || viewerInfo.getConnectionList() == null) {
			// This may run off the main thread, so a looper is prepared to host the dialog;
			// Looper.loop then blocks this thread while the alert is showing.
			if(Looper.myLooper()==null) {
				Looper.prepare();
			}
			AlertDialog.Builder builder = new VKAlertBuilder(this);
			LayoutInflater inflater = getLayoutInflater();
			View mView = inflater.inflate(R.layout.dialog_alert, null);

			TextView textAlert = (TextView) mView.findViewById(R.id.alertMsg);
			StringBuffer alertMsg = new StringBuffer();
			String str = getResources().getString(R.string.xml_parser_error);

			alertMsg.append(str);
			textAlert.setText(alertMsg.toString());
			builder.setView(mView)
					.setNeutralButton(
							R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									Intent intent = new Intent();
									intent.setClass(ViewerActivity.this, ViewerListActivity.class);
									startActivity(intent);
									ViewerActivity.this.finish();
								}
							});
			if(this.alertDialog != null && this.alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			this.alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			this.alertDialog.show();
			Looper.loop();
		}

		boolean isAnyIPPass = false;
        // The order of the queue is the order of connection attempts: for each controller its LAN
        // address comes before its WAN address.
        for (ControllerInfo cInfo : viewerInfo.getConnectionList()) {
            IpMappingRecord mappingRecord =
                    imTable.getMappingRecord(cInfo.getDid());
			StringBuilder temp = new StringBuilder();
			if (mappingRecord != null) {
				if (!mappingRecord.getLanIp().isEmpty()) {
					if(!mConnectQ.contains(mappingRecord.getLanIp())) {
						mConnectQ.add(mappingRecord.getLanIp());
					} else {
						MainApplication.appendLogWithId("lanIp duplicate", "00001008");
					}
				}
				if (!mappingRecord.getWanIp().isEmpty()) {
					if(!mConnectQ.contains(mappingRecord.getWanIp())) {
						mConnectQ.add(mappingRecord.getWanIp());
					} else {
						MainApplication.appendLogWithId("wanIp duplicate", "00001008");
					}
				}
				// A record with neither address counts as unreachable, the same as a controller
				// that has no mapping record.
				if (mappingRecord.getLanIp().isEmpty()
						&& mappingRecord.getWanIp().isEmpty()) {
					temp.append(getResources().getString(
							R.string.IDALERT_INPUT_MANAGE_IP)).append("\nID:")
							.append(cInfo.getDid()).append("\n");
					MainApplication.appendLogWithId(temp.toString(), "10001083");
					msg.append(temp.toString());
				} else {
					isAnyIPPass = true;
				}
			} else { // mappingRecord = null
				temp.append(getResources().getString(
						R.string.IDALERT_INPUT_MANAGE_IP)).append("\nID:")
						.append(cInfo.getDid()).append("\n");
				MainApplication.appendLogWithId(temp.toString(), "10001083");
				msg.append(temp.toString());
			}
		}

		// At least 1 extender port can reach, than don't need the error message
		if (isAnyIPPass) {
			// The per-controller warnings are dropped as soon as one controller has a usable
			// address.
			msg.delete(0, msg.length());
		}


		String alertStr = msg.toString();

        if (!alertStr.isEmpty()) {
			// Discovery runs only when the auto-retry setting is on, a background return has set
			// bAutoRetry, and the caller reports a controller that did not respond.
			if(bAutoRetrySetting && bAutoRetry && isNoResponseVK)
				sendDiscovery();
			else
				showAlert(getResources().getString(R.string.IDS_INFORMATION), alertStr, "", false);
		} else {
			if(bAutoRetry && bAutoRetrySetting&&isNoResponseVK) {
				sendDiscovery();
			} else {
				if(isNoResponseVK) {
					// GetInfoTask tries the queued addresses with argument 2 and reports to
					// myMessageHandler; the spinner it shows cannot be dismissed.
					mGetInfoTask = (GetInfoTask) new GetInfoTask(mConnectQ,
				 		    2, GetInfoTask.Type.CONNECT, mSpinner)
				 		    .execute(myMessageHandler, null, null);
					mSpinner.setCanceledOnTouchOutside(false);
					mSpinner.setCancelable(false);
					isBgReconnecting();
				}
				Log.i("VK", "##############################################");
			}
		}
	}

	@Override
	protected void onPause(){
		//Start keep alive service
		activityVisible = false;
		// The keep-alive service holds the session while the activity is hidden; onResume and
		// onDestroy stop it.
		keepAliveService = new KeepAliveService();
		keepAliveService.startKeepAliveService(ViewerActivity.this);
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// m_bFromOnCreate is reset only when the keep-alive service is not running.
		if(!isMyServiceRunning(KeepAliveService.class))
			m_bFromOnCreate = false;
		if(m_sleepTimer != null)
			m_sleepTimer.cancel();
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		if(m_sleepTimer != null) {
			m_sleepTimer.cancel();
			m_sleepTimer.purge();
		}

		if(keepAliveService!=null) {
			keepAliveService.stopKeepAliveService(ViewerActivity.this);
		}
		activityVisible = false;
		m_bFromOnCreate = false;
		if(myMessageHandler != null){
			Log.e("getRes", "myMessageHandler destroy");
			myMessageHandler = null;
		}
		if (mDiscoveryTask != null) {
			mDiscoveryTask.cancelThread();
			mDiscoveryTask.cancel(true);
			mDiscoveryTask = null;
		}

		if (mViewerSyncTask != null) {
			mViewerSyncTask.cancelAllThread();
			mViewerSyncTask.cancel(true);
			mViewerSyncTask = null;
		}

		if (mExtStatusTask != null) {
			mExtStatusTask.cancelAllThread();
			mExtStatusTask.cancel(true);
			mExtStatusTask = null;
		}

		if(!MainApplication.isDemo() && !bDemoMode) {

			// Background reconnecting is stopped before the disconnect is sent.
			if (this.isBgReconnecting()) {
				this.stopBgReconnect();
			}
			Log.e("VK", "sendDisconnect2");
			sendDisconnect();
		}

		if (bgReconnectThread != null) {
			bgReconnectThread.interrupt();
			bgReconnectThread = null;
		}

		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
		if(alertDialog != null && this.alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if(passwordDialog != null && this.passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
		if(exitDialog != null && this.exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		if (mGetInfoTask != null) {
			mGetInfoTask.cancelThread();
			mGetInfoTask.cancel(true);
			mGetInfoTask = null;
		}

		if (mGuiChksumTask != null) {
			mGuiChksumTask.cancelThread();
			mGuiChksumTask.cancel(true);
			mGuiChksumTask = null;
		}

		if (mKeepAliveTCPTask != null) {
			mKeepAliveTCPTask.stop();
			mKeepAliveTCPTask = null;
		}

		if (mKeepAliveTask != null) {
			mKeepAliveTask.cancelAllThread();
			mKeepAliveTask.cancel(true);
			mKeepAliveTask = null;
		}

		stopVEPreviewTask();
		stopAllStreaming();

		MainApplication.m_currentMeetingData.clear();
		// The RFID receiver is unregistered only on the device whose identity is "ATEN VK330".
		if(DeviceInfo.getDeviceIdentify().compareTo("ATEN VK330") == 0) {
			unregisterReceiver(getIdReceiver);
		}
		Log.e("VK", "onPause End");
		MainApplication.appendLog("Enter background");
		clearReferences();
		if(objectBook != null) {
			objectBook.destroyUIObjects(false);
		}
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_viewer, menu);
		return true;
	}

	public void stopAllStreaming() {
		if(MainApplication.getCurrentPage() != null)
			MainApplication.getCurrentPage().stopAllStreaming();

	}
	
	public void stopAllBtnVideo() {
		if(MainApplication.getCurrentPage() != null)
			MainApplication.getCurrentPage().stopAllBtnVideo();

	}

	public void hideSystemUi(){
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		        	    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		        	    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		        	    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	public void showSystemUi(){
		View decorView = getWindow().getDecorView();

		int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
  
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void copyFileOrDir(String path) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			Log.i("tag", "copyFileOrDir() " + path);
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path);
			} else {
				String fullPath = TARGET_BASE_PATH + path;
				Log.i("tag", "path=" + fullPath);
				File dir = new File(fullPath);
				// Asset folders starting with images, sounds or webkit are neither created nor
				// copied into the files directory.
				if (!dir.exists() && !path.startsWith("images")
						&& !path.startsWith("sounds")
						&& !path.startsWith("webkit")) {
					if (!dir.mkdirs())
						Log.i("tag", "could not create dir " + fullPath);
				}
				for (int i = 0; i < assets.length; ++i) {
					String p;
					if (path.equals(""))
						p = "";
					else
						p = path + "/";

					if (!path.startsWith("images") && !path.startsWith("sounds")
							&& !path.startsWith("webkit"))
						copyFileOrDir(p + assets[i]);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}

	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			Log.i("tag", "copyFile() " + filename);
			in = assetManager.open(filename);
			// A ".jpg" suffix is removed from the target name, so for example "a/b.jpg" is stored
			// as "a/b".
			if (filename.endsWith(".jpg"))
				newFileName = TARGET_BASE_PATH
						+ filename.substring(0, filename.length() - 4);
			else
				newFileName = TARGET_BASE_PATH + filename;
			out = new FileOutputStream(newFileName);

			// Copies in 1024-byte chunks; on an error the streams are left open and the file may
			// be partial.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + newFileName);
			Log.e("tag", "Exception in copyFile() " + e.toString());
		}

	}

	/**
	 * Returns null when the CMPTInfo file cannot be opened or read.
	 */
	public CMPT_Info_Table parseCMPTInfo() {
		FileInputStream fis;
		String cmptInfoPath = viewerInfo.getViewerPath()
				+ viewerInfo.getViewerName() + "/CMPTInfo";
		File file = new File(cmptInfoPath);
		CMPT_Info_Table tmpCMPTInfoTb = null;
		try {
		    fis = new FileInputStream(file);
		    CMPTInfoFileParser cmptInfoParser = new CMPTInfoFileParser();
		    tmpCMPTInfoTb = cmptInfoParser.parseCMPTInfoFile(fis);
		    fis.close();
		} catch (FileNotFoundException e) {
			MainApplication.appendLogWithId("Compatibility file not found.", "00030003");
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return tmpCMPTInfoTb;
	}

	/**
	 * Returns -1 when the XML file does not exist and 0 otherwise; the parsed list is stored on
	 * the viewerInfo field, not on vInfo.
	 */
	public int parseConnectionList(ViewerInfo vInfo) {
		File xmlFile = new File(vInfo.getXmlPath());

		if(!xmlFile.exists()) {
			return -1;
		}

		// The buffer is sized from the file length, and a single read call fills it.
		byte data[] = new byte[(int) xmlFile.length()];

		try{
			FileInputStream fin = new FileInputStream(xmlFile);
			fin.read(data);
			fin.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    HeaderParser hp = new HeaderParser();
	    HeaderInfo hInfo = hp.parseScrambleHeader(data);
		// The first byte of the header's structure version selects the unscramble format.
		byte structVer = hInfo.getStructureVer()[0];

		byte[] plainXML = ScrambleWrapper.getInstance()
				.getXMLDataFromFile(vInfo.getXmlPath(),
						hInfo.getScrambleKeyMap().x,
						hInfo.getScrambleKeyMap().y,
						hInfo.getScrambleDataMap().x,
						hInfo.getScrambleDataMap().x,
						(int) structVer, hInfo.getApVersion());

		VKXmlParser parser = new VKXmlParser();
		ByteArrayInputStream byteArray = new ByteArrayInputStream(plainXML);

		ArrayList<ControllerInfo> cInfoList = parser.parseConnectionList(byteArray);
		viewerInfo.setConnectionList(cInfoList);

	    return 0;
	}

}
