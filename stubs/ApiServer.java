/*
 * Stand-in for the app's backend, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver that takes the image uploads of AddActivityUtils. It reads each multipart
 * body as its caller sends it, stores the file part in a folder that it names when it starts, and
 * answers in the shape that the caller parses, with the stored file's name as the id. A request
 * whose expected file part is missing or empty gets an error answer; an unknown path gets 404.
 *
 * Start: java stubs/ApiServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    /** idKey names the stored file in the answer: "name" in updateAvatar's status array, else beside rspCode. */
    record Endpoint(String idKey, List<String> fileParts) {
    }

    static final Map<String, Endpoint> ENDPOINTS = Map.of(
            "//mobile/app/updateAvatar", new Endpoint("name", List.of("activityPictures", "file")),
            "/tkprepose/pub/uploadZimg.action", new Endpoint("imgId", List.of("uoloadfile")),
            "/tkprepose/pub/uploadUserHeadImg.action", new Endpoint("data", List.of("imgPersonHead")),
            "/tkprepose/pub/uploadDriverLicImg.action", new Endpoint("data", List.of("imgDriverLic")),
            "/tkprepose/pub/uploadVehicleLicImg.action", new Endpoint("data", List.of("imgVehicleLic")),
            "/tkprepose/pub/uploadIdcardImg.action", new Endpoint("data", List.of("imgIdcard")),
            "/tkprepose/pub/uploadIdcardBackImg.action", new Endpoint("data", List.of("imgIdcard")),
            "/tkprepose/pub/uploadBankcardImg.action", new Endpoint("data", List.of("imgBackcard")));

    static final Pattern NAME = Pattern.compile("(?<![a-z])name\\s*=\\s*\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"");

    static Path folder;
    static final AtomicInteger count = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        folder = Files.createTempDirectory("api-uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer on port " + server.getAddress().getPort() + ", storing uploads in " + folder);
    }

    static void handle(HttpExchange exchange) throws IOException {
        // The whole request target, since URI reads the "//mobile" of "//mobile/app/updateAvatar" as a host.
        String path = exchange.getRequestURI().toString().split("\\?")[0];
        Endpoint endpoint = ENDPOINTS.get(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (endpoint == null || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "not found: " + path);
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String stored = null;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (boundary.find()) {
            // ISO-8859-1 maps each byte to one char, so file bytes come back unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary.group(1);
            int start = text.indexOf(delimiter);
            while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
                int headersStart = text.indexOf("\r\n", start) + 2;
                int contentStart = text.indexOf("\r\n\r\n", headersStart - 2) + 4;
                int end = text.indexOf("\r\n" + delimiter, contentStart);
                if (headersStart < 2 || contentStart < 4 || end < 0) {
                    break;
                }
                String headers = text.substring(headersStart, contentStart);
                String content = text.substring(contentStart, end);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                String partName = name.find() ? name.group(1) : "";
                if (filename.find()) {
                    if (stored == null && endpoint.fileParts().contains(partName) && !content.isEmpty()) {
                        stored = count.incrementAndGet() + "-" + filename.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
                        Files.write(folder.resolve(stored), content.getBytes(StandardCharsets.ISO_8859_1));
                        fields.put("stored", stored + " from " + partName);
                    }
                } else {
                    fields.put(partName, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                start = end + 2;
            }
        }
        System.out.println(path + " " + fields + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                + " authorization=" + exchange.getRequestHeaders().getFirst("authorization"));
        String error = "no file in part " + endpoint.fileParts();
        if (endpoint.idKey().equals("name")) {
            send(exchange, 200, stored == null ? "[{\"status\":\"fail\",\"msg\":\"" + error + "\"}]"
                    : "[{\"status\":\"success\",\"name\":\"" + stored + "\"}]");
        } else {
            send(exchange, 200, stored == null ? "{\"rspCode\":\"01\",\"rspDesc\":\"" + error + "\"}"
                    : "{\"rspCode\":\"00\",\"" + endpoint.idKey() + "\":\"" + stored + "\"}");
        }
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json;charset=UTF-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
