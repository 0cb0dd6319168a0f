/*
 * Builds one run-program command for a script path and sends it through a single TCPClient, while
 * tracking one CGIResult per target IP. For a UIButton the command also carries the button's id
 * and the password. A reply passed to onProgressUpdate removes the matching IP's entry and records
 * any error on it, and after each reply the remaining list goes to the handler as RUN_PROG_DONE.
 * Once every IP has answered, the object is told that all acks arrived.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButton;
import com.obterel.vk6000.Model.ObjectBook.UIObject;
import com.obterel.vk6000.Model.ProtocolInfo;
import com.obterel.vk6000.NetworkModule.HTTP.CGIResult;
import com.obterel.vk6000.NetworkModule.HTTP.VKParseError;
import com.obterel.vk6000.NetworkModule.TCP.TCPClient;
import com.obterel.vk6000.Utils.DeviceInfo;
import com.obterel.vk6000.Utils.Installation;
import com.obterel.vk6000.Utils.StringTransformer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.StringTokenizer;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class RunProgTCPTask extends AsyncTask<Handler, ProtocolInfo, TCPClient>
{

	private static final String TAG = "RunProgTCPTask";

	public static final String PID = "pid";
	public static final String CMD = "cmd";
	public static final String DNAME = "dname";
	public static final String RUN = "run";
	public static final String BID = "bid";
	public static final String PWD = "pwd";
	public static final String SCRIPT_PARAM = "scriptParam";
	public static final String EXPSUPPORT = "expSupport";

	private String mScriptPath = "";
	TCPClient mTCPClient;
	Handler mHandler;
	private String mScriptParam = "1";

	Queue<String> mConnectQ;

	/**
	 * Count of IPs still awaiting a reply, set to the queue size in doInBackground and decremented
	 * once per matched reply.
	 */
	private int sendCnt = 0;

	private ArrayList<TCPClient> tcpClients = new ArrayList<TCPClient>();
	private ArrayList<CGIResult> mResults = new ArrayList<CGIResult>();

	private UIObject mObject;

	private String password;

	public RunProgTCPTask(TCPClient tcpclient, Queue<String> q, String filePath, String scriptParam, UIObject object, String pwd)
	{
		mTCPClient = tcpclient;
		mScriptPath = filePath;
		mConnectQ = q;
		mScriptParam = scriptParam;
		mObject = object;
		this.password = pwd;
	}

	public ArrayList<CGIResult> getResults()
	{
		return mResults;
	}

	@Override
	protected TCPClient doInBackground(Handler... params)
	{
		Log.d(TAG, "In do in background");
		mHandler = params[0];
		
		// Quick Command.

		{
			final TCPClient tmpClient = mTCPClient;
			// The command is sent once through this client, not once per IP.
			sendCnt = mConnectQ.size();
			try
			{
				for (String ip : mConnectQ)
				{
					CGIResult result = new CGIResult();
					result.setIp(ip);
					mResults.add(result);
				}

				String strPID = "";
				String strDName = "";

				strPID = Installation.id(MainApplication.getContext()).substring(0, 8);

				strDName = DeviceInfo.getDeviceName();

				String strBid = "";
				new StringTransformer();
				// Example: path a/b/1f_press gives items [a, b, 1f_press] and btn [1f, press], so
				// the action is 1 and the bid is the pid of the press property; any suffix other
				// than press selects the release property.
				if(mObject instanceof UIButton)
				{
					ArrayList<String> list = new ArrayList<String>();
					String delims = "/";
					StringTokenizer st = new StringTokenizer(mScriptPath, delims, false);
					while (st.hasMoreElements())
					{
						list.add(st.nextToken());
					}
					String[] items = list.toArray(new String[list.size()]);
					if (items.length < 3)
					{
						// A path with fewer than three parts ends the task with no command sent.
						return null;
					}
					// format: <hex id>_<action>
					String item = items[2];
	
					ArrayList<String> btnList = new ArrayList<String>();
					delims = "_";
					st = new StringTokenizer(item, delims, false);
					while (st.hasMoreElements())
					{
						btnList.add(st.nextToken());
					}
					String[] btn = btnList.toArray(new String[btnList.size()]);
					if (btn.length < 2)
					{
						return null;
					}
					BigInteger base = new BigInteger("fe000000", 16);
					// A first part that is not hex throws NumberFormatException, which the
					// NullPointerException catch below does not handle.
					BigInteger xorStr = new BigInteger(btn[0], 16);
					xorStr = base.xor(xorStr);
					String actionType = "";
	
					if (btn[1].compareToIgnoreCase("press") == 0)
					{
						actionType = "1";
					}
					else
					{
						actionType = "2";
					}
					String buttonId = "";
					UIButton button = (UIButton) mObject;
					buttonId = xorStr.toString(10) + actionType;
					if (actionType.compareTo("1") == 0)
					{
						buttonId = button.getPressProperty().getPwdProperty().getPid();
					}
					else if (actionType.compareTo("2") == 0)
					{
						buttonId = button.getReleaseProperty().getPwdProperty().getPid();
					}
					
					strBid = buttonId;
				}
				//for bid
				String strCommand = "";

				// Gives, for example, cmd=<path>;pid=<8
				// chars>;dname=<name>;scriptParam=<param>;expSupport=1;
				strCommand = RunProgTCPTask.CMD + "=" + mScriptPath + ";" + RunProgTCPTask.PID + "=" + strPID
						+ ";" + RunProgTCPTask.DNAME + "=" + strDName + ";";
				
				/* For scriptFile */
				strCommand += RunProgTCPTask.SCRIPT_PARAM + "=" + mScriptParam + ";" ;
				
				strCommand += RunProgTCPTask.EXPSUPPORT + "=1" + ";" ;
				
				
				// bid, pwd and run are added only when the password is not -1 and a bid was found,
				// which needs a UIButton; a null password ends in the catch.
				if(password.compareToIgnoreCase("-1") != 0)
				{
					if(strBid.compareToIgnoreCase("") != 0)
					{
						strCommand += RunProgTCPTask.BID + "=" + strBid + ";" ;
						strCommand += RunProgTCPTask.PWD + "=" + password + ";" ;
						strCommand += RunProgTCPTask.RUN + "=1" + ";" ;
					}
				}
				// The pwd value is replaced by *** only in the logged copy; the sent command keeps
				// it.
				Log.e("send command", strCommand.replace(RunProgTCPTask.PWD + "=" + password + ";", RunProgTCPTask.PWD + "=***;"));

				MainApplication.appendLog("Set Quick Command parameter: " + mScriptParam);
				tmpClient.sendCommand(strCommand, 1, 1);
			}
			catch (NullPointerException e)
			{
				Log.d(TAG, "Caught null pointer exception");
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(ProtocolInfo... values)
	{
		ProtocolInfo result;
		CGIResult cgiResult;
		int tmpResult = 0;

		super.onProgressUpdate(values);
		Log.d(TAG, "In progress update, values: " + values.toString());

		result = values[0];

		Log.d("VK","RunProgTCPonProgressUpdate" + result.getResult());
		// Matching uses exact IP equality; a reply from an unknown IP changes no count but still
		// triggers the handler message.
		Iterator<CGIResult> it = mResults.iterator();
		while (it.hasNext())
		{
			cgiResult = (CGIResult) it.next();
			if (result.getIp().equals(cgiResult.getIp()))
			{
				// Breaking right after the removal keeps the iterator from advancing over the
				// changed list.
				mResults.remove(cgiResult);
				sendCnt--;
				tmpResult = result.getResult();

				if (tmpResult != 0)
				{
					VKParseError error = new VKParseError();
					error.setErrorCode(tmpResult);
					
					// Only codes 1, 2, 3 and 131 copy the reply's shId into the message; mObject
					// hears of the error only if that message is non-empty.
					if (tmpResult == 1 
							|| tmpResult == 2
							|| tmpResult == 3
							|| tmpResult == 131)
					{
						error.setErrorMessage(result.getShId());
					}
	
					cgiResult.setErrCode(error.getErrorCode());
					if(!error.getErrorMessage().isEmpty())
					{
						mObject.receiveCgiError();
					}
					cgiResult.setErrMsg(error.getErrorMessage());
				}

				break;
			}
		}
		// Once the count reaches 0, this fires on every later reply as well, not only on the last
		// one.
		if (sendCnt <= 0)
		{
			mObject.receiveAllAck();
			Log.d("VK","receiveAllAck");
		}

		if (mHandler != null)
		{
			{
				Message msg = new Message();
				msg.what = MessageCodeDefine.RUN_PROG_DONE;
				msg.obj = mResults;
				mHandler.sendMessage(msg);
			}
		}

	}

}
