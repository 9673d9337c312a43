/*
 * Runs one payload on whatever thread executes it, picking the action by the payload's runtime
 * type. Events, logs, API requests, crash reports and device tokens are handed to their own
 * methods, and a lifecycle payload does nothing. A session-create payload is built here into a
 * JSON body and posted to session/create through a fresh RequestDispatcher, but only once the
 * recorder reports session and authentication ready. A payload of any other type, or null, is
 * ignored.
 */
package co.minevik.android.fallback;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;
import co.minevik.android.payload.CrashReport;
import co.minevik.android.payload.DeviceInfo;
import co.minevik.android.payload.DeviceTokenTask;
import co.minevik.android.payload.HttpRequest;
import co.minevik.android.payload.SdkLifecycle;
import co.minevik.android.payload.SessionCreate;
import co.minevik.android.payload.TrackApiRequest;
import co.minevik.android.payload.TrackEvent;
import co.minevik.android.payload.TrackLog;

import org.json.JSONObject;

public final class FallbackTask implements Runnable {

    /**
     * Set once by the constructor; it may be any object, since instanceof checks decide what
     * happens.
     */
    private Object payload;

	public FallbackTask(Object payload) {
		this.payload = payload;
	}

    private void processPayload() {
        if (payload instanceof TrackEvent) {
            TrackEvent evt = (TrackEvent) payload;
            evt.addTrack();

        } else if (payload instanceof SessionCreate) {
            SessionCreate session = (SessionCreate) payload;

			// When not ready, nothing is sent and a warning is logged instead.
			if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
				try {
					JSONObject requestBody = new JSONObject();

					requestBody.put("SessionID", session.sessionId);
					// With org.json a null value removes the key, so Location never appears in the
					// body.
					requestBody.put("Location", null);

					DeviceInfo deviceInfo = session.device;
					JSONObject devices = new JSONObject();

					devices.put("UDID", deviceInfo.udid);
					devices.put("DeviceType", deviceInfo.deviceType);
					devices.put("SystemVersion", deviceInfo.systemVersion);
					devices.put("DeviceName", deviceInfo.deviceName);
					devices.put("DeviceModel", deviceInfo.deviceModel);

					requestBody.put("Device", devices);

					// Without user values the key is left out rather than sent empty.
					if (session.userDefinedValues != null) {
						JSONObject userDefinedValues = new JSONObject(session.userDefinedValues);
						requestBody.put("UserDefinedValues", userDefinedValues);
					}

					// Re-putting a key replaces its value, so each key appears once in the output.
					requestBody.put("SessionID", session.sessionId);
					requestBody.put("AppVersion", session.appVersion);
					requestBody.put("BatteryLevel", session.batteryLevel);
					requestBody.put("Orientation", session.orientation);
					requestBody.put("BatteryState", session.batteryState);
					requestBody.put("PreferredLanguage", session.preferredLanguage);
					requestBody.put("OSTimeZone", session.osTimeZone);
					requestBody.put("RecordingFPS", session.recordingFps);
					requestBody.put("RecordingQuality", session.recordingQuality);
					// Always sent as zero for this request.
					requestBody.put("DurationForDisabledRecordings", 0.0);
					requestBody.put("BatteryState", session.batteryState);

					HttpRequest request = new HttpRequest();
					request.body = requestBody.toString();
					request.path = "session/create";

					RequestDispatcher dispatcher = new RequestDispatcher();
					dispatcher.send(request);

				} catch (Exception ex) {
					Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
				}
			} else Logger.log("Access Key and Secret Key are not set or SDK is not enabled.", FRLogLevel.FE_LOG_LEVEL_WARNING);

			// Logged after both the ready and not-ready paths.
			Logger.log("New session creating request is sent. Session ID is " + session.sessionId, FRLogLevel.FE_LOG_LEVEL_INFO);
        } else if (payload instanceof TrackLog) {
            TrackLog log = (TrackLog) payload;
            log.trackLog();
        } else if (payload instanceof TrackApiRequest) {
            TrackApiRequest request = (TrackApiRequest) payload;
            request.trackApiRequest();
        } else if (payload instanceof CrashReport) {
            CrashReport crash = (CrashReport) payload;
            crash.saveCrashReport();
        } else if (payload instanceof SdkLifecycle) {
			// Holds nothing to send.
        } else if (payload instanceof DeviceTokenTask) {
			DeviceTokenTask deviceToken = (DeviceTokenTask) payload;
			deviceToken.postDeviceToken();
		}
    }

	@Override
 	public final void run() {
        processPayload();
    }
}
