package co.minevik.android.payload;

/**
 * Holder for one queued request: its URL, JSON body, request id, method and session id.
 */
public final class NameValuePair {

    /** The request URL. */
    public String url;

    /** The JSON body. */
    public String json;

    /** The request id. */
    public String requestId;

    /** The request method. */
    public String method;

    /** The session id. */
    public String sessionId;
}
