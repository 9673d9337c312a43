package co.minevik.android.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location data sent as the {@code Location} field of {@code track/add}.
 */
public final class LocationData {

    /** The x-axis coordinate. */
    public double x;

    /** The y-axis coordinate. */
    public double y;

    /** The accuracy of the horizontal axis. */
    public double accuracy;

    /** The accuracy of the vertical axis. */
    public double verticalAccuracy;

    /** Serialises the fields into the {@link JSONObject} used as the {@code Location} field on the wire. */
    public final JSONObject toJson() throws JSONException {
        // put(double) throws JSONException on NaN or infinite values, so every field must hold a
        // finite number.
        JSONObject jsonData = new JSONObject();
        jsonData.put("X", x);
        jsonData.put("Y", y);
        jsonData.put("Accuracy", accuracy);
        jsonData.put("VAccuracy", verticalAccuracy);

        return jsonData;
    }
}
