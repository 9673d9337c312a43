package co.minevik.android.session;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.location.LocationTracker;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;
import co.minevik.android.payload.HttpRequest;

import org.json.JSONObject;

/**
 * Worker task that reports the duration of a session with disabled
 * recording, stops the location tracker and clears the stored session.
 */
final class SessionEndTask implements Runnable {

    private LifecycleCallbacks owner;

    /** Creates the worker tied to the given {@link LifecycleCallbacks}. */
    SessionEndTask(LifecycleCallbacks callbacks) {
        owner = callbacks;
    }

    /** Sends the session duration, stops location tracking, clears the session and stops the dispatch timer. */
    @Override
    public final void run() {
        // With no current session the task returns before stopping location updates, clearing
        // preferences or stopping the dispatch timer.
        if (owner.manager.session == null) {
            return;
        }

        // The id and elapsed time must be read here, before the session is cleared below;
        // afterwards they are gone.
        String sessionId = SessionManager.getInstance().session.sessionId;
        double elapsedSeconds = SessionManager.getInstance().stopwatch.elapsedSeconds();

        // Location updates stop whether or not the duration report can be sent.
        LocationTracker.getInstance().stopUpdates();

        // If the check fails only a warning is logged; the session is still cleared below.
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()) {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("SessionID", sessionId);
                parameters.put("DurationForDisabledRecordings", elapsedSeconds);

                HttpRequest request = new HttpRequest();
                request.body = parameters.toString();
                request.path = "session/FinishForRecordingDisabled";

                RequestDispatcher dispatcher = new RequestDispatcher();
                dispatcher.send(request);
            } catch (Exception ex) {
                // A build or send failure is logged at info level and cleanup still runs.
                Logger.log(ex.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);
            }
        } else {
            Logger.log("Access Key and Secret Key are not set or SDK is not enabled.",
                    FRLogLevel.FE_LOG_LEVEL_WARNING);
        }

        // Cleanup runs in every case that passed the first check, sent or not.
        SessionManager.getInstance().session = null;
        SessionManager.savePreference("FE_SESSION_DURATION", null);
        SessionManager.savePreference("FE_LAST_SESSION_ID", null);

        SessionManager.getInstance().stopDispatchTimer();
        // Runs the background task once more, directly, after the timer has stopped.
        SessionManager.getInstance().runBackgroundTask();
    }
}
