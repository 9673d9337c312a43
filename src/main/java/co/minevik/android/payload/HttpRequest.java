package co.minevik.android.payload;

/**
 * Envelope handed to {@code RequestDispatcher.send(HttpRequest)} that
 * bundles the request URL suffix, serialised JSON body and a flag in a
 * single value.
 */
public final class HttpRequest {

    /** The URL suffix used to form the complete request URL. */
    public String path;

    /** The body of the request as a JSON string. */
    public String body;

    /**
     * Defaults to false; none of the payload builders in this package assign it.
     */
    public boolean sendInBackground;
}
