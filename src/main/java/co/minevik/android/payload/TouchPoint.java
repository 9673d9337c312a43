package co.minevik.android.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON sub-record describing a single touch coordinate, used as the
 * {@code Touch} field of {@link TrackEvent}.
 */
public final class TouchPoint {

    /** The x-axis coordinate. */
    public double x;

    /** The y-axis coordinate. */
    public double y;

    /** Serialises the fields into a {@link JSONObject} with {@code X} and {@code Y}. */
    public final JSONObject toJson() throws JSONException {
        // TrackEvent builds the same X and Y keys inline. NaN or infinite coordinates throw
        // JSONException.
        JSONObject jsonData = new JSONObject();
        jsonData.put("X", x);
        jsonData.put("Y", y);

        return jsonData;
    }
}
