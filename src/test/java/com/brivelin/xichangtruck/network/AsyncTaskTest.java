/*
 * Tests the network package's AsyncTask under Robolectric, where the main looper runs queued work
 * only when idle() is called. One test checks that doInBackground runs off the test thread and
 * that its result reaches onPostExecute on the test thread only after idling. The other checks
 * that cancel() interrupts a sleeping doInBackground and that its result is never posted.
 */
package com.brivelin.xichangtruck.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {
	private String posted;
	private Thread postedOn;
	/**
	 * Starts true so that a doInBackground that never ran would fail the assertFalse below.
	 */
	private boolean cancelledWhileRunning = true;
	private Thread backgroundThread;

	@Test
	public void runsInBackgroundAndPostsToTheConstructingLooper() throws Exception {
		AsyncTask task = new AsyncTask() {
			public String doInBackground(String[] params) {
				backgroundThread = Thread.currentThread();
				cancelledWhileRunning = isCancelled();
				return params[0] + params[1];
			}

			protected void onPostExecute(String result) {
				posted = result;
				postedOn = Thread.currentThread();
			}
		};
		assertFalse(task.isCancelled());
		task.execute("a", "b");
		task.join(5000);
		// Once the run has ended, isCancelled() reads true, though it read false inside
		// doInBackground.
		assertTrue(task.isCancelled());
		assertFalse(cancelledWhileRunning);
		assertFalse(backgroundThread == Thread.currentThread());
		assertNull(posted);
		// posted stays null until idle() drains the main looper, which runs on the test thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ab", posted);
		assertEquals(Thread.currentThread(), postedOn);
	}

	@Test
	public void cancelInterruptsTheRunningTaskAndDropsItsResult() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		AsyncTask task = new AsyncTask() {
			public String doInBackground(String[] params) {
				started.countDown();
				try {
					// Ten seconds outlasts every five-second wait, so only the interrupt from
					// cancel() ends this sleep in time.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					interrupted.countDown();
				}
				return "done";
			}

			protected void onPostExecute(String result) {
				posted = result;
			}
		};
		task.execute();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertFalse(task.isCancelled());
		task.cancel();
		assertTrue(task.isCancelled());
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
		task.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// doInBackground still returns "done" after the interrupt, yet onPostExecute must not run.
		assertNull(posted);
	}
}
