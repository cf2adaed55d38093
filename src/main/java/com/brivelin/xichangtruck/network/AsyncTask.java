package com.brivelin.xichangtruck.network;

import android.os.Handler;
import android.os.Message;

/**
 * Runs doInBackground on its own thread and hands the result to
 * onPostExecute through a Handler, unless cancel was called first.
 */
public abstract class AsyncTask extends Thread {
	/**
	 * The Handler binds to the Looper of the thread that constructs the task. Construct it on a
	 * thread with a Looper; onPostExecute runs on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			onPostExecute(result);
		};
	};
	String result;
	String[] params;
	
	public abstract String doInBackground(String[] params);

	protected void onPostExecute(String result) {
	}

	public void run() {
		result = doInBackground(params);
		if (isRunning) {
			handler.sendEmptyMessage(0);
		}
		isRunning=false;
	}
	
	/**
	 * This starts true, so isCancelled reports false even before execute.
	 */
	volatile boolean isRunning=true;

	public void execute(String... params) {

		this.params = params;
		start();

	}

	public boolean isCancelled() {

		return isRunning==false;
	}

	public void cancel() {
		isRunning=false;
		try {
			this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
