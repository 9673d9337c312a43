package co.minevik.android.payload;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;

import org.json.JSONObject;

/**
 * JSON payload for {@code /crash/reportandroid} that describes a crash.
 * The report body is saved to the fallback queue.
 */
public final class CrashReport {

    /** The session to which the crashed session belongs. */
    public String sessionId;

    /** The tracking time of the report. */
    public long trackingTime;

    private String reportKey;

    /** The reason of the crash. */
    public String reason;

    /** The crash data. */
    public String crashData;

    /** Saves the report to the fallback queue for {@code /crash/reportandroid}. */
    public final void saveCrashReport() {
        // Gated on isSessionReady only, so a report is queued even when the stricter
        // session-and-authentication check would fail.
        if (FlightRecorder.getInstance().isSessionReady()) {
            Logger.log("Crashed session is saving...", FRLogLevel.FE_LOG_LEVEL_INFO);
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("SessionID", sessionId);
                // Sent as a long number, not a formatted date.
                jsonData.put("TrackingTime", trackingTime);
                jsonData.put("Reason", reason);
                jsonData.put("CrashData", crashData);

                RequestDispatcher dispatcher = new RequestDispatcher();
                // This path keeps its leading slash, unlike the other request paths.
                dispatcher.queueFallbackRequest("/crash/reportandroid", jsonData.toString());
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }

            // Logged after the try block, so it also appears when building or queueing threw.
            Logger.log("Crash report is saved to fallback queue.", FRLogLevel.FE_LOG_LEVEL_INFO);
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }
}
