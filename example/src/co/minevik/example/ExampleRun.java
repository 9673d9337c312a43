/*
 * Drives the example app end to end in one Robolectric test. It installs a sticky battery
 * broadcast and ANDROID_ID before any activity exists, then launches MainActivity so that
 * ExampleApp's configuration starts a session. It then feeds in a GPS fix and a tap on the Buy
 * button. Finally it stops the activity for longer than the idle limit and checks that the session
 * is gone and the queue is empty. runFor pumps the main looper between polls, because work posted
 * there only runs when the looper is idled.
 */
package co.minevik.example;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import co.minevik.android.FlightRecorder;
import co.minevik.android.queue.QueueDatabase;
import co.minevik.android.session.SessionManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric against the backend stand-in, playing the device (battery,
 * ANDROID_ID, a GPS fix) and the user (a tap on Buy, then leaving the app for more than 10 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED gets this
        // intent back at once: level 80 of scale 100, unplugged.
        app.sendStickyBroadcast(battery);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(() -> FlightRecorder.getInstance().isSessionAndAuthenticationReady());
        String sessionId = SessionManager.getInstance().session.sessionId;
        System.out.println("example session " + sessionId);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setAccuracy(5);
        shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix, which was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        View content = screen.get().findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        // A down and an up 80 ms apart at (40, 60) make one tap on the button, which fills the
        // content view.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 40, 60, 0));
        // The condition never holds, so this just pumps the looper for 2 s to let the click's work
        // run.
        runFor(() -> false, 2000);

        screen.pause().stop();
        // Advances the looper clock 11 s, one second past the 10 s a stopped app may stay away
        // before its session ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        runFor(() -> QueueDatabase.getInstance().loadAll().isEmpty());
        // After the queue drains, one more second lets the end-of-session work finish before the
        // checks.
        runFor(() -> false, 1000);
        assertNull(SessionManager.getInstance().session);
        assertTrue(QueueDatabase.getInstance().loadAll().isEmpty());
    }

    private static void runFor(BooleanSupplier done) {
        runFor(done, 10000);
    }

    /** Runs the main looper until done holds or the time is up. */
    private static void runFor(BooleanSupplier done, long millis) {
        // The deadline is wall-clock time, and the looper is idled every 20 ms. On timeout or
        // interrupt it returns without failing, unlike SdkTestCase.await, so only the asserts that
        // follow catch a wait that never finished.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
