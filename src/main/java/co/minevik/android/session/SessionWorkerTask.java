package co.minevik.android.session;

import android.os.AsyncTask;

/**
 * Background {@link AsyncTask} that flushes the fallback queue.
 */
final class SessionWorkerTask extends AsyncTask {

    private SessionManager owner;

    /** Creates the worker tied to the given {@link SessionManager}. */
    SessionWorkerTask(SessionManager manager) {
        owner = manager;
    }

    /** Flushes the fallback queue. */
    private Void runSessionTask() {
        // Uses the static flush, so the result does not depend on owner.
        SessionManager.flushFallbackQueue();
        return null;
    }

    /** Delegates to {@link #runSessionTask()} for background execution. */
    @Override
    protected final Object doInBackground(Object... params) {
        // AsyncTask runs this off the main thread; params are ignored and the result is always
        // null.
        return this.runSessionTask();
    }
}
