/*
 * Gives every SDK test a simulated fresh process. Before each test it resets the backend, nulls
 * the SDK singletons through reflection, and installs a sticky battery broadcast and an
 * ANDROID_ID. After each test it stops the dispatch timer, the executor, the AsyncTask queue and
 * the database. It then nulls the singletons again and restores the previous default crash
 * handler. Subclasses start the SDK with launch() or startSession() and wait with await(),
 * awaitOne() or queuedRows(), which all poll while pumping the main looper.
 */
package co.minevik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import co.minevik.android.location.LocationTracker;
import co.minevik.android.queue.QueueDatabase;
import co.minevik.android.session.SessionManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test as a fresh app process: new SDK singletons, the loopback backend emptied, and a
 * sticky battery broadcast such as a device sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Shared by every test; newProcess empties it.
     */
    protected final Backend backend = Backend.INSTANCE;
    protected ActivityController<ButtonActivity> controller;
    /**
     * Saved so that a crash handler installed by the SDK or by a test is undone after each test.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public final void newProcess() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        backend.reset();
        clearSingletons();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // 45 of 100, charging over USB.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-42");
    }

    @After
    public final void endProcess() throws Exception {
        try {
            // A NullPointerException from stopping is ignored, so tests that never started the
            // timer still tear down.
            SessionManager.getInstance().stopDispatchTimer();
        } catch (NullPointerException timerNotStarted) {
        }
        // Drops pending FallbackTasks, so none of them runs against the next test's singletons.
        SessionManager.getInstance().executor.shutdownNow();
        // Lets a flush still running on the AsyncTask thread finish with this process's state.
        CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
        // everything queued before it. The wait is capped at 10 s.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        // Skipped when the recorder has no context.
        if (FlightRecorder.getInstance().context != null) QueueDatabase.getInstance().close();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // Nulled again so that a test outside this base, such as LoggerTest, also starts from
        // fresh singletons.
        clearSingletons();
    }

    /** Drops the SDK's singletons, as a process restart does. */
    protected static void clearSingletons() throws Exception {
        setStatic(FlightRecorder.class, "sharedInstance", null);
        setStatic(SessionManager.class, "instance", null);
        setStatic(QueueDatabase.class, "instance", null);
        setStatic(LocationTracker.class, "instance", null);
    }

    /**
     * Writes a static field through reflection, whether private or not. Boxed numbers are
     * unwrapped and widened as Field.set allows, so an Integer can go into an int or long field.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Configures the recorder as an app does and creates its first activity. */
    protected ActivityController<ButtonActivity> launch(String accessKey, String secretKey) {
        FlightRecorder recorder = FlightRecorder.getInstance();
        recorder.setAuthentication(accessKey, secretKey);
        recorder.startFlight();
        // setup() takes the activity through create, start and resume before returning.
        controller = Robolectric.buildActivity(ButtonActivity.class).setup();
        return controller;
    }

    /** An app screen: one button filling the content, counting its clicks. */
    public static class ButtonActivity extends Activity {
        int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button button = new Button(this);
            button.setOnClickListener(view -> clicks++);
            setContentView(button);
        }
    }

    /** Launches with valid keys and waits for session/create; returns the session id. */
    protected String startSession() throws Exception {
        launch("access-key", "secret-key");
        // awaitOne returns the first session/create the backend recorded.
        return awaitOne("session/create").body.getString("SessionID");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) {
        // Unlike ExampleRun.runFor, this fails the test with "timed out" once 10 s pass. The
        // condition is checked before each idle, so a condition that already holds returns at
        // once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Backend.Request awaitOne(String path) {
        await(() -> !backend.taken(path).isEmpty());
        return backend.taken(path).get(0);
    }

    /** Waits until the queue database holds the given number of rows. */
    protected static List queuedRows(int count) {
        // Waits for the size to equal count exactly, so having more rows than expected also times
        // out.
        await(() -> QueueDatabase.getInstance().loadAll().size() == count);
        return QueueDatabase.getInstance().loadAll();
    }
}
