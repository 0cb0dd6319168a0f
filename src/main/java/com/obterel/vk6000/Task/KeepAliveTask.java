/*
 * Sends keep-alives over HTTP by running one KeepAliveThread per IP in a fixed-size thread pool;
 * doInBackground only submits the work and returns. Cancelling the task cancels every request in
 * the application's shared request queue and shuts the pool down.
 */
package com.obterel.vk6000.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.ObjectBook;
import com.obterel.vk6000.NetworkModule.HTTP.KeepAliveThread;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KeepAliveTask extends AsyncTask<Handler, Integer, String>
{
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

	Handler mHandler;

	int KEEP_ALIVE_TIME = 1;
	private TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MINUTES;
	private ThreadPoolExecutor mKeepAliveThreadPool;
	private final BlockingQueue<Runnable> mKeepAliveWorkQueue = new LinkedBlockingQueue<Runnable>();
	private Queue<String> mKeepAliveQ = new LinkedList<String>();
	private ObjectBook mObjBook;
	private int mTimeout = 0;

	public KeepAliveTask(Queue<String> q, ObjectBook objBook, int timeout)
	{
		// Core and max size are both the core count and the work queue is unbounded, so at most
		// that many peers are handled at once; with 4 cores and 10 IPs, 6 threads wait in the
		// queue.
		mKeepAliveThreadPool = new ThreadPoolExecutor(
				NUMBER_OF_CORES, // Initial pool size
				NUMBER_OF_CORES, // Max pool size
				KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
				mKeepAliveWorkQueue);

		mKeepAliveQ = q;
		mObjBook = objBook;
		mTimeout = timeout;
	}

	@Override
	protected String doInBackground(Handler... params)
	{
		Thread.currentThread().setName("KeepAliveTask");
		mHandler = params[0];

		for (String ip : mKeepAliveQ)
		{
			Log.d("VK","KEEPALIVE SEND to :" + ip);
			KeepAliveThread keepAliveThread = new KeepAliveThread(ip, mHandler, mObjBook, mTimeout);
			mKeepAliveThreadPool.execute(keepAliveThread);
		}

		return null;
	}

	public void cancelAllThread()
	{
		synchronized (this)
		{
			// cancels every pending request in the queue
			MainApplication.getRequestQueue().cancelAll(
					new RequestQueue.RequestFilter()
					{
						@Override
						public boolean apply(Request<?> request)
						{
							return true;
						}

					});

			// shutdownNow interrupts running threads and drops queued ones; the pool can't take
			// work again, so restarting keep-alives needs a new task.
			mKeepAliveThreadPool.shutdownNow();

		}
	}

	@Override
	protected void onCancelled(String s)
	{
		cancelAllThread();
	}
}
