package co.minevik.android.payload;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;
import co.minevik.android.touch.TouchSession;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON payload for {@code session/create}, carrying the device, battery,
 * orientation, locale and recording settings of the session. Also sends
 * {@code session/UpdateUserID} and {@code session/FinishForRecordingDisabled}.
 */
public final class SessionCreate {

    /** The session id. */
    public String sessionId;

    private LocationData location;

    /** The device the session runs on. */
    public DeviceInfo device;

    /** Touch session settings. */
    public TouchSession settings;

    /** The custom data collection that are set for the session. */
    public Map userDefinedValues;

    /** The version of the app. */
    public String appVersion;

    /** The battery level of the device. */
    public double batteryLevel;

    /** The current orientation of the device. */
    public int orientation;

    private boolean paused;

    private boolean started;

    /** The battery state of the device. */
    public int batteryState;

    /** The preferred language of the device. */
    public String preferredLanguage;

    /** The OS time zone in which the device is running. */
    public String osTimeZone;

    private double elapsedTime;

    /** The recording fps value. */
    public int recordingFps;

    /** The recording quality value. */
    public double recordingQuality;

    /**
     * settings is never null after construction. The other object fields start null and must be
     * set before use.
     */
    public SessionCreate() {
        this.settings = new TouchSession();
    }

    /**
     * Creates the session on the server with the settings and info of this object.
     */
    public final void createSession() {
        // If the check fails, no request is built and only a warning is logged.
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("SessionID", sessionId);

                // Putting null removes the key in org.json, so Location never reaches the body and
                // the location field is not read.
                jsonData.put("Location", null);
                // device must be set first. A null device throws NullPointerException, which is
                // logged at info, and session/create is not sent.
                jsonData.put("Device", device.toJson());

                // A null map leaves UserDefinedValues out, while an empty map is sent as {}.
                if (userDefinedValues != null) {
                    jsonData.put("UserDefinedValues", new JSONObject(userDefinedValues));
                }

                // put replaces an existing key, so writing SessionID again leaves one entry with
                // the same value. BatteryState below works the same way.
                jsonData.put("SessionID", sessionId);
                jsonData.put("AppVersion", appVersion);
                jsonData.put("BatteryLevel", batteryLevel);
                jsonData.put("Orientation", orientation);
                jsonData.put("BatteryState", batteryState);
                jsonData.put("PreferredLanguage", preferredLanguage);
                jsonData.put("OSTimeZone", osTimeZone);
                jsonData.put("RecordingFPS", recordingFps);
                jsonData.put("RecordingQuality", recordingQuality);
                // Always 0.0 at creation. The disabled-recording duration is reported separately
                // through session/FinishForRecordingDisabled.
                jsonData.put("DurationForDisabledRecordings", 0.0);
                jsonData.put("BatteryState", batteryState);

                HttpRequest request = new HttpRequest();
                request.body = jsonData.toString();
                request.path = "session/create";

                RequestDispatcher dispatcher = new RequestDispatcher();
                dispatcher.send(request);
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    /** Updates the user id for a session at any point in a tracked session. */
    public final void updateUserId(String userId) {

        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            // A null userId returns silently, with no log. The check runs only after the ready
            // check has passed.
            if (userId == null) {
                return;
            }

            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("SessionID", sessionId);
                jsonData.put("UserID", userId);

                RequestDispatcher dispatcher = new RequestDispatcher();
                // Queued through queueFallbackPost instead of the direct send used by
                // createSession.
                dispatcher.queueFallbackPost("session/UpdateUserID", jsonData.toString());
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    /**
     * Sends the duration recorded while recording was disabled for the given session.
     * @param sessionId The session id of the session.
     * @param durationForDisabledRecordings The duration of the session with limited data.
     */
    public static void sendFinishForRecordingDisabled(String sessionId, double durationForDisabledRecordings) {
        // Static, so it needs no SessionCreate instance and takes the id directly.
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("SessionID", sessionId);
                // A NaN or infinite duration throws JSONException, which is caught and logged at
                // info.
                jsonData.put("DurationForDisabledRecordings", durationForDisabledRecordings );

                HttpRequest request = new HttpRequest();
                request.body = jsonData.toString();
                request.path = "session/FinishForRecordingDisabled";

                RequestDispatcher dispatcher = new RequestDispatcher();
                dispatcher.send(request);
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    /**
     * Queues the duration recorded while recording was disabled for the given session.
     * @param sessionId The session id of the session.
     * @param durationForDisabledRecordings The duration of the session with limited data.
     */
    public static void sendFinishForRecordingDisabledRaw(String sessionId, Double durationForDisabledRecordings) {
        // Gated only on isAccessKeySet, so this can queue before the session is ready, unlike the
        // other senders.
        if (FlightRecorder.getInstance().isAccessKeySet()) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("SessionID", sessionId);
                // A null Double leaves DurationForDisabledRecordings out of the body.
                jsonData.put("DurationForDisabledRecordings", durationForDisabledRecordings );

                RequestDispatcher dispatcher = new RequestDispatcher();
                dispatcher.queueFallbackPost("session/FinishForRecordingDisabled", jsonData.toString());
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }
}
