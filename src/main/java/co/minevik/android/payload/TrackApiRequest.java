package co.minevik.android.payload;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON payload for {@code track/LogAPIRequest}. Records the method,
 * headers, body, response status and response body of a monitored
 * HTTP call.
 */
public final class TrackApiRequest {

    /** The desired name for the API call. */
    public String name;

    /** The session the API call is part of. */
    public String sessionId;

    /** The API method (e.g. {@code GET}, {@code POST}, …). */
    public String httpMethod;

    /** The request body of the API call. */
    public String requestBody;

    /** The request headers of the API call. */
    public Map requestHeaders;

    /** The response status code of the API call. */
    public int responseStatusCode;

    /** The response body of the API call. */
    public String responseString;

    /** The response headers of the API call. */
    public Map responseHeaders;

    private String pathKey;

    /** The domain the API call was sent to. */
    public String url;

    private Double trackingRunTime;

    /** Sends the tracked API request to {@code track/LogAPIRequest}. */
    public final void trackApiRequest() {
        // If the check fails, nothing is queued and only a warning is logged.
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                // A JSONException is discarded without logging, so the entry is lost silently.
                JSONObject parameters = new JSONObject();
                // org.json removes a key put with null, so TrackingRunTime never reaches the body.
                // A null url, name, requestBody or responseString is left out the same way.
                parameters.put("TrackingRunTime", null);
                parameters.put("Name", name);
                parameters.put("SessionID", sessionId);
                parameters.put("URL", url);
                parameters.put("HTTPMethod", httpMethod);
                parameters.put("RequestBody", requestBody);
                // A null or empty header map leaves RequestHeaders out rather than sending {}.
                if (requestHeaders != null && requestHeaders.size() > 0) {
                    parameters.put("RequestHeaders", new JSONObject(requestHeaders));
                }
                // Always sent; 0 when the status was never assigned.
                parameters.put("ResponseStatusCode", responseStatusCode);
                parameters.put("ResponseString", responseString);
                if (responseHeaders != null && responseHeaders.size() > 0) {
                    parameters.put("ResponseHeaders", new JSONObject(responseHeaders));
                }

                RequestDispatcher dispatcher = new RequestDispatcher();
                // Queued through queueFallbackPost instead of being sent at once with send.
                dispatcher.queueFallbackPost("track/LogAPIRequest", parameters.toString());
            } catch (JSONException ignored) {
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }
}
