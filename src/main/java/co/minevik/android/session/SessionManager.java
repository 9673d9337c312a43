/*
 * Holds the process-wide session state as a lazily created singleton and builds each session's
 * create payload. Session ids are SHA-1 hashes of the access key, secret key and a random UUID.
 * The last id is stored in private SharedPreferences, where the lifecycle callbacks read it back.
 * startSession fills a SessionCreate with device, app, battery, locale and recording fields and
 * hands it as a FallbackTask to a one-thread executor. A periodic timer drives dispatch, and
 * flushFallbackQueue uploads stored requests in bulk. Most helpers read FlightRecorder's context,
 * so that context must be set first, as onActivityCreated does.
 */
package co.minevik.android.session;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.enums.FRQuality;
import co.minevik.android.enums.FRQueueOperationType;
import co.minevik.android.fallback.FallbackRequest;
import co.minevik.android.fallback.FallbackStub;
import co.minevik.android.fallback.FallbackTask;
import co.minevik.android.location.LocationTracker;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RemoteConfig;
import co.minevik.android.network.RequestDispatcher;
import co.minevik.android.payload.DeviceInfo;
import co.minevik.android.payload.NameValuePair;
import co.minevik.android.payload.SessionCreate;
import co.minevik.android.queue.QueueDatabase;
import co.minevik.android.util.Sha1Hasher;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements Callback so RemoteConfig can report its fetch result through onResult.
 */
public final class SessionManager implements Callback{

    /**
     * Created on the first getInstance call together with its executor and fallback stub.
     */
    private static SessionManager instance = null;
    private FallbackStub fallbackQueue;
    public RemoteConfig remoteConfig;
    private Timer dispatchTimer ;
    private TimerTask dispatchTask ;
    public ExecutorService executor;
    public Stopwatch stopwatch;
    public SessionCreate session; //current session
    public Date pausedAt;
    private Date sessionCreatedAt;
    private boolean initialized;
    /**
     * Name of the private SharedPreferences file behind savePreference and readPreference.
     */
    private static String PREFS_NAME= "FE_co.minevik.android.sdk.Manager";
    public boolean sdkEnabled;
    /**
     * Makes updateUserId run at most once per SessionManager, across all later sessions.
     */
    private boolean userIdUpdated=false;

    public boolean dataReady;
    /**
     * When true, the next onActivityCreated finishes the saved session before creating a new one.
     */
    public boolean pendingSessionEnd;

    /**
     * The executor has one core thread, one maximum thread and an unbounded queue, so submitted
     * FallbackTasks run one at a time in submission order.
     */
    public static SessionManager getInstance(){

        if (instance == null){
            instance = new SessionManager();
            instance.executor= new ThreadPoolExecutor(1,1,60000, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            instance.fallbackQueue = new FallbackStub();
        }

        return instance;
    }

    /**
     * Reflection on android.app.AppGlobals.getInitialApplication obtains the Application without a
     * Context. Any exception falls through to the log line, which the early return skips on
     * success.
     */
    public final void registerLifecycleCallbacks() {

        try {
            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            Method method = appGlobalsClass.getMethod("getInitialApplication");
            Application app = (Application) method.invoke(null);
            app.registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));
            return;

        }
        catch (Exception ex) {
        }

        Logger.log("FRLifeCycleListener could't be completed", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
    }



    public static String generateUuid(){
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }


    /**
     * Called with the remote configuration outcome. A false status only logs; whether the SDK
     * starts is decided by remoteConfig.isEnabled(). Requires remoteConfig and session to be set
     * already, because session.sessionId is read for the log.
     */
    @Override
    public final void onResult(boolean status) {


        if (status == false) {
            Logger.log("FR Configuration couldn't be updated. SDK is enabled by default configurations.",
                    FRLogLevel.FE_LOG_LEVEL_INFO);
        }

        if (remoteConfig.isEnabled()){
            startDispatchTimer(FlightRecorder.getInstance().dispatchInterval);
            Logger.log("FR SDK is enabled.", FRLogLevel.FE_LOG_LEVEL_INFO);
            Logger.log("A new session is created. Session ID is : " + session.sessionId, FRLogLevel.FE_LOG_LEVEL_INFO);
            SessionManager.getInstance().startSession();
        }
        else{
            Logger.log("FR SDK is disabled.", FRLogLevel.FE_LOG_LEVEL_INFO);
        }


    }


    /**
     * Requires a non-null session, so createNewSession must come first. Each call replaces the
     * stopwatch, so elapsed time counts from this start.
     */
    public final void startSession(){
        this.stopwatch = new Stopwatch();
        stopwatch.stop();
        Logger.log("Stopwatch is reset.", FRLogLevel.FE_LOG_LEVEL_INFO);
        stopwatch.start();
        Logger.log("Stopwatch is started.", FRLogLevel.FE_LOG_LEVEL_INFO);

        if (this.userIdUpdated == false){
            Logger.log("Session's UserID will be updated now.", FRLogLevel.FE_LOG_LEVEL_INFO);

            updateUserId();
            this.userIdUpdated = true;
        }
        else{
            Logger.log("Session's UserID is already updated.", FRLogLevel.FE_LOG_LEVEL_INFO);
        }

        // userDefinedValues is overwritten only when a dictionary is set. Otherwise the session
        // keeps its current value.
        if (FlightRecorder.getInstance().userDefinedDictionary != null){
            this.session.userDefinedValues = FlightRecorder.getInstance().userDefinedDictionary;
        }

        this.session.device = new DeviceInfo();

        this.session.device.deviceModel = getManufacturer();
        this.session.device.deviceName = getDeviceModel();
        this.session.device.deviceType = 2;
        this.session.device.systemVersion = getOsVersion();
        this.session.device.udid = getAndroidId();
        this.session.appVersion = getAppVersionName();
        this.session.batteryLevel = getBatteryLevel();
        this.session.batteryState = getBatteryPlugged();
        this.session.orientation = getOrientationCode();
        this.session.preferredLanguage = getLocaleString();
        this.session.osTimeZone = getTimeZoneName();
        this.session.recordingFps = FlightRecorder.getInstance().recordingFPS;
        this.session.recordingQuality = getQualityMultiplier(FlightRecorder.getInstance().quality);
        // The task receives this.session after every field is filled, so the queued create carries
        // the full payload.
        FallbackTask task = new FallbackTask(this.session);
        this.executor.execute(task);
        Logger.log("Session create request is added to fallback queue.", FRLogLevel.FE_LOG_LEVEL_INFO);

        if (FlightRecorder.getInstance().shouldStartLocationManager){
            LocationTracker.getInstance().startUpdates();
        }

    }

    /**
     * Fills and queues the same payload as startSession, without the stopwatch, user id update or
     * location start.
     */
    private void queueSessionCreate(){
        if (FlightRecorder.getInstance().userDefinedDictionary != null){
            this.session.userDefinedValues = FlightRecorder.getInstance().userDefinedDictionary;
        }
        this.session.device = new DeviceInfo();
        this.session.device.deviceModel = getManufacturer();
        this.session.device.deviceName = getDeviceModel();
        this.session.device.deviceType = 2;
        this.session.device.systemVersion = getOsVersion();
        this.session.device.udid = getAndroidId();
        this.session.appVersion = getAppVersionName();
        this.session.batteryLevel = getBatteryLevel();
        this.session.batteryState = getBatteryPlugged();
        this.session.orientation = getOrientationCode();
        this.session.preferredLanguage = getLocaleString();
        this.session.osTimeZone = getTimeZoneName();
        this.session.recordingFps = FlightRecorder.getInstance().recordingFPS;
        this.session.recordingQuality = getQualityMultiplier(FlightRecorder.getInstance().quality);
        FallbackTask task = new FallbackTask(this.session);
        this.executor.execute(task);
        Logger.log("Session create request is added to fallback queue.", FRLogLevel.FE_LOG_LEVEL_INFO);
    }

    public static String getLocaleString(){
        return Locale.getDefault().toString();
    }

    /**
     * Returns the long English display name of the default time zone.
     */
    public static String getTimeZoneName(){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        TimeZone tz = cal.getTimeZone();

        return  tz.getDisplayName(Locale.ENGLISH);

    }


    public static int getPlatform(){
        return 1;
    }

    public static String getCarrierName(){
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) FlightRecorder.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE));
            // Get carrier name (Network Operator Name)
            return telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Any configuration other than portrait, including undefined, maps to the second code.
     */
    public static int getOrientationCode(){
        Resources resources =  FlightRecorder.getInstance().context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 1;
        } else {
            return 3;

        }
    }


    /**
     * Returns "" when the package is not found, and otherwise whatever versionName holds.
     */
    public static String getAppVersionName(){
        String version = "";
        try {
            PackageManager pm = FlightRecorder.getInstance().context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(FlightRecorder.getInstance().context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return version;

    }

    public static String getOsVersion(){

        return Build.VERSION.RELEASE;
    }

    public static String getLastSessionId(){

        return SessionManager.readPreference("FE_LAST_SESSION_ID");
    }

    private static void saveLastSessionId(String sessionId){
        savePreference("FE_LAST_SESSION_ID", sessionId);
    }

    /**
     * Queues session/UpdateUserID only when readiness holds and a user id is set. The closing log
     * runs whenever readiness holds, even if nothing was queued.
     */
    public final void updateUserId(){
        if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()){
            String userId = FlightRecorder.getInstance().userID;
            if (FlightRecorder.getInstance().isSessionAndAuthenticationReady()){
                try {

                    if (userId != null) {
                        JSONObject json = new JSONObject();
                        json.put("SessionID", this.session.sessionId);
                        json.put("UserID",userId );

                        RequestDispatcher dispatcher = new RequestDispatcher();
                        dispatcher.queueFallbackPost("session/UpdateUserID", json.toString());
                    }
                }

                catch (Exception e) {
                    Logger.log(e.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);

                }

            }
            else{
                Logger.log("Access Key and Secret Key are not set or SDK is not enabled.", FRLogLevel.FE_LOG_LEVEL_WARNING);
            }
            Logger.log("Session's User ID will be updated.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        }

    }



    private static void doNothing(){
    }

    /**
     * The threshold is 60 seconds. For example, 59 logs the warning and leaves
     * isMaxSessionTimeEnabled unchanged.
     */
    private static void enforceMaxSessionTime(){
        if (FlightRecorder.getInstance().maxSessionTime >= 60){
            FlightRecorder.getInstance().isMaxSessionTimeEnabled=true;
        }
        else{
            Logger.log("Max. Session Time must be minimum 60 seconds."
                    , FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        }

    }

    private void finishSessionIfActive(){
        String appState = "APP_CURRENT_STATE";
        if (appState == "ACTIVE"){

            Logger.log("Session is finished.", FRLogLevel.FE_LOG_LEVEL_INFO);

            FallbackRequest request = new FallbackRequest();
            request.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_VIDEO;
            request.videoId = null;
            Logger.log("Video is added to fallback queue. Because the session is timed out.", FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    private void finishTimedOutSession(){
        Logger.log("Session is finished.", FRLogLevel.FE_LOG_LEVEL_INFO);

        FallbackRequest request = new FallbackRequest();
        request.operationType = FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_VIDEO;
        request.videoId = null;
        Logger.log("Video is added to fallback queue. Because the session is timed out.", FRLogLevel.FE_LOG_LEVEL_WARNING);
    }

    /**
     * Replaces the session object and persists its id under FE_LAST_SESSION_ID, which
     * onActivityCreated reads back when a pending end exists.
     */
    void createNewSession(){

        Logger.log("The session is already timed out. A new session will be created.",FRLogLevel.FE_LOG_LEVEL_INFO);

        this.session = new SessionCreate();
        this.session.sessionId = generateSessionId();
        saveLastSessionId(this.session.sessionId);
    }

    private static void continueSession(){
        Logger.log("Session is not timed out. Continue to the session.",FRLogLevel.FE_LOG_LEVEL_INFO);
        // Clearing pausedAt makes onActivityStarted skip its timeout check.
        getInstance().pausedAt = null;
    }


    private static String getManufacturer(){
        return Build.MANUFACTURER;
    }


    public static String getDeviceModel(){
        return Build.MODEL;
    }


    private static String hashValue(String data){
        return Sha1Hasher.hashString(data);
    }


    /**
     * Null keys concatenate as "null" under Java string rules. The random UUID gives distinct ids
     * even when the keys are identical.
     */
    private String generateSessionId(){
        String accessKey = FlightRecorder.getInstance().accessKey;
        String secretKey = FlightRecorder.getInstance().secretKey;
        String uuid = generateUuid();
        return hashValue(accessKey + secretKey + uuid);

    }

    public static String getAndroidId(){

        return Settings.Secure.getString(FlightRecorder.getInstance().context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }



    /**
     * Null or unlisted quality keeps the 0.4 default. For example, FE_QUALITY_MEDIUM yields 0.8
     * and FE_QUALITY_HIGH yields 1.5.
     */
    private static Double getQualityMultiplier(FRQuality quality){
        double mult =0.4;
        if (quality == FRQuality.FE_QUALITY_LOW){
            mult = 0.4;
        }
        else if (quality == FRQuality.FE_QUALITY_LOW_PLUS){
            mult = 0.6;
        }
        else if (quality == FRQuality.FE_QUALITY_MEDIUM){
            mult = 0.8;
        }
        else if (quality == FRQuality.FE_QUALITY_MEDIUM_PLUS){
            mult = 1;
        }
        else if (quality == FRQuality.FE_QUALITY_HIGH){
            mult= 1.5;
        }
        else if (quality == FRQuality.FE_QUALITY_HD){
            mult= 0;
        }
        return mult;
    }

    /**
     * commit() writes synchronously and blocks the caller until the write completes. A null value
     * removes the key.
     */
    public static void savePreference(String prefKey, String prefValue){
        SharedPreferences prefs = FlightRecorder.getInstance().context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, prefValue);
        editor.commit();
    }

    /**
     * Returns null when the key is absent, which callers treat as nothing saved.
     */
    public static String readPreference(String prefKey){
        SharedPreferences prefs = FlightRecorder.getInstance().context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(prefKey, null);
    }

    /**
     * Null or empty input gives "". For example, "samsung" becomes "Samsung", while "Nokia" is
     * returned unchanged.
     */
    private static String capitalize(final String line) {
        if (line == null || line.length() == 0) return "";
        char first = line.charAt(0);
        if (Character.isUpperCase(first)) {
            return line;
        } else {
            return Character.toUpperCase(first) + line.substring(1);
        }
    }



    /**
     * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
     * without registering anything. For example, level 45 and scale 100 give 45.0, and level 3 and
     * scale 4 give 75.0. Either extra missing gives -1.
     */
    public static float getBatteryLevel() {
        Intent batteryIntent = FlightRecorder.getInstance().context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if(level == -1 || scale == -1) {
            return -1;
        }

        return (float) level / scale * 100.0f;

    }


    /**
     * Returns the raw EXTRA_PLUGGED value: 0 on battery, or -1 when the extra is absent.
     */
    public static int getBatteryPlugged() {
        Intent batteryIntent = FlightRecorder.getInstance().context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged;
    }


    public final void stopDispatchTimer(){


        // Requires a prior startDispatchTimer. Nulling the field lets the stopped timer be garbage
        // collected.
        dispatchTimer.cancel();
        dispatchTimer = null;
    }

    /**
     * Interval is in minutes, clamped to 1 through 5. For example, 0 becomes 1 for a 60000 ms
     * period, and 7 becomes 5 for a 300000 ms period. The first run comes after 1 ms.
     */
    public final void startDispatchTimer(int interval){

        if (interval <=0 ){ // can't be 0 min.
            interval =1;
            Logger.log("Dispatch interval can't be less than 1 minute. It's now 1 minute.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);

        }
        else if (interval > 5){ // can't be more than 5 mins.
            interval =5;
            Logger.log("Dispatch interval can't be more than 5 minutes. It's now 5 minutes.", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        }

        // Each call creates a new Timer with its own background thread and a new SessionTimerTask
        // bound to this manager.
        dispatchTimer = new Timer();
        dispatchTask = new SessionTimerTask( this);
        //runs the dispatch task every "interval" minutes.
        dispatchTimer.schedule(dispatchTask, 1, interval *60000 );
    }

    public final void runBackgroundTask(){

        new SessionWorkerTask(this).execute(null, null, null);
    }

    /**
     * Uploads all stored requests in one bulk call. Rows are deleted by requestId only when the
     * upload returns true, so on failure they stay for the next flush. An empty queue sends
     * nothing.
     */
    public static void flushFallbackQueue(){

        List<NameValuePair> dbRequests = QueueDatabase.getInstance().loadAll();
        RequestDispatcher dispatcher = new RequestDispatcher();
        boolean isUploaded = false;
        if (dbRequests.size() > 0) {
            isUploaded = dispatcher.uploadBulk(dbRequests);

            if (isUploaded == true) {

                List<String> requestUids = new ArrayList<String>();

                for (NameValuePair req : dbRequests) {
                    requestUids.add(req.requestId);
                }
                //Delete from queue
                QueueDatabase.getInstance().deleteRequests(requestUids);
            }
        }
    }

    /**
     * Returns null if the context is missing or the cache directory cannot be read.
     */
    public static String getCacheDirPath(){
        try {
            File f = FlightRecorder.getInstance().context.getCacheDir();
            return f.getPath();
        }
        catch (Exception ex){

        }
        return null;
    }


}
