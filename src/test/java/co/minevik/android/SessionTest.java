/*
 * Covers the session lifecycle. It checks the push token post and user id updates made before and
 * after the start. It checks the 10 s background limit that ends a session and reports its
 * duration, and the clamping of the dispatch interval. It checks that the crash handler queues a
 * report, stores a duration and calls the handler it replaced. It also checks that a duration
 * stored by an earlier run is sent as a finish for that old session at the next start. Private
 * state is read through reflection, and idleFor advances the main looper's clock.
 */
package co.minevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.minevik.android.payload.NameValuePair;
import co.minevik.android.session.SessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Push token, user id, pause and end, dispatch interval, crashes. */
public class SessionTest extends SdkTestCase {

    @Test
    public void pushTokenIsSentWithTheDeviceId() throws Exception {
        startSession();
        FlightRecorder.getInstance().saveGCMDeviceID("push-token");
        JSONObject token = awaitOne("session/SaveDeviceToken").body;
        assertEquals("push-token", token.getString("DeviceToken"));
        // device-42 is the ANDROID_ID that SdkTestCase installs.
        assertEquals("device-42", token.getString("DeviceUDID"));
        assertEquals(2, token.getInt("DeviceType"));
    }

    @Test
    public void userIdSetBeforeTheStartGoesOutWithTheSessionAndLaterAtOnce() throws Exception {
        // Set before startFlight, while no session exists yet.
        FlightRecorder.getInstance().setSessionUserId("early-user");
        String sessionId = startSession();
        FlightRecorder.getInstance().setSessionUserId("later-user");
        // Flushes on every poll, so an update queued after an earlier flush still goes out. The
        // bulkSessionId check below shows both updates arrive in bulks.
        await(() -> {
            SessionManager.flushFallbackQueue();
            return backend.taken("session/UpdateUserID").size() >= 2;
        });
        // The TreeSet sorts the ids, so the check ignores which update came first.
        Set<String> users = new TreeSet<>();
        for (Backend.Request update : backend.taken("session/UpdateUserID")) {
            assertEquals(sessionId, update.bulkSessionId);
            users.add(update.body.getString("UserID"));
        }
        assertEquals("[early-user, later-user]", users.toString());
    }

    @Test
    public void startWithinTenSecondsKeepsTheSessionAndLaterStartMakesANewOne() throws Exception {
        String first = startSession();
        controller.pause().stop();
        // 9 s of looper time stays under the 10 s limit, so resuming keeps the same session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        controller.restart().resume();
        assertEquals(first, SessionManager.getInstance().session.sessionId);

        FlightRecorder.getInstance().log("before-end", "queued");
        queuedRows(1);
        controller.pause().stop();
        // The finish's duration must be at least 10, and only this real sleep lets that much
        // wall-clock time pass. idleFor then moves the looper clock past the limit.
        Thread.sleep(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        JSONObject finish = awaitOne("session/FinishForRecordingDisabled").body;
        assertEquals(first, finish.getString("SessionID"));
        assertTrue(finish.getDouble("DurationForDisabledRecordings") >= 10);
        // The queued log goes out in a bulk tagged with the session that ended.
        assertEquals(first, awaitOne("track/log").bulkSessionId);
        assertNull(SessionManager.getInstance().session);
        // A normal end also clears the stored last session id.
        assertNull(SessionManager.getLastSessionId());

        controller.restart().resume();
        // Returning after the end makes a second session/create with a new id.
        await(() -> backend.taken("session/create").size() == 2);
        String second = backend.taken("session/create").get(1).body.getString("SessionID");
        assertNotEquals(first, second);
        assertEquals(second, SessionManager.getInstance().session.sessionId);
    }

    @Test
    public void dispatchIntervalIsClampedToOneToFiveMinutes() throws Exception {
        startSession();
        SessionManager manager = SessionManager.getInstance();
        long[] periods = new long[3];
        // 0 is raised to the floor of 60000 ms and 7 lowered to the cap of 300000 ms. 3 gives 3 ×
        // 60000 = 180000 ms.
        int[] intervals = {0, 7, 3};
        for (int i = 0; i < 3; i++) {
            // Stopped first, so each start schedules a new task whose period is read.
            manager.stopDispatchTimer();
            manager.startDispatchTimer(intervals[i]);
            periods[i] = period(manager);
        }
        assertEquals(60000, periods[0]);
        assertEquals(300000, periods[1]);
        assertEquals(180000, periods[2]);
    }

    private static long period(SessionManager manager) throws Exception {
        Field task = SessionManager.class.getDeclaredField("dispatchTask");
        task.setAccessible(true);
        Field period = TimerTask.class.getDeclaredField("period");
        period.setAccessible(true);
        // TimerTask stores a fixed-delay period as a negative number, so the absolute value gives
        // the period in ms either way.
        return Math.abs(period.getLong(task.get(manager)));
    }

    @Test
    public void uncaughtExceptionQueuesACrashReportAndReachesThePreviousHandler() throws Exception {
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> handed[0] = throwable;
        // Installed before startFlight, so it is the handler the SDK's handler must pass crashes
        // on to.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        String sessionId = startSession();

        // The new thread has no handler of its own, so its exception goes to the default handler.
        crash();

        assertTrue(handed[0] instanceof IllegalStateException);
        List<NameValuePair> rows = queuedRows(1);
        assertTrue(rows.get(0).url.contains("/crash/reportandroid?"));
        JSONObject report = new JSONObject(rows.get(0).json);
        assertEquals(sessionId, report.getString("SessionID"));
        assertEquals("java.lang.IllegalStateException", report.getString("Reason"));
        assertTrue(report.getString("CrashData").contains("boom"));
        // The crash path also stores a session duration in preferences.
        assertTrue(SessionManager.readPreference("FE_SESSION_DURATION") != null);
    }

    private static void crash() throws InterruptedException {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
    }

    @Test
    public void crashWithoutASessionAndAfterASecondStartReachesThePreviousHandler() throws Exception {
        int[] handed = new int[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed[0]++);
        FlightRecorder.getInstance().setAuthentication("access-key", "secret-key");
        // Started without launching an activity, so no session exists when the crash happens.
        FlightRecorder.getInstance().startFlight();
        crash();
        assertEquals(1, handed[0]);

        // The count rising by exactly one shows that after a second start each crash still reaches
        // the previous handler only once.
        FlightRecorder.getInstance().startFlight();
        crash();
        assertEquals(2, handed[0]);
    }

    @Test
    public void disabledCrashRecorderLeavesThePreviousHandler() {
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> { };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // Set before startFlight, so the start must leave the default handler untouched.
        FlightRecorder.getInstance().crashRecorderDisabled = true;
        FlightRecorder.getInstance().startFlight();
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void nextLaunchReportsTheStoredSessionDurationAndClearsIt() throws Exception {
        // Stores a session id and a duration of 12.5 s under the SDK's preference keys, as an
        // earlier run would leave them.
        RuntimeEnvironment.getApplication().getSharedPreferences("FE_co.minevik.android.sdk.Manager", Context.MODE_PRIVATE)
                .edit().putString("FE_LAST_SESSION_ID", "crashed-session").putString("FE_SESSION_DURATION", "12.5").commit();
        String sessionId = startSession();

        Backend.Request queued = awaitOne("session/FinishForRecordingDisabled");
        // Sent in the first bulk, so it went through the queue rather than directly.
        assertEquals(1, queued.bulk);
        JSONObject finish = queued.body;
        assertEquals("crashed-session", finish.getString("SessionID"));
        assertEquals(12.5, finish.getDouble("DurationForDisabledRecordings"), 0.001);
        // The stored duration is removed once reported, and the last session id now names the new
        // session.
        assertNull(SessionManager.readPreference("FE_SESSION_DURATION"));
        assertEquals(sessionId, SessionManager.getLastSessionId());
    }
}
