/*
 * Runs each AddActivityUtils upload against an ApiServer process and checks three things: the
 * Handler message, the line ApiServer logs for the request and the bytes it stored. The server
 * starts once per class on a free port. Its first output line gives the upload folder, and each
 * later line is queued as one request. Each test points BASE_URL at the server, clears the queue
 * and waits for the first message on a Handler with its own HandlerThread.
 */
package com.brivelin.xichangtruck.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The uploads against the stub backend, started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static Process stub;
    private static String baseUrl;
    private static File uploads;
    /**
     * The reader thread started in startStub fills this queue with one ApiServer output line per
     * request, and request() takes from it.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

    private final Context context = RuntimeEnvironment.getApplication();
    private File image;

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed at once so the child process
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Launches the source file with the running JDK's own java; the path is relative, so the
        // tests must run from the project root.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ApiServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until ApiServer prints its startup line, which it does only after its server has
        // started, so no test sends before it listens.
        String started = out.readLine();
        // The startup line ends with " in " and the folder, so the text after the first " in " is
        // that folder.
        uploads = new File(started.substring(started.indexOf(" in ") + 4));
        baseUrl = "http://127.0.0.1:" + port;
        // Keeps draining the merged output so the child never stalls on a full pipe; because
        // stderr is merged too, any error text also lands in the queue.
        new Thread(() -> out.lines().forEach(requests::add)).start();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Set for every test because aFailedUploadIsReportedAsFailure changes the static BASE_URL.
        AddActivityUtils.BASE_URL = baseUrl;
        // Drops lines left from earlier tests so that request() returns this test's own request.
        requests.clear();
        image = new File(context.getCacheDir(), "photo.png");
        // A few fixed bytes are enough, because the file is only compared byte for byte with what
        // ApiServer stores and is never decoded.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
    }

    /** Runs one upload and returns the first message that its handler receives. */
    private Message upload(Consumer<Handler> call) throws InterruptedException {
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        HandlerThread thread = new HandlerThread("results");
        thread.start();
        call.accept(new Handler(thread.getLooper()) {
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles the original after
                // handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        Message msg = received.poll(30, TimeUnit.SECONDS);
        thread.quit();
        assertNotNull("no message", msg);
        return msg;
    }

    /** The stub's line for the next request: its path, fields and headers. */
    private String request() throws InterruptedException {
        String line = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("the stub logged no request", line);
        return line;
    }

    /** The file that the stub stored under this id. */
    private byte[] stored(String id) throws Exception {
        return Files.readAllBytes(new File(uploads, id).toPath());
    }

    private String storedIdIn(String line, String part) {
        // ApiServer logs a stored file as "stored=ID from PART" and replaces spaces in the id, so
        // \S+ takes the whole id. For example "stored=3-photo.png from imgIdcard" with part
        // imgIdcard gives "3-photo.png", and \b stops "file" from matching a longer part name.
        Matcher m = Pattern.compile("stored=(\\S+) from " + part + "\\b").matcher(line);
        assertTrue(line, m.find());
        return m.group(1);
    }

    @Test
    public void uploadImgSendsTheBitmapWithTheCookie() throws Exception {
        // A cookie saved in the "cookie" preferences file is expected in the request's Cookie
        // header.
        context.getSharedPreferences("cookie", 0).edit().putString("cookie", "sid=42").commit();
        final Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Message msg = upload(h -> AddActivityUtils.getInstance().uploadImg(context, "", bitmap, h));
        assertEquals(0, msg.what);
        assertNull(msg.obj);
        String line = request();
        // The logged path begins with two slashes, the key ApiServer lists for this endpoint.
        assertTrue(line, line.startsWith("//mobile/app/updateAvatar ") && line.contains("cookie=sid=42"));
        assertTrue(stored(storedIdIn(line, "activityPictures")).length > 0);
    }

    @Test
    public void uploadHeadImgSendsTheBitmapAsFile() throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Message msg = upload(h -> AddActivityUtils.getInstance().uploadHeadImg(context, "", bitmap, h));
        // uploadHeadImg reports success as what 1, unlike the other uploads.
        assertEquals(1, msg.what);
        String line = request();
        assertTrue(line, line.startsWith("//mobile/app/updateAvatar "));
        assertTrue(stored(storedIdIn(line, "file")).length > 0);
    }

    @Test
    public void uploadBitmap1HandsOnTheAnswer() throws Exception {
        final byte[] bytes = {1, 2, 3, 4};
        Message msg = upload(h -> AddActivityUtils.uploadBitmap1(bytes, "uoloadfile", "tok 1", h));
        assertEquals(0, msg.what);
        // obj is the raw answer text, and its imgId names the stored file, whose bytes must equal
        // those sent.
        JSONObject answer = new JSONObject((String) msg.obj);
        assertEquals("00", answer.getString("rspCode"));
        assertArrayEquals(bytes, stored(answer.getString("imgId")));
        assertTrue(request().contains("access_token=tok 1"));
    }

    @Test
    public void uploadBitmap2SendsTokenAndPressType() throws Exception {
        Message msg = upload(h -> AddActivityUtils.uploadBitmap2(image.getPath(), "tok", "2", h));
        assertEquals(0, msg.what);
        assertArrayEquals(Files.readAllBytes(image.toPath()), stored((String) msg.obj));
        String line = request();
        // ApiServer prints the plain fields as a map, so ", pressType=2}" shows pressType as the
        // last field, and the line ends with the authorization header received.
        assertTrue(line, line.contains("access_token=tok, pressType=2}")
                && line.endsWith("authorization=bearer tok"));
    }

    @Test
    public void uploadBitmap3ChoosesEndpointAndPartByType() throws Exception {
        // Row i holds the endpoint and part for type i+1; for example, type "5" goes to
        // uploadIdcardBackImg.action and, like type "4", uses the part imgIdcard.
        String[][] expected = {{"uploadUserHeadImg", "imgPersonHead"}, {"uploadDriverLicImg", "imgDriverLic"},
                {"uploadVehicleLicImg", "imgVehicleLic"}, {"uploadIdcardImg", "imgIdcard"},
                {"uploadIdcardBackImg", "imgIdcard"}, {"uploadBankcardImg", "imgBackcard"}};
        for (int i = 0; i < expected.length; i++) {
            final String type = String.valueOf(i + 1);
            Message msg = upload(h -> AddActivityUtils.uploadBitmap3(image.getPath(), "tok", type, h));
            assertEquals(0, msg.what);
            String line = request();
            assertTrue(line, line.startsWith("/tkprepose/pub/" + expected[i][0] + ".action "));
            assertEquals(msg.obj, storedIdIn(line, expected[i][1]));
            assertArrayEquals(Files.readAllBytes(image.toPath()), stored((String) msg.obj));
        }
    }

    @Test
    public void anErrorAnswerOrAMissingFileFails() throws Exception {
        final File empty = new File(context.getCacheDir(), "empty.png");
        // The file exists but is empty, and ApiServer ignores an empty file part and answers with
        // its "no file in part" error.
        empty.createNewFile();
        Message msg = upload(h -> AddActivityUtils.uploadBitmap2(empty.getPath(), "tok", "2", h));
        assertEquals(1, msg.what);
        // The message is the fixed failure prefix followed by the error text from ApiServer's
        // answer.
        assertTrue((String) msg.obj, ((String) msg.obj).startsWith("上传失败:no file"));
        msg = upload(h -> AddActivityUtils.uploadBitmap3(empty.getPath(), "tok", "6", h));
        assertEquals(1, msg.what);
        assertTrue((String) msg.obj, ((String) msg.obj).startsWith("上传失败:no file"));

        // This file is never created, so the message must name its path.
        final String missing = new File(context.getCacheDir(), "missing.png").getPath();
        msg = upload(h -> AddActivityUtils.uploadBitmap2(missing, "tok", "2", h));
        assertEquals(1, msg.what);
        assertTrue((String) msg.obj, ((String) msg.obj).contains(missing));
        msg = upload(h -> AddActivityUtils.uploadBitmap3(missing, "tok", "1", h));
        assertEquals(1, msg.what);
        assertTrue((String) msg.obj, ((String) msg.obj).contains(missing));
    }

    @Test
    public void aFailedUploadIsReportedAsFailure() throws Exception {
        // Adding "/nowhere" makes every path unknown to ApiServer, which answers 404.
        AddActivityUtils.BASE_URL = baseUrl + "/nowhere";
        Message msg = upload(h -> AddActivityUtils.uploadBitmap1(new byte[] {1}, "uoloadfile", "tok", h));
        assertEquals(1, msg.what);
        assertEquals("上传失败", msg.obj);
        msg = upload(h -> AddActivityUtils.uploadBitmap2(image.getPath(), "tok", "2", h));
        assertEquals(1, msg.what);
        assertEquals("上传失败", msg.obj);
        msg = upload(h -> AddActivityUtils.uploadBitmap3(image.getPath(), "tok", "1", h));
        assertEquals(1, msg.what);
        assertEquals("上传失败", msg.obj);
        final Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        msg = upload(h -> AddActivityUtils.getInstance().uploadImg(context, "", bitmap, h));
        // uploadImg reports this failure as what 0 with "upload failed", not as what 1.
        assertEquals(0, msg.what);
        assertEquals("upload failed", msg.obj);

        // A backend that answers 200 with a status other than "success".
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and an array whose status is "fail".
        refusing.createContext("/", exchange -> {
            byte[] answer = "[{\"status\":\"fail\"}]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        AddActivityUtils.BASE_URL = "http://127.0.0.1:" + refusing.getAddress().getPort();
        msg = upload(h -> AddActivityUtils.getInstance().uploadImg(context, "", bitmap, h));
        assertEquals(0, msg.what);
        assertEquals("upload failed", msg.obj);
        msg = upload(h -> AddActivityUtils.getInstance().uploadHeadImg(context, "", bitmap, h));
        assertEquals(0, msg.what);
        assertEquals("upload failed", msg.obj);
        refusing.stop(0);

        // No backend listening.
        msg = upload(h -> AddActivityUtils.uploadBitmap1(new byte[] {1}, "uoloadfile", "tok", h));
        // refusing was stopped above, so nothing listens on its port and the connection itself
        // fails, which is reported as what 1.
        assertEquals(1, msg.what);
    }
}
