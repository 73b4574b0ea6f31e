/*
 * A stand-in for the ad server, an ad service that is not rebuilt here. A plain HTTP server on
 * 127.0.0.1:80 that answers the pages the library asks for (the status page, the ad list, the ad
 * files and record.php) from the ads its caller adds, and keeps each record it receives.
 * stubs/hosts points the library's host name at this machine.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubAdServer {

    public static final String URL = "http://api.sample-ads.example/";
    private static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private static class Ad {
        String layout;
        int fileType;
        byte[] file;
        String click;
        boolean updated;
        int downloads;
    }

    private HttpServer server;
    private boolean statusOn = true;
    private int adListCode = 200;
    private final Map<String, Ad> ads = new LinkedHashMap<>();
    private final List<Map<String, String>> records = new ArrayList<>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets the ads and records, and turns the service on. */
    public synchronized void reset() {
        ads.clear();
        records.clear();
        statusOn = true;
        adListCode = 200;
    }

    public synchronized void setStatus(boolean on) {
        statusOn = on;
    }

    /** The HTTP status that the ad list page answers with. */
    public synchronized void setAdListCode(int code) {
        adListCode = code;
    }

    public synchronized void addAd(String id, String layout, int fileType, byte[] file, String click, boolean updated) {
        Ad ad = new Ad();
        ad.layout = layout;
        ad.fileType = fileType;
        ad.file = file;
        ad.click = click;
        ad.updated = updated;
        ads.put(id, ad);
    }

    /** The address at which an ad's file is served. */
    public static String fileURL(String id) {
        return URL + "ads/" + id;
    }

    public synchronized int downloads(String id) {
        return ads.get(id).downloads;
    }

    /** The parameters of each record received so far. */
    public synchronized List<Map<String, String>> records() {
        return new ArrayList<>(records);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if (path.equals("/ADStatus.php")) {
            body = withBOM(statusOn ? "1" : "0");
        } else if (path.equals("/adlist.php")) {
            code = adListCode;
            body = adList().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/record.php")) {
            records.add(query(exchange.getRequestURI().getRawQuery()));
            body = withBOM("1");
        } else if (path.startsWith("/ads/") && ads.containsKey(path.substring(5))) {
            Ad ad = ads.get(path.substring(5));
            ad.downloads++;
            body = ad.file;
        } else {
            code = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String adList() {
        StringBuilder xml = new StringBuilder("<ads>");
        for (Map.Entry<String, Ad> entry : ads.entrySet()) {
            Ad ad = entry.getValue();
            xml.append("<ad id=\"").append(escape(entry.getKey()))
                    .append("\" layout=\"").append(escape(ad.layout))
                    .append("\" filetype=\"").append(ad.fileType)
                    .append("\" file=\"").append(escape(fileURL(entry.getKey())))
                    .append("\" click=\"").append(escape(ad.click))
                    .append("\" updated=\"").append(ad.updated ? 1 : 0).append("\"/>");
        }
        return xml.append("</ads>").toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static byte[] withBOM(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[BOM.length + bytes.length];
        System.arraycopy(BOM, 0, body, 0, BOM.length);
        System.arraycopy(bytes, 0, body, BOM.length, bytes.length);
        return body;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
