package co.minevik.android.payload;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON payload for {@code track/log}. Records a custom user log entry
 * tagged with optional key/value/category/label metadata.
 */
public final class TrackLog {

    /** The key for the tracking log. */
    public String userKey;

    /** The value for the key, if any. */
    public String userValue;

    /** The tracking time of the log. */
    public double trackingTime;

    /** The runtime of the tracking session. */
    public double runTime;

    /** The session the log is part of. */
    public String sessionId;

    /** The type of the log. */
    public int logType;

    /** An optional user category. */
    public String userCategory;

    /** An optional user label. */
    public String userLabel;

    private String unusedKey;

    /** Sends the log entry to {@code track/log}. */
    public final void trackLog() {
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                // A JSONException is swallowed without a log, and the entry is lost silently.
                JSONObject jsonData = new JSONObject();
                // Optional fields are left out entirely when null, not sent as JSON null.
                if (userKey != null) {
                    jsonData.put("UserKey", userKey);
                }

                if (userValue != null) {
                    jsonData.put("UserValue", userValue);
                }

                // Always sent. A NaN or infinite time throws here, and the entry is dropped
                // through the catch.
                jsonData.put("TrackingTime", trackingTime);
                jsonData.put("RunTime", runTime);
                // A null sessionId leaves SessionID out, since org.json drops keys put with null.
                jsonData.put("SessionID", sessionId);
                jsonData.put("LogType", logType);
                if (userCategory != null) {
                    jsonData.put("UserCategory", userCategory);
                }

                if (userLabel != null) {
                    jsonData.put("UserLabel", userLabel);
                }

                RequestDispatcher dispatcher = new RequestDispatcher();
                // Queued through queueFallbackPost, not sent directly.
                dispatcher.queueFallbackPost("track/log", jsonData.toString());
            } catch (JSONException ignored) {
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    /** Forwards to {@link #trackLog()}. */
    private void flushLog() {
        // Same checks and result as calling trackLog.
        this.trackLog();
    }
}
