/*
 * Starts a TCP keep-alive session. One background pass registers a reply listener, sends a
 * registration command and creates a KeepAliveStatus for each IP, and each status runs two timers.
 * One timer resends a keep-alive every KEEPALIVE_INTERVAL ms. The other checks, every timeout
 * seconds, whether a reply arrived since the last check. Replies reach onProgressUpdate on the UI
 * thread through publishProgress and mark the matching status, while the timer threads read and
 * reset it. A peer that misses too many checks is reported to the handler as KEEP_ALIVE_DONE, and
 * stop() cancels every timer.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.Activities.ViewerActivity;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.HTTP.ConnectRequest;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.StringTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class KeepAliveTCPTask extends AsyncTask<Handler, ProtocolInfo, String>
{

	TCPClient mTCPClient;
	private Queue<String> mKeepAliveQ = new LinkedList<String>();
	Handler mHandler;
	/**
	 * One status per watched IP, filled in doInBackground and emptied by stop(); replies for IPs
	 * not in this list change nothing.
	 */
	private ArrayList<KeepAliveStatus> mRecvQ = new ArrayList<KeepAliveStatus>();	
	private int mTimeout = 0;
	/**
	 * Shared by all statuses: each failed peer appends an entry and the whole list is sent, so the
	 * Nth failure message holds N entries.
	 */
	private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();
	public final static int KEEPALIVE_INTERVAL = 5000;
	int mFlowType;

	public KeepAliveTCPTask(TCPClient tcpclient, Queue<String> q, int timeout, int flowType)
	{
		mTCPClient = tcpclient;
		mKeepAliveQ = q;
		mTimeout = timeout;
		mFlowType = flowType;
	}

	@Override
	protected String doInBackground(Handler... params)
	{
		// The handler must be set before any timer fires, since a failure posts to it.
		mHandler = params[0];

		if (mTCPClient == null)
		{
			MainApplication.appendLog("create keepalive listener failed");
			return null;
		}
		// Replies arrive on the client's thread and are passed to onProgressUpdate on the UI
		// thread through publishProgress.
		mTCPClient.setKeepAliveListener(new TCPClient.MessageCallback()
		{
			@Override
			public void callbackMessageReceiver(ProtocolInfo info)
			{
				publishProgress(info);
			}
		});
		mTCPClient.startClient();

		String strPID;
		// Takes the first eight characters of the installation id, so the id must have at least
		// eight.
		strPID = Installation.id(MainApplication.getContext()).substring(0, 8);
		String command = "";

		// Flow 0 sends only the pid, and flow 1 also sends the hardware checksum file and the
		// device name; any other value sends nothing and only starts the timers.
		if (mFlowType == 0)
		{
			command = "pid=" + strPID + ";";
			mTCPClient.sendCommand(command, 3, 1);
		}
		else if (mFlowType == 1)
		{
			StringBuilder hws = new StringBuilder();

			// If viewerInfo is null or the file can't be read, hws stays empty (or holds the lines
			// read before the error) and the command is still sent.
			if (ViewerActivity.getInstance().viewerInfo != null)
			{
				File file = new File(ViewerActivity.getInstance().viewerInfo.getHwChksumPath());
				String sCurrentLine;
				try
				{
					BufferedReader br = new BufferedReader(new FileReader(file));
					while ((sCurrentLine = br.readLine()) != null)
					{
						hws.append(sCurrentLine);
						hws.append('\n');
					}
					br.close();
				}
				catch (IOException e)
				{
				}
			}

			String device_id = DeviceInfo.getDeviceIdentify();
			boolean containFlag = false;
			// A case-insensitive match against NONE_LICENSE_LIST appends uselic=0;type=2; to the
			// command.
			for (String s : ConnectRequest.NONE_LICENSE_LIST)
			{
				if (device_id.compareToIgnoreCase(s) == 0)
				{
					containFlag = true;
					break;
				}
			}
			String finalStrPID = "";
			if (containFlag)
			{
				// the xor result is not used; the checksum is sent unchanged
				new StringTransformer().xorTwoHexStringFirstFourDigits(hws.toString(), strPID);
				finalStrPID = "uselic=0;type=2;";
			}

			command = "hws=" + hws.toString() + ";pid=" + strPID + ";dname=" + DeviceInfo.getDeviceName() + ";" + finalStrPID;
			mTCPClient.sendCommand(command, 4, 2);
		}

		// doInBackground returns right after this loop; the checks then run on the Timer threads
		// until stop() or a failure.
		Iterator<String> it1 = mKeepAliveQ.iterator();
		while (it1.hasNext())
		{
			String ip = (String) it1.next();
			KeepAliveStatus keepAliveStatus = new KeepAliveStatus(ip);
			mRecvQ.add(keepAliveStatus);
			keepAliveStatus.startKeepAliveTimer(mTimeout);
			Log.d("VK","Start KeepAliveTimer");
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(ProtocolInfo... values)
	{
		ProtocolInfo result = values[0];
		CGIResult cgiResult;
		int dataType = 0;
		
		super.onProgressUpdate(values);

		dataType = result.getDataType();

		cgiResult = new CGIResult();
		cgiResult.setIp(result.getIp());
		cgiResult.setErrCode(dataType);
		
		String ip = result.getIp();

		// Type 5 marks the peer alive and answers it with an ack, type 153 only marks it alive,
		// and other types change nothing.
		if (dataType == 5)
		{
			Iterator<KeepAliveStatus> it = mRecvQ.iterator();
			while (it.hasNext())
			{
				KeepAliveStatus keepAliveStatus = (KeepAliveStatus) it.next();
				if (keepAliveStatus.getIp().compareToIgnoreCase(result.getIp()) == 0)
				{
					keepAliveStatus.setStatus(true);
					// send back ping response
					mTCPClient.sendKeepAliveAck(ip);
					break;
				}
			}
		}
		else if (dataType == 153)
		{
			Iterator<KeepAliveStatus> it = mRecvQ.iterator();
			while (it.hasNext())
			{
				KeepAliveStatus keepAliveStatus = (KeepAliveStatus) it.next();
				if (keepAliveStatus.getIp().compareToIgnoreCase(result.getIp()) == 0)
				{
					keepAliveStatus.setStatus(true);
					break;
				}
			}
		}
	}

	public void stop()
	{
		// Cancels every peer's timers, then empties the list so that later replies find no match.
		Iterator<KeepAliveStatus> it = mRecvQ.iterator();
		while (it.hasNext())
		{
			KeepAliveStatus keepAliveStatus = (KeepAliveStatus) it.next();

			keepAliveStatus.stopKeepAliveTimer();
		}

		mRecvQ.clear();
	}

	class KeepAliveStatus
	{
		/**
		 * Set by a reply and cleared by each check that finds it, so every check window needs a
		 * reply of its own.
		 */
		boolean mStatus = false;
		String mIp;
		Timer mTimer;
		TimerTask mTimerTask;
		public int retryCount = 0;
		Timer mKATimer;
		TimerTask mSendKATimerTask;

		public KeepAliveStatus(String ip)
		{
			mIp = ip;

			mTimer = new Timer();

			mTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					Log.d("VK","Enter KeepAliveTimer");
					// Example with timeout 10: misses at 10, 20 and 30 s only log retries 1 to 3;
					// the miss at 40 s makes retryCount 4, stops both timers and reports the IP
					// with error code -1.
					if (!isStatus())
					{
						retryCount++;
						if (retryCount <= 3)
						{
							Log.e("VK","KeepAliveTimer retry:" + retryCount);
							return;
						}
						Log.d("VK","Stop KeepAliveTimer");
						if (mTimer != null)
						{
							mTimer.cancel();
							mTimer = null;
						}
						if (mKATimer != null)
						{
							mKATimer.cancel();
							mKATimer = null;
						}
						
						CGIResult result = new CGIResult();
						result.setIp(mIp);
						result.setErrCode(-1);
						mResults.add(result);
						Message msg = new Message();
						msg.what = MessageCodeDefine.KEEP_ALIVE_DONE;
						msg.obj = mResults;
						mHandler.sendMessage(msg);
					}
					else
					{
						retryCount = 0;
						setStatus(false);
					}
				}
			};

			mKATimer = new Timer();

			mSendKATimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					mTCPClient.sendKeepAliveAck(mIp);
				}
			};
		}

		/**
		 * Each timer and task is nulled after it is cancelled, so a second call does nothing.
		 */
		public void stopKeepAliveTimer()
		{
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}

			if (mKATimer != null)
			{
				mKATimer.cancel();
				mKATimer.purge();
				mKATimer = null;
			}

			if (mTimerTask != null)
			{
				mTimerTask.cancel();
				mTimerTask = null;
			}

			if (mSendKATimerTask != null)
			{
				mSendKATimerTask.cancel();
				mSendKATimerTask = null;
			}

		}

		public boolean isStatus()
		{
			return mStatus;
		}

		public void setStatus(boolean status)
		{
			this.mStatus = status;
		}

		public String getIp()
		{
			return mIp;
		}

		public void startKeepAliveTimer(int timeout)
		{
			// Both timers repeat: the check first runs after timeout*1000 ms and then every
			// timeout*1000 ms, and the ack send runs after 5000 ms and then every 5000 ms. A
			// TimerTask can be scheduled only once, so this is called once per status.
			mTimer.schedule(mTimerTask, timeout * 1000, timeout * 1000);
			mKATimer.schedule(mSendKATimerTask, KEEPALIVE_INTERVAL, KEEPALIVE_INTERVAL);
		}
	}
}
