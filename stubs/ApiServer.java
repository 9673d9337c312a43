/*
 * Stand-in for the SDK's backend REST API, which cannot be had here. It is not the real service:
 * it takes the SDK's POSTs under /api/, checks the ak/sk keys it was started with (401 otherwise),
 * answers app/conf with the records in stubs/conf.json (read at each request), unpacks bulk
 * uploads into their items, and prints one line per request it takes: path, SessionID, body.
 *
 * Run from the project folder: java stubs/ApiServer.java PORT ACCESS_KEY SECRET_KEY
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApiServer {

    static final Set<String> PATHS = Set.of("app/conf", "session/create", "session/UpdateUserID",
            "session/FinishForRecordingDisabled", "session/SaveDeviceToken", "track/log", "track/add",
            "track/LogAPIRequest", "crash/reportandroid");
    static final String BULK = "track/UploadBulkRequestsAndroid";

    static String accessKey;
    static String secretKey;

    public static void main(String[] args) throws IOException {
        accessKey = args[1];
        secretKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", ApiServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + args[0] + "/api/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] data = exchange.getRequestBody().readAllBytes();
        URI uri = exchange.getRequestURI();
        int status;
        String answer = "";
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else if (!keysMatch(uri)) {
            status = 401;
        } else if (pathOf(uri).equals(BULK)) {
            status = takeBulk(exchange.getRequestHeaders().getFirst("Content-Type"), data);
        } else {
            status = take(pathOf(uri), new String(data, StandardCharsets.UTF_8));
            if (status == 200 && pathOf(uri).equals("app/conf")) {
                answer = Files.readString(Path.of("stubs", "conf.json"));
            }
        }
        if (status != 200) System.out.println(status + " " + uri.getPath());
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** The path after /api/; a doubled slash is the same path. */
    static String pathOf(URI uri) {
        return uri.getPath().replaceAll("^/+api/+", "");
    }

    static boolean keysMatch(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return accessKey.equals(query.get("ak")) && secretKey.equals(query.get("sk"));
    }

    /** Takes one post to a known path and prints it. */
    static int take(String path, String body) {
        if (!PATHS.contains(path)) return 404;
        Object json = new Json(body).value();
        Object sessionId = json instanceof Map ? ((Map<?, ?>) json).get("SessionID") : null;
        System.out.println(path + " " + (sessionId == null ? "-" : sessionId) + " " + body);
        return 200;
    }

    /** Unpacks the zip of the multipart field "file" and takes each item of its bulk.txt. */
    static int takeBulk(String contentType, byte[] data) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(data, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue;
            byte[] zip = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                if (!entry.getName().endsWith("bulk.txt")) continue;
                List<?> items = (List<?>) new Json(new String(entries.readAllBytes(), StandardCharsets.UTF_8)).value();
                System.out.println(BULK + " - " + items.size() + " items");
                for (Object item : items) {
                    Map<?, ?> request = (Map<?, ?>) item;
                    URI url = URI.create((String) request.get("FE_URL"));
                    int status = keysMatch(url) ? take(pathOf(url), Json.write(request.get("FE_JSON"))) : 401;
                    if (status != 200) System.out.println(status + " " + url.getPath());
                }
                return 200;
            }
        }
        return 400;
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (text.charAt(at) == '}') { at++; return object; }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    at++; // ':'
                    object.put(key, value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                skipSpace();
                if (text.charAt(at) == ']') { at++; return array; }
                do {
                    array.add(value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                return array;
            }
            if (c == '"') return string();
            int start = at;
            while (at < text.length() && ",]} \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++; // opening quote
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
            return out.toString();
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) {
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            return value.toString();
        }
    }
}
