/*
 * Uploads images to the server from background threads and reports each outcome to the caller's
 * Handler as a Message. Bitmaps are first saved as PNG files in the directory that FileUtils
 * gives, then sent in one of two ways: a hand-built multipart body over HttpURLConnection, or an
 * Apache MultipartEntity posted by the client from getNewHttpClient. The upload methods share only
 * BASE_URL, and each starts its own thread, so callers get no return value and must read the
 * result in handleMessage. The Message codes differ: uploadImg and uploadHeadImg use what 0 for
 * failure, while the uploadBitmap methods use what 0 for success and 1 for failure.
 */
package com.brivelin.xichangtruck.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brivelin.xichangtruck.utils.FileUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddActivityUtils {
    /**
     * Public and mutable; every request URL is built by appending a path to it when the request is
     * made, so a change affects all later uploads.
     */
    public static String BASE_URL = "http://api.example";
    private static final int CONN_TIMEOUT = 20000;
    /**
     * Built once in the static block below with 20-second connect and socket timeouts.
     */
    private static HttpParams httpParameters;

    private static AddActivityUtils manager = null;

    private static List<NameValuePair> params;

    static {
        AddActivityUtils.httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(AddActivityUtils.httpParameters, CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(AddActivityUtils.httpParameters, CONN_TIMEOUT);
    }

    private Context context;

    public AddActivityUtils() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * there is no synchronization around the null check.
     */
    public static AddActivityUtils getInstance() {
        if (manager == null) {
            manager = new AddActivityUtils();
        }

        return manager;
    }

    /**
     * Returns false when the system reports no active network at all, and true only when the
     * active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs on a new thread and returns at once. The handler later receives what 0 with obj "upload
     * failed" on any failure, or a bare Message on success. That success Message also has what 0
     * but a null obj, so the handler must use obj to tell the two apart.
     */
    public void uploadImg(final Context context, String unused, final Bitmap bitmap,
            final Handler handler) {
        // Nothing is put into this map before the thread reads it, so the loop below emits no text
        // parts and the body carries only the file part.
        final LinkedHashMap<String, String> formFields = new LinkedHashMap<String, String>();
        new Thread() {
            public void run() {
                super.run();
                // A random UUID is 36 characters, which makes a clash with bytes inside the PNG
                // data very unlikely.
                String boundary = UUID.randomUUID().toString();
                HttpURLConnection connection = null;
                OutputStream out = null;
                InputStream fileIn = null;
                try {
                    File file = AddActivityUtils.writeBitmapToCache(context, bitmap);
                    // A null file ends the thread without sending any Message, so the handler
                    // would wait for nothing.
                    if (file == null) {
                        return;
                    }
                    StringBuffer header = new StringBuffer();
                    // Each entry becomes one text part: a boundary line, a Content-Disposition
                    // line, a blank line, then the value.
                    Iterator<String> it = formFields.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        header.append("--" + boundary + "\r\n");
                        header.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                        header.append("\r\n");
                        header.append(formFields.get(key) + "\r\n");
                    }

                    // Opens the file part; the server reads the image from the field named
                    // activityPictures.
                    header.append("--" + boundary + "\r\n").append(
                            "Content-Disposition: form-data; name=\"activityPictures\";filename =\""
                                    + file.getName() + "\"\r\n");
                    Log.e("activityPictures", "file.getName()====" + file.getName());
                    header.append("Content-Type: application/octet-stream; charset=UTF-8\r\n")
                            .append("\r\n");
                    // The header is encoded once to bytes so that its exact byte length can go
                    // into Content-Length.
                    byte[] headerBytes = header.toString().getBytes("UTF-8");
                    // The closing delimiter starts with CRLF to end the file data, and it ends
                    // with two dashes to mark the last part.
                    byte[] endBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                    connection = (HttpURLConnection)new URL(
                            BASE_URL + "//mobile/app/updateAvatar").openConnection();
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(30000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("connection", "keep-alive");
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);
                    // The declared length must equal the bytes written below. For example, a
                    // 200-byte header plus a 5000-byte file plus a 44-byte end (4 + 36 UUID
                    // characters + 4) gives 5244.
                    connection.setRequestProperty(
                            "Content-Length",
                            String.valueOf(headerBytes.length + file.length()
                                    + endBytes.length));
                    // Sends the session cookie stored under the key "cookie" in the "cookie"
                    // preferences file; an empty string is sent when none is stored.
                    connection.setRequestProperty(
                            "Cookie",
                            context.getSharedPreferences("cookie", Context.MODE_PRIVATE)
                                    .getString("cookie", ""));

                    // The write order must be header, file bytes, then end bytes, in the same
                    // order they were counted for Content-Length.
                    out = connection.getOutputStream();
                    fileIn = new FileInputStream(file);
                    out.write(headerBytes);
                    // Copies the file in 1 KB chunks, writing only the count each read returned,
                    // so the last partial chunk is not padded.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = fileIn.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        out.write(buffer, 0, read);
                    }

                    fileIn.close();
                    out.write(endBytes);
                    out.flush();
                    out.close();
                    // getResponseCode is called only after the body is flushed and closed, because
                    // it sends the request and blocks until the status line arrives.
                    int responseCode = connection.getResponseCode();
                    Log.d("response code:", "" + responseCode);
                    if (responseCode != 200) {
                        Message failMsg = new Message();
                        failMsg.what = 0;
                        failMsg.obj = "upload failed";
                        handler.sendMessage(failMsg);
                    } else {
                        // Lines are joined with no separator, so the response must parse as JSON
                        // without its line breaks.
                        InputStream responseIn = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseIn,
                                "utf-8"));
                        StringBuffer response = new StringBuffer();
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }

                            response.append(line);
                        }

                        String result = response.toString();
                        responseIn.close();
                        if (result != null) {
                            try {
                                // The body must be a JSON array whose first object has status
                                // "success". Any other status falls through to the failure Message
                                // below, and a parse error sends failure from the catch.
                                if ("success".equals(new JSONArray(result).getJSONObject(0)
                                        .optString("status"))) {
                                    Message successMsg = new Message();
                                    handler.sendMessage(successMsg);
                                    return;
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Message failMsg = new Message();
                                failMsg.what = 0;
                                failMsg.obj = "upload failed";
                                handler.sendMessage(failMsg);
                                return;
                            }
                        }

                        // Reached when the JSON parses but the status is not "success".
                        Message failMsg = new Message();
                        failMsg.what = 0;
                        failMsg.obj = "upload failed";
                        handler.sendMessage(failMsg);
                    }
                }
                catch (MalformedURLException e) {
                    Message failMsg = new Message();
                    failMsg.what = 0;
                    failMsg.obj = "upload failed";
                    handler.sendMessage(failMsg);
                    e.printStackTrace();
                }
                catch (IOException e) {
                    // Covers connect, write and read failures, as well as a non-UTF-8 charset
                    // lookup.
                    Message failMsg = new Message();
                    failMsg.what = 0;
                    failMsg.obj = "upload failed";
                    handler.sendMessage(failMsg);
                    e.printStackTrace();
                }
                finally {
                    // Runs on every path, including the early returns above. An IOException while
                    // closing sends one more failure Message, so in that case the handler can get
                    // two Messages.
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }

                        if (out != null) {
                            out.close();
                        }

                        if (fileIn != null) {
                            fileIn.close();
                        }
                    }
                    catch (IOException e) {
                        Message failMsg = new Message();
                        failMsg.what = 0;
                        failMsg.obj = "upload failed";
                        handler.sendMessage(failMsg);
                    }
                }
            }
        }.start();
    }

    /**
     * Follows the same steps as uploadImg, but it names the file part "file" and marks success
     * with what 1. That lets the handler use what alone: 1 for success and 0 for failure.
     */
    public void uploadHeadImg(final Context context, String unused, final Bitmap bitmap,
            final Handler handler) {
        // Left empty, as in uploadImg, so only the file part is sent.
        final LinkedHashMap<String, String> formFields = new LinkedHashMap<String, String>();
        new Thread() {
            public void run() {
                super.run();
                String boundary = UUID.randomUUID().toString();
                HttpURLConnection connection = null;
                OutputStream out = null;
                InputStream fileIn = null;
                try {
                    File file = AddActivityUtils.writeBitmapToCache(context, bitmap);
                    if (file == null) {
                        return;
                    }
                    StringBuffer header = new StringBuffer();
                    Iterator<String> it = formFields.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        header.append("--" + boundary + "\r\n");
                        header.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                        header.append("\r\n");
                        header.append(formFields.get(key) + "\r\n");
                    }

                    // The server reads this image from the field named file.
                    header.append("--" + boundary + "\r\n").append(
                            "Content-Disposition: form-data; name=\"file\";filename =\""
                                    + file.getName() + "\"\r\n");
                    Log.e("avatarfile", "file.getName()====" + file.getName());
                    header.append("Content-Type: application/octet-stream; charset=UTF-8\r\n")
                            .append("\r\n");
                    byte[] headerBytes = header.toString().getBytes("UTF-8");
                    byte[] endBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                    connection = (HttpURLConnection)new URL(
                            BASE_URL + "//mobile/app/updateAvatar").openConnection();
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(30000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("connection", "keep-alive");
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);
                    connection.setRequestProperty(
                            "Content-Length",
                            String.valueOf(headerBytes.length + file.length()
                                    + endBytes.length));
                    connection.setRequestProperty(
                            "Cookie",
                            context.getSharedPreferences("cookie", Context.MODE_PRIVATE)
                                    .getString("cookie", ""));

                    // Same order as counted for Content-Length: header, file, closing delimiter.
                    out = connection.getOutputStream();
                    fileIn = new FileInputStream(file);
                    out.write(headerBytes);
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = fileIn.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        out.write(buffer, 0, read);
                    }

                    fileIn.close();
                    out.write(endBytes);
                    out.flush();
                    out.close();
                    int responseCode = connection.getResponseCode();
                    Log.d("response code:", "" + responseCode);
                    if (responseCode != 200) {
                        Message failMsg = new Message();
                        failMsg.what = 0;
                        failMsg.obj = "upload failed";
                        handler.sendMessage(failMsg);
                    } else {
                        InputStream responseIn = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseIn,
                                "utf-8"));
                        StringBuffer response = new StringBuffer();
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }

                            response.append(line);
                        }

                        String result = response.toString();
                        responseIn.close();
                        if (result != null) {
                            try {
                                // Success requires a JSON array whose first element has status
                                // "success"; anything else sends what 0.
                                if ("success".equals(new JSONArray(result).getJSONObject(0)
                                        .optString("status"))) {
                                    Message successMsg = new Message();
                                    // what 1 is the success code here; every failure path in this
                                    // method uses 0.
                                    successMsg.what = 1;
                                    handler.sendMessage(successMsg);
                                    return;
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Message failMsg = new Message();
                                failMsg.what = 0;
                                failMsg.obj = "upload failed";
                                handler.sendMessage(failMsg);
                                return;
                            }
                        }

                        Message failMsg = new Message();
                        failMsg.what = 0;
                        failMsg.obj = "upload failed";
                        handler.sendMessage(failMsg);
                    }
                }
                catch (MalformedURLException e) {
                    Message failMsg = new Message();
                    failMsg.what = 0;
                    failMsg.obj = "upload failed";
                    handler.sendMessage(failMsg);
                    e.printStackTrace();
                }
                catch (IOException e) {
                    Message failMsg = new Message();
                    failMsg.what = 0;
                    failMsg.obj = "upload failed";
                    handler.sendMessage(failMsg);
                    e.printStackTrace();
                }
                finally {
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }

                        if (out != null) {
                            out.close();
                        }

                        if (fileIn != null) {
                            fileIn.close();
                        }
                    }
                    catch (IOException e) {
                        // A close error sends a failure Message even after success was already
                        // sent.
                        Message failMsg = new Message();
                        failMsg.what = 0;
                        failMsg.obj = "upload failed";
                        handler.sendMessage(failMsg);
                    }
                }
            }
        }.start();
    }

    /**
     * Saves the bitmap as a PNG in the FileUtils directory and returns that File. The name comes
     * from the current time in milliseconds, so two calls within the same millisecond target the
     * same file.
     */
    @SuppressLint("SdCardPath")
    public static File writeBitmapToCache(Context context, Bitmap bitmap) {
        File file = new File(new FileUtils(context).getAbsolutePath() + "/"
                + new Date().getTime() + ".png");
        try {
            // The boolean result and any IOException are ignored. Opening a FileOutputStream
            // creates the file anyway, or truncates an existing one.
            file.createNewFile();
        } catch (IOException e) {

        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    @SuppressLint("SdCardPath")
    public static List<File> writeBitmapToCache1(Context context, List<Bitmap> bitmaps) {
        List<File> files = new ArrayList<File>();
        File file = null;
        for (int j = 0; j < bitmaps.size(); j++) {
            // The index suffix keeps the names apart when several bitmaps are written within the
            // same millisecond, for example 1700_0.png and 1700_1.png.
            file = new File(new FileUtils(context).getAbsolutePath() + "/" + new Date().getTime()
                    + "_" + j + ".png");
            try {
                file.createNewFile();
            } catch (IOException e) {

            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bitmaps.get(j).compress(Bitmap.CompressFormat.PNG, 100, fos);

            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            files.add(file);
        }
        return files;
    }

    /**
     * Posts raw image bytes on a new thread along with an access_token text part. The handler gets
     * what 0 with the response body as obj, or what 1 with a failure text as obj.
     */
    public static void uploadBitmap1(final byte[] bitmap, final String partName,
            final String accessToken, final Handler handler) {
        new Thread() {
            public void run() {
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("access_token", accessToken);

                // A fixed boundary, unlike the random ones above. The body is valid only if the
                // image bytes never contain a line "--*****".
                String boundary = "*****";
                StringBuffer sb = new StringBuffer();
                try {
                    // 重组POST体：每个参数一个表单字段
                    for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
                        String key = it.next();
                        sb.append("--" + boundary + "\r\n");
                        sb.append("Content-Disposition:form-data;name=\"" + key + "\"\r\n\r\n");
                        sb.append(params.get(key) + "\r\n");
                    }
                } catch (Exception e) {

                }
                String postStr = sb.toString();

                String urlName = BASE_URL + "/tkprepose/pub/uploadZimg.action";
                DataOutputStream out = null;

                try {
                    URL url = new URL(urlName);
                    // No timeouts are set here, so the connection uses the platform defaults.
                    HttpURLConnection hc = (HttpURLConnection)url.openConnection();
                    hc.setDoInput(true);
                    hc.setDoOutput(true);
                    hc.setUseCaches(false);
                    // 设定请求的方法
                    hc.setRequestMethod("POST");
                    // 设置请求属性
                    hc.setRequestProperty("Connection", "Keep-Alive");
                    hc.setRequestProperty("Charset", "utf-8");
                    hc.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                            + boundary);

                    // 设定请求内容
                    hc.getOutputStream().write(postStr.getBytes());

                    // 发送文件参数
                    out = new DataOutputStream(hc.getOutputStream());
                    // The file part names its field with partName and always reports the filename
                    // 11.jpg. No Content-Type line is added, so the server must accept untyped
                    // binary data.
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition:form-data;name=\"" + partName
                            + "\";filename=\"11.jpg\"\r\n");
                    out.writeBytes("\r\n");
                    out.write(bitmap, 0, bitmap.length);
                    out.writeBytes("\r\n");

                    // The closing delimiter carries two trailing dashes after the boundary to end
                    // the multipart body.
                    out.writeBytes("--" + boundary + "--" + "\r\n");
                    out.close();

                    // Sends the request and waits for the status line; only 200 counts as a
                    // success.
                    int responseCode = hc.getResponseCode();

                    Message msg = new Message();

                    if (responseCode == 200) {// 正常响应

                        // Reads one char at a time until end of stream, so the whole body, line
                        // breaks included, is kept in the message.
                        InputStreamReader is = new InputStreamReader(hc.getInputStream(), "utf-8"); // 获取返回数据
                        StringBuffer response = new StringBuffer();
                        int ch;
                        while ((ch = is.read()) != -1) {
                            response.append((char)ch); // 将字符添加到字符串后面
                        }

                        // Success carries the raw response text without parsing; the handler must
                        // interpret it.
                        msg.what = 0;
                        msg.obj = response.toString();

                    } else {
                        msg.what = 1;
                        msg.obj = "上传失败";
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = "上传失败：" + e.getLocalizedMessage();
                    handler.sendMessage(msg);
                }
                // Called after the upload; Thread.run with no Runnable does nothing.
                super.run();
            }

        }.start();
    }

    /**
     * Uploads a file from disk through the Apache client on a new thread. On a 200 response whose
     * JSON has rspCode "00", the handler gets what 0 with imgId. Otherwise it gets what 1 with a
     * failure text, which includes rspDesc when the server sent one.
     */
    public static void uploadBitmap2(final String path, final String accessToken,
            final String type, final Handler handler) {
        new Thread() {
            public void run() {

                // One Message is filled on every path and sent once after the try, so the handler
                // always gets exactly one reply.
                Message msg = new Message();
                try {
                    HttpClient httpclient = getNewHttpClient();
                    String uri = BASE_URL + "/tkprepose/pub/uploadZimg.action";
                    HttpPost httpPost = new HttpPost(uri);
                    File file = new File(path);
                    String filename = file.getName();
                    // A missing or unreadable path throws here, and the catch turns that into what
                    // 1.
                    FileInputStream fis = new FileInputStream(file);
                    MultipartEntity mEntity = new MultipartEntity();
                    // InputStreamBody streams the file while the request is sent, rather than
                    // loading it into memory first.
                    InputStreamBody isb = new InputStreamBody(fis, filename);
                    StringBody token = new StringBody(accessToken);
                    StringBody typeBody = new StringBody(type);
                    // The server reads the fields by these exact names, so they must stay as
                    // written.
                    mEntity.addPart("uoloadfile", isb);
                    mEntity.addPart("access_token", token);
                    mEntity.addPart("pressType", typeBody);
                    httpPost.setEntity(mEntity);
                    // The token is sent twice: as a form field and as a bearer authorization
                    // header.
                    httpPost.setHeader("authorization", "bearer " + accessToken);

                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        JSONObject obj = new JSONObject(str);
                        // optString returns an empty string when rspCode is absent, so a missing
                        // code counts as failure without throwing.
                        if (obj.optString("rspCode").equals("00")) {
                            msg.what = 0;
                            msg.obj = obj.optString("imgId");
                        } else {
                            msg.what = 1;
                            msg.obj = "上传失败:" + obj.optString("rspDesc");
                        }
                    } else {
                        msg.what = 1;
                        msg.obj = "上传失败";
                    }

                } catch (Exception e) {
                    msg.what = 1;
                    msg.obj = "上传失败：" + e.getLocalizedMessage();
                }
                handler.sendMessage(msg);
            };
        }.start();
    }

    /**
     * Uploads one kind of ID or profile image. type "1" to "6" picks both the endpoint and the
     * form field name, and the result is reported as in uploadBitmap2. On success, obj holds the
     * data string.
     */
    public static void uploadBitmap3(final String path, final String accessToken,
            final String type, final Handler handler) {

        new Thread() {
            public void run() {
                String url = null;

                // Only "1" to "6" set url. Any other type leaves it null, and building the
                // HttpPost from null inside the try ends in the failure Message.
                if (type.equals("1")) {
                    url = BASE_URL + "/tkprepose/pub/uploadUserHeadImg.action";
                } else if (type.equals("2")) {
                    url = BASE_URL + "/tkprepose/pub/uploadDriverLicImg.action";
                } else if (type.equals("3")) {
                    url = BASE_URL + "/tkprepose/pub/uploadVehicleLicImg.action";
                } else if (type.equals("4")) {
                    url = BASE_URL + "/tkprepose/pub/uploadIdcardImg.action";
                } else if (type.equals("5")) {
                    url = BASE_URL + "/tkprepose/pub/uploadIdcardBackImg.action";
                } else if (type.equals("6")) {
                    url = BASE_URL + "/tkprepose/pub/uploadBankcardImg.action";
                }

                Message msg = new Message();
                try {
                    HttpClient httpclient = getNewHttpClient();
                    HttpPost httpPost = new HttpPost(url);
                    File file = new File(path);
                    String filename = file.getName();
                    FileInputStream fis = new FileInputStream(file);
                    MultipartEntity mEntity = new MultipartEntity();
                    InputStreamBody isb = new InputStreamBody(fis, filename);
                    StringBody token = new StringBody("bearer " + accessToken);
                    StringBody typeBody = new StringBody(type);
                    // Types 4 and 5 both use the field imgIdcard but go to different endpoints, so
                    // the URL alone tells front from back.
                    if (type.equals("1")) {
                        mEntity.addPart("imgPersonHead", isb);
                    } else if (type.equals("2")) {
                        mEntity.addPart("imgDriverLic", isb);
                    } else if (type.equals("3")) {
                        mEntity.addPart("imgVehicleLic", isb);
                    } else if (type.equals("4")) {
                        mEntity.addPart("imgIdcard", isb);
                    } else if (type.equals("5")) {
                        mEntity.addPart("imgIdcard", isb);
                    } else if (type.equals("6")) {
                        mEntity.addPart("imgBackcard", isb);
                    }
                    // The bearer token travels only in this header; the token and typeBody parts
                    // built above are never added to the entity.
                    httpPost.setHeader("authorization", "bearer " + accessToken);
                    httpPost.setEntity(mEntity);
                    HttpResponse httpResponse = httpclient.execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        JSONObject obj = new JSONObject(str);
                        // On success, obj is the data field as a string; optString gives an empty
                        // string when data is missing.
                        if (obj.optString("rspCode").equals("00")) {
                            msg.what = 0;
                            msg.obj = obj.optString("data");
                        } else {
                            msg.what = 1;
                            msg.obj = "上传失败:" + obj.optString("rspDesc");
                        }
                    } else {
                        msg.what = 1;
                        msg.obj = "上传失败";
                    }

                } catch (Exception e) {
                    msg.what = 1;
                    msg.obj = "上传失败：" + e.getLocalizedMessage();
                }
                handler.sendMessage(msg);

            };
        }.start();

    }

    /**
     * Builds an HTTP/1.1 client with a UTF-8 content charset that accepts both http on port 80 and
     * https on port 443. Its ThreadSafeClientConnManager lets one client serve requests from
     * several threads. The https scheme uses the default SSL socket factory with the
     * browser-compatible hostname verifier.
     */
    public static HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If any step of the setup throws, a plain DefaultHttpClient with library defaults is
            // returned instead, so callers always get a client.
            return new DefaultHttpClient();
        }
    }

}
