/*
 * Ties Android activity lifecycle events to the session singleton. On activity create it opens the
 * queue database and either closes out a pending session, by queuing a finish request from saved
 * preferences and then starting a new session once remote configuration loads, or creates and
 * starts a session when none exists. On pause it saves elapsed seconds and schedules an end task
 * 10 seconds later. A start within that window cancels the task, and a later start begins a fresh
 * session. On resume it adds a touch overlay to the content view once per activity.
 */
package co.minevik.android.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.RequestDispatcher;
import co.minevik.android.network.RemoteConfig;
import co.minevik.android.queue.QueueDatabase;
import co.minevik.android.touch.TouchInterceptLayout;

import java.util.Date;

import org.json.JSONObject;

final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {


    /**
     * Set together in onActivityPaused and cleared together in onActivityStarted. The continue
     * branch cancels only when both are non-null.
     */
    private Runnable sessionEndTask;
    private Handler sessionEndHandler;

    /**
     * Both this field and SessionManager.getInstance() are used below. They are the same object
     * when registration came from the singleton.
     */
    SessionManager manager;

    LifecycleCallbacks(SessionManager manager){
        this.manager = manager;

    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Stored on each create, so later context reads (preferences, battery, package info) go
        // through the most recently created activity.
        FlightRecorder.getInstance().context = activity;
        QueueDatabase.getInstance().open();
        SessionManager.getInstance().sdkEnabled = this.manager.sdkEnabled ;
        
        // The saved last session id and duration are sent as a finish request, then cleared so
        // they are not sent again.
        if (this.manager.pendingSessionEnd){
            String lastSessionId = SessionManager.getLastSessionId();
            String sessionDuration = SessionManager.readPreference("FE_SESSION_DURATION");
            if (lastSessionId != null && sessionDuration != null){
                // The duration is parsed back from the String.valueOf form written in
                // onActivityPaused.
                Double duration = Double.parseDouble(sessionDuration);

                if (FlightRecorder.getInstance().isAccessKeySet()) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("SessionID", lastSessionId);
                        json.put("DurationForDisabledRecordings", duration);

                        RequestDispatcher dispatcher = new RequestDispatcher();
                        dispatcher.queueFallbackPost("session/FinishForRecordingDisabled", json.toString());
                    }

                    catch (Exception e) {
                        Logger.log(e.getMessage(), FRLogLevel.FE_LOG_LEVEL_INFO);

                    }
                }
                else{
                    Logger.log("Access Key and Secret Key are not set or SDK is not enabled.", FRLogLevel.FE_LOG_LEVEL_WARNING);
                }
                // Both keys are cleared whether or not the request was queued. savePreference with
                // null removes a key.
                SessionManager.getInstance().savePreference("FE_SESSION_DURATION", null);
                SessionManager.getInstance().savePreference("FE_LAST_SESSION_ID",null);


            }
            // The new session id must exist before the fetch, because onResult logs
            // session.sessionId and then calls startSession only when the configuration is
            // enabled.
            this.manager.createNewSession();
            this.manager.pendingSessionEnd = false;

            //fetch the remote configuration; the session starts once it is loaded
            SessionManager.getInstance().remoteConfig = new RemoteConfig();
            SessionManager.getInstance().remoteConfig.setListener(SessionManager.getInstance());
            SessionManager.getInstance().remoteConfig.fetchConfiguration();

        }
        else{
            // With no pending end, a session is created only if none exists, so recreated
            // activities keep the running session.
            if (this.manager.session == null){
                this.manager.createNewSession();
                SessionManager.getInstance().startSession();
            }

        }


    }

    @Override
    public final void onActivityStarted(Activity activity) {


        // For example, if paused 4000 ms ago, diff is 4000, which is under 10000, so the pending
        // end task is removed and the session continues.
        if (SessionManager.getInstance().pausedAt != null) { //when paused, continue the session


                long diff = ((new Date()).getTime() - SessionManager.getInstance().pausedAt.getTime());
                if (diff < 10000){ //if session is not  time out, continue the session

                    if (sessionEndTask != null && sessionEndHandler !=null){
                        SessionManager.getInstance().pausedAt = null;
                        sessionEndHandler.removeCallbacks(sessionEndTask);
                        sessionEndHandler = null;
                        sessionEndTask = null;
                    }
                }
                else {//if session is timed out, create a new session

                    // Timed-out path: the pending task is discarded, the dispatch timer is
                    // restarted, and a new session id is created and started. The 10000 ms limit
                    // matches the delay posted in onActivityPaused.
                    sessionEndHandler.removeCallbacks(sessionEndTask);
                    sessionEndHandler = null;
                    sessionEndTask = null;
                    SessionManager.getInstance().pausedAt = null;
                    SessionManager.getInstance().startDispatchTimer(FlightRecorder.getInstance().dispatchInterval);
                    SessionManager.getInstance().createNewSession();
                    SessionManager.getInstance().startSession();


                }

        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {

        Window w = activity.getWindow();
        // The first resume adds a full-size touch overlay to the content view; later resumes keep
        // it, so that each touch is recorded once.
        ViewGroup decorView = (ViewGroup) w.getDecorView().findViewById(android.R.id.content);
        // Only direct children of the content view are checked for an existing overlay.
        for (int i = 0; i < decorView.getChildCount(); i++) {
            if (decorView.getChildAt(i) instanceof TouchInterceptLayout) return;
        }

        TouchInterceptLayout touchInterceptLayout = new TouchInterceptLayout(activity,null);

        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        touchInterceptLayout.setLayoutParams(layoutParams);

        touchInterceptLayout.bringToFront();
        // addView appends the overlay as the last child, so it is drawn above the existing
        // content.
        decorView.addView(touchInterceptLayout);

    }

    @Override
    public final void onActivityPaused(Activity activity) {

        //pause the current session

        try {

            // Runs only after startSession has created a stopwatch and a session exists.
            if (SessionManager.getInstance().stopwatch != null && SessionManager.getInstance().session != null) {
                SessionManager.getInstance().savePreference("FE_SESSION_DURATION",String.valueOf(SessionManager.getInstance().stopwatch.elapsedSeconds()));

                SessionManager.getInstance().pausedAt = new Date();
                // new Handler() binds to the calling thread's looper, the main thread for
                // lifecycle callbacks. SessionEndTask runs after 10000 ms unless onActivityStarted
                // removes it first.
                this.sessionEndHandler = new Handler();
                this.sessionEndTask = new SessionEndTask(this);
                this.sessionEndHandler.postDelayed(sessionEndTask, 10000);
            }
        }
        catch (Exception ex){

        }

    }

    @Override
    public final void onActivityStopped(Activity activity) {

    }




    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {



    }



    @Override
    public final void onActivityDestroyed(Activity activity) {

    }


}
