/*
 * Runs one HTTP server on a free loopback port for the whole test JVM and publishes its /api/ base
 * URL in a system property. Each post under /api/ is handled on the server's thread. A bulk upload
 * is unzipped, and each of its items is recorded as its own Request numbered by upload; any other
 * post is recorded with its JSON body. Tests read records through taken(), set failure codes in
 * status, change the app/conf answer and hook duringBulk. reset() clears these between tests under
 * the same lock the handler holds.
 */
package co.minevik.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loopback backend for the tests: records every post under /api/, unpacks bulk uploads into
 * their items, and answers with the status set for a path (200 unless set).
 */
final class Backend {

    /** One request the backend took: a direct post, or an item of a bulk upload. */
    static final class Request {
        /**
         * Path below /api/, with leading slashes removed.
         */
        String path;
        String query;
        JSONObject body;
        /**
         * FE_SESSIONID of a bulk item; null for a direct post.
         */
        String bulkSessionId;
        /**
         * Number of the upload an item arrived in, counting from 1; 0 for a direct post.
         */
        int bulk;
    }

    /**
     * Created eagerly, so the server starts and the property is set as soon as Backend is first
     * used.
     */
    static final Backend INSTANCE = new Backend();

    final List<Request> requests = new ArrayList<>();
    /**
     * Status to answer for each path; a path with no entry gets 200.
     */
    final Map<String, Integer> status = new HashMap<>();
    /** The app/conf answer that leaves the SDK enabled. */
    private static final String ENABLED = "[{\"ID\":1,\"Value\":\"true\",\"Type\":1}]";
    /**
     * Body answered to app/conf; every other path gets an empty body.
     */
    String conf = ENABLED;
    /**
     * Counts only uploads that were answered 200 and parsed.
     */
    int bulks;
    /** The file part of the last bulk upload, up to the closing delimiter. */
    byte[] lastUpload;
    /** Runs while a bulk upload waits for its answer. */
    Runnable duringBulk;

    private Backend() {
        try {
            // Port 0 lets the system choose a free port, which is read back below to build the
            // base URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", this::handle);
            server.start();
            System.setProperty("co.minevik.android.baseUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void reset() {
        requests.clear();
        status.clear();
        conf = ENABLED;
        bulks = 0;
        duringBulk = null;
    }

    /**
     * Returns a new list in arrival order, so callers can iterate it while the handler keeps
     * adding.
     */
    synchronized List<Request> taken(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    private static String pathOf(URI uri) {
        // Both /api/track/log and /api//track/log give track/log.
        return uri.getPath().substring("/api/".length()).replaceAll("^/+", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] data = exchange.getRequestBody().readAllBytes();
        String path = pathOf(exchange.getRequestURI());
        // Runs before the lock is taken and before any answer is sent, so the SDK is still waiting
        // on this upload while the hook runs.
        if (duringBulk != null && path.equals("track/UploadBulkRequestsAndroid")) duringBulk.run();
        int code;
        String answer;
        synchronized (this) {
            code = status.getOrDefault(path, 200);
            answer = path.equals("app/conf") ? conf : "";
            try {
                if (path.equals("track/UploadBulkRequestsAndroid")) {
                    // A non-200 upload is neither parsed nor counted, so a rejected bulk leaves no
                    // records.
                    if (code == 200) takeBulk(data, exchange.getRequestHeaders().getFirst("Content-Type"), ++bulks);
                } else {
                    Request request = new Request();
                    request.path = path;
                    request.query = exchange.getRequestURI().getQuery();
                    // A direct post must have a JSON object body; anything else becomes an
                    // IOException for the server.
                    request.body = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    requests.add(request);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        // Length -1 means no body. Every answer except app/conf is empty.
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** Reads bulk.txt from the zip in the multipart body's file part and records its items. */
    private void takeBulk(byte[] data, String contentType, int bulk) throws IOException, JSONException {
        // ISO-8859-1 maps each byte to exactly one char, so indexes in this string are byte
        // offsets into data.
        String body = new String(data, StandardCharsets.ISO_8859_1);
        // The content of the first part starts after its first blank line, which ends that part's
        // headers.
        int start = body.indexOf("\r\n\r\n") + 4;
        // It ends at the CRLF before the last boundary line. The boundary is what follows the 9
        // characters of "boundary=", so boundary=xyz gives \r\n--xyz.
        int end = body.lastIndexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9));
        lastUpload = Arrays.copyOfRange(data, start, end);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(lastUpload));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // Only entries named bulk.txt are read; all other entries are skipped.
            if (!entry.getName().endsWith("bulk.txt")) continue;
            JSONArray items = new JSONArray(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // FE_URL is a full URL, and its path and query are recorded as a direct post's
                // would be.
                URI uri = URI.create(item.getString("FE_URL"));
                Request request = new Request();
                request.path = pathOf(uri);
                request.query = uri.getQuery();
                request.body = item.getJSONObject("FE_JSON");
                request.bulkSessionId = item.getString("FE_SESSIONID");
                request.bulk = bulk;
                requests.add(request);
            }
        }
    }
}
