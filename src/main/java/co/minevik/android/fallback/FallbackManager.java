/*
 * Queues an outgoing request as a record of URL, JSON body, HTTP method, session id and a new
 * request id. The session id comes from the body's top-level SessionID, or stays empty.
 * queueRequest stores the record as a NameValuePair through enqueue, while queueCrashRequest
 * passes the same values straight to insert. Both catch any exception, log its message as a
 * warning and return normally, so a bad body queues nothing and the caller is never told.
 */
package co.minevik.android.fallback;

import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.payload.NameValuePair;
import co.minevik.android.queue.QueueDatabase;
import co.minevik.android.session.SessionManager;

import org.json.JSONObject;

public final class FallbackManager {

    private static FallbackManager instance = null;

    /**
     * Builds the shared instance on the first call; every later call returns that same object.
     */
    public static FallbackManager getInstance(){

        if (instance == null)
            instance = new FallbackManager();

        return instance;
    }

    public static void queueRequest(final String url, final String json, final String method) {
		try {
			// Stays empty unless the JSON has a top-level "SessionID"; a null json is still
			// queued, with a null body.
			String sessionId = "";
			if (json != null) {
				JSONObject object = new JSONObject(json);
				if (object.has("SessionID")) {
					sessionId = object.getString("SessionID");
				}
			}
			// A fresh UUID on every call, so identical payloads still get distinct request ids.
			String requestId = SessionManager.getInstance().generateUuid();
            NameValuePair nvp = new NameValuePair();
            nvp.json = json;
            nvp.url = url;
            nvp.method = method;
            nvp.sessionId = sessionId;
            nvp.requestId = requestId;
            QueueDatabase.getInstance().enqueue(nvp);
		} catch (Exception ex) {
			Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_WARNING);
			return;
		}
    }

    /**
     * Derives its ids the same way as queueRequest but skips the NameValuePair.
     */
    public static void queueCrashRequest(String url, String json, String method) {
        try {
            String sessionId = "";
            if (json != null) {
                JSONObject object = new JSONObject(json);
                if (object.has("SessionID")) {
                    sessionId = object.getString("SessionID");
                }
            }
            String requestId = SessionManager.getInstance().generateUuid();
            QueueDatabase.getInstance().insert(json, method, url, sessionId, requestId);
        } catch (Exception exc) {
            Logger.log(exc.getMessage(), FRLogLevel.FE_LOG_LEVEL_WARNING);
            return;
        }
    }


    public static void sendQueued() {
    }

    public static void addVideo() {
    }

    public static void removeVideo() {
    }

    private static void loadQueue() {
    }

    private static void saveQueue() {
    }

    private static void clearPending() {
    }
}
