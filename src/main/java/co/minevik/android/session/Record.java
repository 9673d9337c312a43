package co.minevik.android.session;

/**
 * One record of the remote configuration: its ID and value.
 */
public final class Record {
	
	/**
	 * Tag of this Record.
	 */
	public String tag;
	
	/**
	 * Value of this Record.
	 */
	public String value;
	
	/**
	 * ID of this Record.
	 */
	public int id;
	
}
