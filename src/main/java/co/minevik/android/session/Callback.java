/*
 * Declares a one-method callback interface that receives a single boolean success flag.
 */
package co.minevik.android.session;

public interface Callback {
	public void onResult(boolean success);
}
