package co.minevik.android.session;

import java.util.TimerTask;

/**
 * Timer task that runs the background task of the {@link SessionManager}.
 */
final class SessionTimerTask extends TimerTask {

    private SessionManager owner;

    /** Creates the timer task tied to the given {@link SessionManager}. */
    SessionTimerTask(SessionManager manager) {
        owner = manager;
    }

    /** Delegates to {@link SessionManager#runBackgroundTask()}. */
    @Override
    public final void run() {
        // Runs on the java.util.Timer thread each time the schedule fires.
        owner.runBackgroundTask();
    }
}
