package co.minevik.android.payload;

/**
 * Plain holder of an error code and its description, with no behaviour.
 */
public final class ErrorInfo {

    /** The error code. */
    public int code;

    /** The description of the error. */
    public String message;
}
