/*
 * Tests the offline queue. SDK calls made during a session become rows in QueueDatabase, and
 * SessionManager.flushFallbackQueue() sends them as one zipped bulk upload that Backend unpacks
 * back into records per path. The tests check the bulk's contents and session tagging. A failed
 * upload must keep its rows, and a successful one must delete only the rows it carried. Direct
 * sends that fail or cannot go out must be queued, except app/conf, and a connect timeout must
 * also end in the queue. SdkTestCase gives each test a fresh SDK and backend.
 */
package co.minevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import co.minevik.android.network.RequestDispatcher;
import co.minevik.android.payload.NameValuePair;
import co.minevik.android.queue.QueueDatabase;
import co.minevik.android.session.SessionManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Custom logs, API call logging, dispatch and offline fallback. */
public class QueueTest extends SdkTestCase {

    @Test
    public void customLogsGoOutInOneBulkWithTheSessionId() throws Exception {
        FlightRecorder recorder = FlightRecorder.getInstance();
        // Made before any session exists. The counts of four rows and four logs below show that it
        // leaves nothing queued.
        recorder.log("before", "no session");
        String sessionId = startSession();
        recorder.log("info-key", "info-value");
        recorder.logWarning("warn-key", "warn-value");
        recorder.trackPageView("Checkout");
        recorder.trackEvent("shop", "buy", "button", "42");
        // Waits for exactly four rows, so the flush sends all of them in bulk 1.
        queuedRows(4);
        SessionManager.flushFallbackQueue();

        List<Backend.Request> logs = backend.taken("track/log");
        assertEquals(4, logs.size());
        for (Backend.Request log : logs) {
            assertEquals(1, log.bulk);
            assertEquals(sessionId, log.bulkSessionId);
            assertEquals(sessionId, log.body.getString("SessionID"));
            assertTrue(log.query.startsWith("ak=access-key&sk=secret-key"));
        }
        // LogType is 1000, 2000, 8000 and 9000 for the four calls in order. The page view has the
        // page name as key and PageView as value, and the event has its action and value.
        assertEquals("[1000 info-key info-value, 2000 warn-key warn-value, 8000 Checkout PageView, 9000 buy 42]",
                summary(logs));
        JSONObject event = logs.get(3).body;
        assertEquals("shop", event.getString("UserCategory"));
        assertEquals("button", event.getString("UserLabel"));
        assertTrue(QueueDatabase.getInstance().loadAll().isEmpty());
        // The uploaded file ends with the zip's end record, with no bytes after it.
        byte[] zip = backend.lastUpload;
        // An end-of-central-directory record with no comment is 22 bytes long and starts with
        // PK\5\6. It must therefore begin exactly 22 bytes before the end of the upload.
        assertEquals("PK\5\6", new String(zip, zip.length - 22, 4, StandardCharsets.ISO_8859_1));
    }

    /**
     * Builds one "LogType UserKey UserValue" entry per record, in brackets and separated by
     * commas.
     */
    private static String summary(List<Backend.Request> logs) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Backend.Request log : logs) {
            text.append(text.length() == 0 ? "[" : ", ").append(log.body.getInt("LogType")).append(' ')
                    .append(log.body.getString("UserKey")).append(' ').append(log.body.getString("UserValue"));
        }
        return text.append(']').toString();
    }

    @Test
    public void apiRequestIsQueuedWithItsHeaders() throws Exception {
        String sessionId = startSession();
        // A 404 answer with an empty map of response headers. The last assert shows that an empty
        // map leaves ResponseHeaders out of the JSON.
        FlightRecorder.getInstance().logAPIRequest("prices", "api.shop.example", "GET", "{}",
                Map.of("Accept", "application/json"), 404, "missing", Map.of());
        queuedRows(1);
        SessionManager.flushFallbackQueue();

        JSONObject request = backend.taken("track/LogAPIRequest").get(0).body;
        assertEquals(sessionId, request.getString("SessionID"));
        assertEquals("prices", request.getString("Name"));
        assertEquals("GET", request.getString("HTTPMethod"));
        assertEquals("application/json", request.getJSONObject("RequestHeaders").getString("Accept"));
        assertEquals(404, request.getInt("ResponseStatusCode"));
        assertTrue(!request.has("ResponseHeaders"));
    }

    @Test
    public void failedBulkKeepsRowsAndSuccessDeletesOnlyTheSentOnes() throws Exception {
        FlightRecorder recorder = FlightRecorder.getInstance();
        startSession();
        recorder.log("first", "1");
        recorder.log("second", "2");
        queuedRows(2);

        // With 500, Backend does not parse the upload, and both rows must stay in the queue.
        backend.status.put("track/UploadBulkRequestsAndroid", 500);
        SessionManager.flushFallbackQueue();
        assertEquals(2, QueueDatabase.getInstance().loadAll().size());

        backend.status.clear();
        // Runs while the second upload waits for its answer. It queues a third row and waits up to
        // 10 s for it to exist, so the row is present when the SDK deletes what it sent.
        backend.duringBulk = () -> {
            recorder.log("late", "3");
            long end = System.currentTimeMillis() + 10000;
            while (QueueDatabase.getInstance().loadAll().size() < 3 && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        };
        SessionManager.flushFallbackQueue();
        assertEquals(2, backend.taken("track/log").size());
        List<NameValuePair> left = QueueDatabase.getInstance().loadAll();
        // Only the two rows that were in the upload were sent and deleted; the late row waits for
        // the next flush.
        assertEquals(1, left.size());
        assertTrue(left.get(0).json.contains("\"late\""));
    }

    @Test
    public void directSendsThatFailAreQueuedExceptConfiguration() throws Exception {
        // Both direct sends at start fail with 500.
        backend.status.put("app/conf", 500);
        backend.status.put("session/create", 500);
        String sessionId = startSession();
        ConnectivityManager connectivity = (ConnectivityManager) FlightRecorder.getInstance().context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the push token send is also found queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FlightRecorder.getInstance().saveGCMDeviceID("token-1");
        // Exactly two rows, the failed session/create and the token; the failed app/conf left no
        // row.
        List<NameValuePair> rows = queuedRows(2);
        assertTrue(rows.get(0).url.contains("session/create"));
        assertTrue(rows.get(1).url.contains("session/SaveDeviceToken"));

        backend.status.clear();
        SessionManager.flushFallbackQueue();
        // Index 0 is the direct session/create that Backend recorded before answering 500. Index 1
        // is its queued copy, which arrives in the bulk with the session id.
        assertEquals(sessionId, backend.taken("session/create").get(1).bulkSessionId);
        assertEquals("token-1", backend.taken("session/SaveDeviceToken").get(0).body.getString("DeviceToken"));
        // Only the one failed direct app/conf was seen, so it is neither queued nor sent again.
        assertEquals(1, backend.taken("app/conf").size());
    }

    @Test
    public void sendToAServerThatNeverAcceptsTimesOutAndIsQueued() throws Exception {
        startSession();
        List<Socket> waiting = new ArrayList<>();
        // Backlog of 1 on a server that never calls accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Fills the server's accept queue, so that a further connect gets no answer.
            for (Socket socket = new Socket(); ; socket = new Socket()) {
                // Every socket is kept, so the backlog stays full until the finally block closes
                // them.
                waiting.add(socket);
                try {
                    socket.connect(server.getLocalSocketAddress(), 500);
                } catch (SocketTimeoutException full) {
                    break;
                }
            }
            // Points the dispatcher at the full server with a 1 s timeout, so the send gives up
            // quickly.
            setStatic(RequestDispatcher.class, "baseUrl", "http://127.0.0.1:" + server.getLocalPort() + "/api/");
            setStatic(RequestDispatcher.class, "timeoutMs", 1000);
            FlightRecorder.getInstance().saveGCMDeviceID("token-2");
            List<NameValuePair> rows = queuedRows(1);
            assertTrue(rows.get(0).url.contains("session/SaveDeviceToken"));
        } finally {
            // These statics survive clearSingletons, so the Backend URL and a 120 s timeout are
            // written back for later tests.
            setStatic(RequestDispatcher.class, "baseUrl", System.getProperty("co.minevik.android.baseUrl"));
            setStatic(RequestDispatcher.class, "timeoutMs", 120000);
            for (Socket socket : waiting) socket.close();
        }
    }
}
