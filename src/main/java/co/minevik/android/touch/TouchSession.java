package co.minevik.android.touch;

/**
 * Touch recording settings of a session. Created with every SessionCreate; it holds no settings yet.
 */
public final class TouchSession {
}
