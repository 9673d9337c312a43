/*
 * Sends the device token, UDID and type as JSON to session/SaveDeviceToken through
 * RequestDispatcher.send, run as an AsyncTask whose doInBackground hands the task array to
 * runTask, which posts the first element's token. Callers set the three public fields before
 * executing, and nothing is sent unless FlightRecorder reports the session and authentication
 * ready; otherwise a warning is logged.
 */
package co.minevik.android.payload;

import android.os.AsyncTask;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;

import org.json.JSONObject;

/**
 * Worker task that forwards the device token to {@code session/SaveDeviceToken}.
 */
public final class DeviceTokenTask extends AsyncTask {

    /** The device token. */
    public String deviceToken;

    /** The UDID of the device. */
    public String deviceUdid;

    /** The type of the device. */
    public int deviceType;

    /** Posts the device token synchronously; runs on a background thread via {@link #runTask}. */
    public final void postDeviceToken() {
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                // deviceType is a primitive and is never checked; a null token or a null UDID ends
                // the call before any JSON is built, and both cases log the same token message.
                if (deviceToken == null || deviceUdid == null) {
                    Logger.log("Device Token cannot be null.", FRLogLevel.FE_LOG_LEVEL_INFO);
                    return;
                }

                JSONObject jsonData = new JSONObject();
                jsonData.put("DeviceToken", deviceToken);
                jsonData.put("DeviceUDID", deviceUdid);
                jsonData.put("DeviceType", deviceType);

                // sendInBackground keeps its default of false here.
                HttpRequest request = new HttpRequest();
                request.body = jsonData.toString();
                request.path = "session/SaveDeviceToken";

                RequestDispatcher dispatcher = new RequestDispatcher();
                dispatcher.send(request);
            } catch (Exception ex) {
                // Failures from building the JSON or from the dispatcher are only logged at info
                // level, so the caller gets no signal that nothing was sent.
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    /** Same as {@link #postDeviceToken()}. */
    private void sendDeviceToken() {
        // The steps match postDeviceToken line for line, so a change to the body or path in one
        // must be repeated here to keep both requests identical.
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                if (deviceToken == null || deviceUdid == null) {
                    Logger.log("Device Token cannot be null.", FRLogLevel.FE_LOG_LEVEL_INFO);
                    return;
                }

                JSONObject jsonData = new JSONObject();
                jsonData.put("DeviceToken", deviceToken);
                jsonData.put("DeviceUDID", deviceUdid);
                jsonData.put("DeviceType", deviceType);

                HttpRequest request = new HttpRequest();
                request.body = jsonData.toString();
                request.path = "session/SaveDeviceToken";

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

    /** Posts the token of the first task; always returns {@code null}. */
    private static DeviceTokenTask runTask(DeviceTokenTask... params)
    {
        // Only the first element is posted and any others are ignored; an empty array throws
        // before anything is sent.
        params[0].postDeviceToken();

        return null;
    }

    /** Delegates to {@link #runTask} for background execution. */
    protected final Object doInBackground(Object... array)
    {
        return runTask((DeviceTokenTask[]) array);
    }
}
