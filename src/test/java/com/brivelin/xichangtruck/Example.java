/*
 * Runs the library end to end as app code would, under Robolectric. It points AddActivityUtils at
 * a backend URL, stores a session in MyPreference, caches a 16×16 bitmap to a file and uploads
 * that file with uploadBitmap3. The upload answers through a Handler on a separate HandlerThread,
 * which copies each message into a queue that the test thread polls. The only assertion is that
 * some message arrives; everything else is printed.
 */
package com.brivelin.xichangtruck;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brivelin.xichangtruck.data.MyPreference;
import com.brivelin.xichangtruck.network.AddActivityUtils;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library at work as app code calls it, with Robolectric as the Android host. Start the stub
 * backend first (java stubs/ApiServer.java 8080), then: mvn -q test -Dtest=Example
 * Another backend: -Dbase.url=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // BASE_URL is static, so it must be set before any upload; without -Dbase.url it points at
        // local port 8080.
        AddActivityUtils.BASE_URL = System.getProperty("base.url", "http://127.0.0.1:8080");

        MyPreference pref = MyPreference.getInstance(context);
        pref.setToken("token-123");
        pref.setUid("u-1");
        pref.setLogin(true);
        System.out.println("session: token=" + pref.getToken() + " uid=" + pref.getUid()
                + " login=" + pref.isLogin());
        System.out.println("network available: " + AddActivityUtils.isNetworkAvailable(context));

        File cached = AddActivityUtils.writeBitmapToCache(context,
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        System.out.println("cached bitmap: " + cached + " (" + cached.length() + " bytes)");

        final BlockingQueue<Message> results = new LinkedBlockingQueue<Message>();
        HandlerThread thread = new HandlerThread("upload results");
        thread.start();
        // Type "1" is the one UploadTest expects to reach uploadUserHeadImg.action with the part
        // imgPersonHead.
        AddActivityUtils.uploadBitmap3(cached.getPath(), pref.getToken(), "1",
                new Handler(thread.getLooper()) {
                    public void handleMessage(Message msg) {
                        // Message.obtain copies the message, since the looper recycles the
                        // original once handleMessage returns.
                        results.add(Message.obtain(msg));
                    }
                });
        // poll gives null after 30 seconds, and the assertion below then reports the URL that was
        // tried.
        Message msg = results.poll(30, TimeUnit.SECONDS);
        thread.quit();
        assertNotNull("no answer from " + AddActivityUtils.BASE_URL, msg);
        System.out.println("upload to " + AddActivityUtils.BASE_URL + ": what=" + msg.what
                + " obj=" + msg.obj);
    }
}
