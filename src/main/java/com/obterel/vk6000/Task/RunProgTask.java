/*
 * Runs a program over HTTP by starting RunProgThread on its own thread and waiting at most 15
 * seconds for it inside doInBackground. onPostExecute then sends the thread's results to the
 * handler as RUN_PROG_DONE and interrupts the thread.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.NetworkModule.HTTP.RunProgRequest;
import com.obterel.vk6000.NetworkModule.HTTP.RunProgThread;

import java.util.Queue;
import com.obterel.vk6000.Utils.MessageCodeDefine;

public class RunProgTask extends AsyncTask<Handler, Integer, String>
{
	Handler mHandler;

	private RunProgThread runProgThread;
	private Thread thread;

	private PowerManager.WakeLock mWakeLock;

	private String mScriptPath;
	private ObjectBook mObjBook;

	Queue<String> mConnectQ;

	public RunProgTask(Queue<String> q, String filePath, ObjectBook objBook)
	{
		mConnectQ = q;
		mScriptPath = filePath;
		mObjBook = objBook;
	}

	public void startTask()
	{
		runProgThread = new RunProgThread(mConnectQ, mScriptPath, mObjBook);
		thread = new Thread(runProgThread);
		thread.start();

		try
		{
			// join blocks this background thread; after 15000 ms it returns even if the worker is
			// still running.
			thread.join(15000L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs whether the join finished, timed out or was interrupted, and tells the worker
			// to stop.
			runProgThread.bTerminate = true;
		}

	}

	@Override
	protected String doInBackground(Handler... params)
	{
		Thread.currentThread().setName("RunProgTask");
		mHandler = params[0];
		
		startTask();

		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MessageCodeDefine.RUN_PROG_DONE;
			msg.obj = runProgThread.getResults();
			mHandler.sendMessage(msg);
		}

		thread.interrupt();
		runProgThread = null;
	}

	public void cancelAllRequest()
	{
		// Only RunProgRequest instances are removed; other queued requests stay.
		MainApplication.getRequestQueue().cancelAll(
				new RequestQueue.RequestFilter()
				{
					@Override
					public boolean apply(Request<?> request)
					{
						if (request instanceof RunProgRequest)
						{
							return true;
						}
						else
						{
							return false;
						}
					}

				});

	}
}
