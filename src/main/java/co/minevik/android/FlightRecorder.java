package co.minevik.android;

import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import co.minevik.android.fallback.FallbackTask;
import co.minevik.android.logging.Logger;
import co.minevik.android.payload.DeviceTokenTask;
import co.minevik.android.payload.TrackApiRequest;
import co.minevik.android.payload.TrackLog;
import co.minevik.android.session.SessionManager;
import co.minevik.android.enums.FRLocationProvider;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.enums.FRQuality;

import java.util.Date;
import java.util.Map;

/**
 * Main flight recorder class, all distributed functions are proxied on here.
 */
public class FlightRecorder {

    /**
     * Declare the instance of flight recorder
     */
    private static FlightRecorder sharedInstance = null;
    /**
     * Whether the location manager should be started
     */
    public boolean shouldStartLocationManager = false;
    /**
     * The secret key for your FlightRecorder session
     */
    public String secretKey;
    /**
     * The location provider to use
     */
    public FRLocationProvider locationProvider = FRLocationProvider.BOTH;
    /**
     * Application context
     */
    public Context context;
    /**
     * The logging level of the application
     */
    public FRLogLevel logLevel;
    /**
     * The recording quality
     */
    public FRQuality quality;
    /**
     *The access key for your FlightRecorder session
     */
    public String accessKey;
    /**
     * Unique user ID
     */
    public String userID;
    /**
     * Maximum amount of time FlightRecorder can run before stopping.
     */
    public Double maxSessionTime;
    /**
     * Set the recording rate
     */
    public int recordingFPS;
    /**
     * Check if we have set a max session time for the recorder to stop
     */
    public boolean isMaxSessionTimeEnabled;
    /**
     * Check if the crash recorder is disabled
     */
    public boolean crashRecorderDisabled;
    /**
     * The reference to the default uncaught exception handler which was created before android crash handler was setup
     */
    Thread.UncaughtExceptionHandler androidDefaultHandler;
    /**
     * A user defined dictionary
     */
    public Map userDefinedDictionary;
    /**
     * The dispatch interval of how often we send messages
     */
    public int dispatchInterval;
    /**
     * Check if SDK has started
     */
    private boolean isSDKStarted;

    /**
     * Retrieve the application shared instance
     *
     * @return flight recorder object
     */
    public static FlightRecorder getInstance() {

        // Created lazily on first call. Every later call returns the same object, so configuration
        // set on it is shared by all callers.
        if (sharedInstance == null) {
            sharedInstance = new FlightRecorder();
        }

        return sharedInstance;
    }

    /**
     * Check that the session exists, ready for use
     * @return boolean of true if session and authentication is ready
     */
    public boolean isSessionAndAuthenticationReady() {
        // Same checks as isSessionReady, plus the remote configuration must leave the SDK enabled.
        // Short-circuit order means session.sessionId is read only once session is non-null.
        return SessionManager.getInstance().session != null && SessionManager.getInstance().session.sessionId != null && isAccessKeySet() && SessionManager.getInstance().remoteConfig.isEnabled() && context !=null;
    }

    /**
     * Check that the session exists, ready for use
     * @return boolean of true if session is ready
     */
    public boolean isSessionReady(){
        // Short-circuit order matters here. session.sessionId is read only after session is non-null, and
        // isAccessKeySet (which logs when keys are missing) runs only once a session id exists.
        return SessionManager.getInstance().session != null && SessionManager.getInstance().session.sessionId != null && isAccessKeySet() && context !=null;
    }

    /**
     * Check if access key is set
     * @return return boolean status
     */
    public boolean isAccessKeySet(){
        // Both keys must be non-null and non-empty. The null checks come first so isEmpty is never
        // called on null.
        if (accessKey != null && secretKey != null && !accessKey.isEmpty() && !secretKey.isEmpty()) {
            return true;
        }
        // Logged at required level on every failed check, so repeated readiness checks repeat this
        // message.
        Logger.log("Please enter your FlightRecorder access and secret key for your app.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        return false;
    }

    /**
     * Get the SDK's current version
     * @return the sdk's current version
     */
    public String getSDKVersion(){
        return "0.9.8";
    }

    /**
     * Method for starting recording. Installs the crash handler and starts the session once.
     * Does nothing below Android API level 14.
     */
    public void startFlight() {

        // Below API level 14 the whole method does nothing: no crash handler and no session start.
        if(VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH){

            // Make sure not to disable crash reports; a later call keeps the handler saved first
            if(!FlightRecorder.getInstance().crashRecorderDisabled && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
                // Get the standard uncaught handler
                androidDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

                // Register the type of handler to use here
                Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
            }

            // Only fire once!
            if (!isSDKStarted) {

                // Set first so that later startFlight calls skip the session start.
                isSDKStarted = true;

                // Set before registering the callbacks, so the flag is already in place before any
                // of them can run.
                SessionManager.getInstance().pendingSessionEnd = true;
                SessionManager.getInstance().registerLifecycleCallbacks();
            }
        }

    }

    /**
     * Call this method to setup public and private key.
     * @param accessKey The access key to your flight recorder
     * @param secretKey The secret key for you flight recorder
     */
    public void setAuthentication(String accessKey, String secretKey) {

        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Use this method to log an info event to the tracker.
     *
     * @param key The key you wish to assign to this event
     * @param value The value which is logged
     */
    public void log(String key, String value) {

        // Info entries and warnings both go through logWithType and differ only in the type code
        // stored on the log.
        logWithType(key, value, 1000);
    }

    /**
     * Use this method to log an warning event.
     *
     * @param key The key you wish to assign to this event
     * @param value The value which is logged
     */
    public void logWarning(String key, String value) {

        logWithType(key, value, 2000);
    }

    /**
     * General logger to flight recorder, reduces the number of log functions required
     * @param key The key you wish to assign to this event
     * @param value The value which is logged
     * @param logType The type of log that was generated
     */
    private void logWithType(String key, String value, int logType){
        // Any exception while building or queueing the entry is swallowed and logged at info
        // level, and the entry is dropped.
        try {
            // With no session the entry is dropped, not kept for later.
            if (SessionManager.getInstance().session == null) {
                return;
            }

            String session = SessionManager.getInstance().session.sessionId;

            TrackLog log = new TrackLog();

            log.sessionId = session;
            log.userKey = key;
            log.userValue = value;
            // Seconds since the epoch, truncated by integer division, e.g. 12,345 ms becomes 12.
            log.trackingTime = new Date().getTime() / 1000;
            // Elapsed time on the session stopwatch, stored next to the wall-clock trackingTime.
            log.runTime = SessionManager.getInstance().stopwatch.elapsedSeconds();
            log.logType = logType;

            // The entry is handed to the session executor, so this method returns without waiting
            // for it to be sent.
            FallbackTask task = new FallbackTask(log);
            SessionManager.getInstance().executor.execute(task);
        } catch (Exception e) {
            Logger.log("Log exception, waiting instance created.", FRLogLevel.FE_LOG_LEVEL_INFO);
        }
    }

    /**
     * Method to record a page view event
     *
     * @param page The page you wish to track
     */
    public void trackPageView(String page) {

        // Page views reuse the log path. The page name is stored as the key and the fixed string
        // "PageView" as the value.
        logWithType(page, "PageView", 8000);
    }

    /**
     * Method to track events
     *
     * @param category The category of the event
     * @param action The action of the event
     * @param label A label if required
     * @param value The value of the event
     */
    public void trackEvent(String category, String action, String label, String value) {

        // Same flow as logWithType, but the action is stored as the key and category and label are
        // also set.
        try {
            if (SessionManager.getInstance().session == null) {

                return;
            }

            String session = SessionManager.getInstance().session.sessionId;

            TrackLog log = new TrackLog();

            log.sessionId = session;
            log.userKey = action;
            log.userValue = value;
            log.userCategory = category;
            log.userLabel = label;
            log.trackingTime = new Date().getTime() / 1000;
            log.runTime = SessionManager.getInstance().stopwatch.elapsedSeconds();
            log.logType = 9000;

            FallbackTask task = new FallbackTask(log);
            SessionManager.getInstance().executor.execute(task);
        } catch (Exception e) {
            Logger.log("Event exception, waiting instance created.", FRLogLevel.FE_LOG_LEVEL_INFO);
        }
    }

    /**
     * Use this method to save a GCM device id
     *
     * @param gcmDeviceID the GCM device identifier
     */
    public void saveGCMDeviceID(String gcmDeviceID) {

        // There is no session check and no try/catch here. No active session is needed, and an
        // exception from SessionManager reaches the caller.
        DeviceTokenTask task = new DeviceTokenTask();
        task.deviceToken = gcmDeviceID;
        task.deviceType = 2;
        task.deviceUdid = SessionManager.getInstance().getAndroidId();

        FallbackTask item = new FallbackTask(task);
        SessionManager.getInstance().executor.execute(item);
    }

    /**
     * Method for logging network requests
     *
     * @param name          The name of the network call to be logged
     * @param domain        The domain where the network request is sent to
     * @param httpMethod    The http method used in the request
     * @param requestBody   The request body which was sent
     * @param requestHeader The request header which was sent
     * @param status        The status code from the response
     * @param body          The response body that was returned from the request
     * @param headers       The response headers that were returned
     */
    public void logAPIRequest(String name, String domain, String httpMethod, String requestBody, Map requestHeader, int status, String body, Map headers) {

        // Returns without recording when no session exists. Other exceptions are logged at info
        // level and the request is dropped.
        try {
            if (SessionManager.getInstance().session == null) {
                return;
            }

            String session = SessionManager.getInstance().session.sessionId;
            TrackApiRequest apiRequest = new TrackApiRequest();
            apiRequest.sessionId = session;
            apiRequest.name = name;
            apiRequest.url = domain;
            apiRequest.httpMethod = httpMethod;
            apiRequest.requestBody = requestBody;
            apiRequest.requestHeaders = requestHeader;
            apiRequest.responseStatusCode = status;
            apiRequest.responseString = body;
            apiRequest.responseHeaders = headers;

            FallbackTask item = new FallbackTask(apiRequest);
            SessionManager.getInstance().executor.execute(item);
        } catch (Exception e) {
            Logger.log("Log exception, waiting instance created.", FRLogLevel.FE_LOG_LEVEL_INFO);
        }
    }

    /**
     * Set the user id for the current session
     *
     * @param uniqueUserId A unique identifier which you wish to assign to the user.
     */
    public void setSessionUserId(String uniqueUserId) {

        // The id is always stored, even without a session. updateUserId runs only once a session
        // exists.
        this.userID = uniqueUserId;
        if (SessionManager.getInstance().session != null) {
            SessionManager.getInstance().updateUserId();
        }
    }
}
