package co.minevik.android.session;

import java.util.Date;

/**
 * Stopwatch interval timer
 */
public final class Stopwatch {

	/**
	 * Singleton instance
	 */
	private static Stopwatch instance;

	/**
	 * The real time when the stopwatch started.
	 */
	private Date startTime;
	

	/**
	 * Not used.
	 */
	private long startMillis;
	
	private static Stopwatch getInstance() {
		if (instance == null) {instance = new Stopwatch();}
		return instance;
	}
	
	/**
	 * Starts the stopwatch.
	 */
	public final void start() {
		this.startTime = new Date();
	}
	
	/**
	 * Returns the number of seconds that have elapsed since the stopwatch started.
	 * @return The elapsed number of seconds.  Millisecond resolution.
	 */
	public final double elapsedSeconds() {
        Date now = new Date();
        
        // start() must be called first, or startTime is null and this throws. Wall-clock time, so
        // system clock changes shift the result.
        long elapsedMillis = (now.getTime() - this.startTime.getTime());

		// The cast keeps the fraction, for example 1500 ms gives 1.5.
		return (double) elapsedMillis / 1000;
	}
	
	/**
	 * Stops the stopwatch.  Currently unimplemented.
	 */
	public final void stop() {
	}
	
}
