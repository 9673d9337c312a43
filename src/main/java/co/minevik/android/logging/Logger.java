package co.minevik.android.logging;

import android.util.Log;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLogLevel;

/**
 * Internal logging engine.<br><br>
 * This class is used by FlightRecorder to log data.  Depending on the global log level,
 * messages are suppressed, limited to a single level, or all shown.
 */
public final class Logger {
	private static String TAG = "FR";

	/**
	 * Log a message at a given log level.  FRLogLevel.FE_LOG_LEVEL_INFO is used for
	 * informational messages.
	 * FRLogLevel.FE_LOG_LEVEL_WARNING is used for warning messages.
	 * FRLogLevel.FE_LOG_LEVEL_REQUIRED is used for messages that are required no
	 * matter the log level (such as users not adding permissions to Manifest.xml).
	 * @param message The actual log message to display
	 * @param logLevel The log level
	 */
	public static void log(String message, FRLogLevel logLevel) {
		FRLogLevel globalLevel = FlightRecorder.getInstance().logLevel;
		// Returning here also suppresses REQUIRED messages, since that check comes later.
		if(globalLevel == FRLogLevel.FE_LOG_LEVEL_NONE) return;
		// An INFO or WARNING global level shows only messages of exactly that level, so INFO does
		// not include warnings. Only ALL shows both.
		if(globalLevel == FRLogLevel.FE_LOG_LEVEL_INFO && logLevel == FRLogLevel.FE_LOG_LEVEL_INFO) {
			Log.i(TAG, "### FRLOG INFO:" + message);
		} else if(globalLevel == FRLogLevel.FE_LOG_LEVEL_WARNING && logLevel == FRLogLevel.FE_LOG_LEVEL_WARNING) {
			Log.i(TAG, "### FRLOG WARNING:" + message);
		} else if (globalLevel == FRLogLevel.FE_LOG_LEVEL_ALL) {
			if(logLevel == FRLogLevel.FE_LOG_LEVEL_WARNING) {
				Log.i(TAG, "### FRLOG WARNING:" + message);
			} else if(logLevel == FRLogLevel.FE_LOG_LEVEL_INFO) {
				Log.i(TAG, "### FRLOG INFO:" + message);
			}
		}
		// Checked separately, so REQUIRED messages print at every global level except NONE.
		if(logLevel == FRLogLevel.FE_LOG_LEVEL_REQUIRED) {
			Log.i(TAG, "### FRLOG IMPORTANT:" + message);
		}
	}
}
