package co.minevik.android.session;

/**
 * A single record of session data.
 */
public final class Record {
	
	/**
	 * Tag of this Record.
	 */
	public String tag;
	
	/**
	 * Label of this Record.
	 */
	public String label;
	
	/**
	 * Index of this Record.
	 */
	public int index;
	
}
