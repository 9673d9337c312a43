/*
 * Turns each touch that reaches the overlay into a TrackEvent and hands it to the session executor
 * as a FallbackTask. The event carries the session id, the time in seconds, the touch point, the
 * masked action and the last location fix. It also carries device state read from SessionManager
 * and NetworkUtils. Touches are recorded only while SessionManager holds a session. Any exception
 * is logged at info level and swallowed, so the overlay never breaks touch handling for the views
 * below.
 */
package co.minevik.android.touch;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.fallback.FallbackTask;
import co.minevik.android.location.LocationTracker;
import co.minevik.android.logging.Logger;
import co.minevik.android.network.NetworkUtils;
import co.minevik.android.payload.LocationData;
import co.minevik.android.payload.TouchPoint;
import co.minevik.android.payload.TrackEvent;
import co.minevik.android.session.SessionManager;

import java.util.Date;

/**
 * Transparent overlay laid over an activity's content. Each touch that reaches it is recorded as
 * a track/add event; it consumes none, so the views under it still get every event.
 */
public final class TouchInterceptLayout extends FrameLayout {

    /**
     * Creates the overlay for the given activity.
     * @param context The activity whose content it covers
     * @param attrs Layout attributes, or null
     */
    public TouchInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Above raised views such as buttons, which would otherwise take the touch first.
        setTranslationZ(Float.MAX_VALUE);
    }

    /**
     * Records the touch when a session exists and returns false, so the touch goes on to the views
     * below. Only the first event of a gesture reaches the overlay, since it handles none.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            // With no session there is no id to attach, so the touch passes through unrecorded.
            if (SessionManager.getInstance().session == null) {
                return false;
            }

            TrackEvent track = new TrackEvent();
            track.sessionId = SessionManager.getInstance().session.sessionId;
            // Date milliseconds divided by 1000 and truncated: 12 999 ms gives 12.
            track.trackingDateTime = new Date().getTime() / 1000;
            track.touch = new TouchPoint();
            track.touch.x = event.getX();
            track.touch.y = event.getY();
            // getActionMasked drops the pointer-index bits, leaving only the action code.
            track.actionType = event.getActionMasked();

            // The last fix, if any: longitude on the x axis, latitude on the y axis.
            Location fix = LocationTracker.getInstance().lastLocation;
            if (fix != null) {
                track.location = new LocationData();
                track.location.x = fix.getLongitude();
                track.location.y = fix.getLatitude();
                track.location.accuracy = fix.getAccuracy();
                track.location.verticalAccuracy = fix.getVerticalAccuracyMeters();
            }

            track.runTime = SessionManager.getInstance().stopwatch.elapsedSeconds();
            track.connectionState = NetworkUtils.getNetworkType();
            track.carrierName = SessionManager.getCarrierName();
            track.batteryLevel = SessionManager.getBatteryLevel();
            track.batteryState = SessionManager.getBatteryPlugged();
            track.orientation = SessionManager.getOrientationCode();
            track.preferredLanguage = SessionManager.getLocaleString();
            track.osTimeZone = SessionManager.getTimeZoneName();

            // Building the payload and sending it happen on the session executor, so onTouchEvent
            // returns without waiting on them.
            SessionManager.getInstance().executor.execute(new FallbackTask(track));
        } catch (Exception e) {
            // Any failure drops only this touch's record; nothing propagates into touch dispatch.
            Logger.log("Touch exception, waiting instance created.", FRLogLevel.FE_LOG_LEVEL_INFO);
        }
        return false;
    }
}
