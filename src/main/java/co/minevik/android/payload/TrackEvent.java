package co.minevik.android.payload;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;

import org.json.JSONObject;

/**
 * JSON payload for {@code track/add}: a touch with its action type,
 * optional location and the device state at that moment.
 */
public final class TrackEvent {

    private String eventKey;

    /** The session the event is part of. */
    public String sessionId;

    /** The tracking date and time of the event. */
    public long trackingDateTime;

    /** The touch coordinates of the event. */
    public TouchPoint touch;

    /** The action type that the touch creates. */
    public int actionType;

    /** The location information belongs to the track. */
    public LocationData location;

    /** The runtime of the tracking session. */
    public double runTime;

    /** The active connection type of the event. */
    public int connectionState;

    /** The name of the provider of the track event. */
    public String carrierName;

    /** The battery level of the track event. */
    public double batteryLevel;

    /** The battery state of the track event. */
    public int batteryState;

    /** The current orientation of the track event. */
    public int orientation;

    /** The preferred language of the device. */
    public String preferredLanguage;

    /** The OS time zone in which the device is running. */
    public String osTimeZone;

    /** Serialises the fields into the top-level {@link JSONObject} posted to {@code track/add}. */
    public final void addTrack() {
        // If the check fails, nothing is queued and only a warning is logged.
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("SessionID", sessionId);
                // Sent as a raw long, not a formatted date.
                parameters.put("TrackingDateTime", trackingDateTime);

                // These are the same keys TouchPoint.toJson produces, so keep the two in step.
                JSONObject touchData = new JSONObject();
                // touch must be set. A null touch throws NullPointerException, is logged at
                // warning, and the event is dropped.
                touchData.put("X", touch.x);
                touchData.put("Y", touch.y);

                parameters.put("Touch", touchData);

                parameters.put("ActionType", actionType);

                // Location is optional and left out entirely when null.
                if (location != null) {
                    // These are the same keys LocationData.toJson produces. Non-finite values
                    // throw here.
                    JSONObject locData = new JSONObject();
                    locData.put("X", location.x);
                    locData.put("Y", location.y);
                    locData.put("Accuracy", location.accuracy);
                    locData.put("VAccuracy", location.verticalAccuracy);
                    parameters.put("Location", locData);
                }

                parameters.put("RunTime", runTime);

                parameters.put("ConnectionState", connectionState);

                // A null carrierName is omitted. Null preferredLanguage or osTimeZone are also
                // dropped, by org.json's null-put rule.
                if (carrierName != null) {
                    parameters.put("CarrierName", carrierName);
                }

                parameters.put("BatteryLevel", batteryLevel);

                parameters.put("BatteryState", batteryState);

                parameters.put("Orientation", orientation);
                parameters.put("PreferredLanguage", preferredLanguage);
                parameters.put("OSTimeZone", osTimeZone);

                RequestDispatcher dispatcher = new RequestDispatcher();
                String body = parameters.toString();
                // Only the serialised body string is queued, under the track/add path.
                dispatcher.queueFallbackPost("track/add", body);
            } catch (Exception ex) {
                // Failures here are logged at warning level, whereas the other payloads log at
                // info.
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_WARNING);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }
}
