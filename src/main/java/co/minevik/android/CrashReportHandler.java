package co.minevik.android;

import co.minevik.android.payload.CrashReport;
import co.minevik.android.session.SessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Class for logging crash reports
 */
final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private FlightRecorder recorder;

    CrashReportHandler(FlightRecorder flightRecorder) {
        this.recorder = flightRecorder;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {

        // Handle the uncaught throwable here
        throwable.printStackTrace();

        // Everything below runs on the crashing thread before the previous default handler is
        // called. On Android that handler usually ends the process, so the report must be saved
        // first.
        CrashReport report = new CrashReport();
        // Setup the report
        StringWriter stringWriter = new StringWriter();
        // Build the strings
        throwable.printStackTrace(new PrintWriter(stringWriter));

        // crashData holds the full stack trace, while reason holds only the throwable's class
        // name.
        report.crashData = stringWriter.toString();
        report.reason = throwable.getClass().getName();
        report.sessionId = SessionManager.getInstance().session != null ? SessionManager.getInstance().session.sessionId : null;
        report.trackingTime = new Date().getTime() / 1000;


        // Save the local session stopwatch time, to know roughly how long the app was running
        if (SessionManager.getInstance().stopwatch != null && SessionManager.getInstance().session != null) {
            SessionManager.savePreference("FE_SESSION_DURATION", String.valueOf(SessionManager.getInstance().stopwatch.elapsedSeconds()));
        }

        // Save the crash report
        report.saveCrashReport();

        // Pass the crash on to the default handler
        recorder.androidDefaultHandler.uncaughtException(thread, throwable);
    }


}
