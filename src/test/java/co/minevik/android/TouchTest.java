/*
 * Checks that taps on a running activity are queued as track/add rows, and that touch capture
 * still lets the view underneath receive them. `touch` sends a down/up pair on the main looper.
 * `queuedTouch` checks the first queued row's URL and parses its JSON. The second test starts GPS
 * updates, checks that the last fix rides along with a touch, and checks that pausing removes the
 * location request.
 */
package co.minevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import co.minevik.android.enums.FRLocationProvider;
import co.minevik.android.payload.NameValuePair;
import co.minevik.android.queue.QueueDatabase;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Touch tracking and location. */
public class TouchTest extends SdkTestCase {

    /**
     * Idling first runs pending lifecycle posts so the views are in place. The down and up 50 ms
     * apart form a tap, so the button's click fires. Idling afterwards runs whatever the touch
     * posted before the assertions read the queue.
     */
    private static void touch(View view, float x, float y) {
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * `queuedRows(1)` gets the first queued row, whose URL must be a track/add call and whose
     * `json` is the event body.
     */
    private static JSONObject queuedTouch() throws Exception {
        List<NameValuePair> rows = queuedRows(1);
        assertTrue(rows.get(0).url.contains("/track/add?"));
        return new JSONObject(rows.get(0).json);
    }

    @Test
    public void touchIsQueuedAndTheButtonBelowStillGetsIt() throws Exception {
        String sessionId = startSession();
        ButtonActivity activity = controller.get();
        touch(activity.findViewById(android.R.id.content), 30, 40);

        // One click proves the event reached the button after being recorded.
        assertEquals(1, activity.clicks);
        JSONObject event = queuedTouch();
        assertEquals(sessionId, event.getString("SessionID"));
        assertEquals(30, event.getJSONObject("Touch").getDouble("X"), 0.5);
        assertEquals(40, event.getJSONObject("Touch").getDouble("Y"), 0.5);
        // Only the down event becomes the recorded action.
        assertEquals(MotionEvent.ACTION_DOWN, event.getInt("ActionType"));
        assertEquals(45.0, event.getDouble("BatteryLevel"), 0.001);
        // No fix is attached while location tracking is off.
        assertFalse(event.has("Location"));

        controller.pause().resume();
        touch(activity.findViewById(android.R.id.content), 5, 5);
        // After pause and resume, a second tap must still be queued. Waiting 500 ms and finding
        // exactly 2 rows shows that each tap yields one row and that resuming adds no second
        // listener.
        queuedRows(2);
        Thread.sleep(500);
        assertEquals(2, QueueDatabase.getInstance().loadAll().size());
    }

    @Test
    public void touchCarriesTheLastGpsFixAndSessionEndStopsTracking() throws Exception {
        // Set before startup so that location updates are requested when the session starts, and
        // only from GPS, as the next two assertions check.
        FlightRecorder.getInstance().shouldStartLocationManager = true;
        FlightRecorder.getInstance().locationProvider = FRLocationProvider.GPS;
        startSession();
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAccuracy(8);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        touch(controller.get().findViewById(android.R.id.content), 10, 10);

        // X holds the longitude and Y the latitude, and accuracy is passed through in meters.
        JSONObject location = queuedTouch().getJSONObject("Location");
        assertEquals(13.4, location.getDouble("X"), 1e-9);
        assertEquals(52.5, location.getDouble("Y"), 1e-9);
        assertEquals(8, location.getDouble("Accuracy"), 1e-9);

        // Pausing, then letting 10 seconds of main-looper time pass, must leave no GPS request
        // registered.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
