package co.minevik.android.payload;

import org.json.JSONObject;

/**
 * Device metadata sent with {@code session/create}: the unique device
 * identifier, device type, system version, name and model.
 */
public final class DeviceInfo {

    /** The unique device ID. */
    public String udid;

    /** The device type. */
    public int deviceType;

    /** The system version. */
    public String systemVersion;

    /** The device name. */
    public String deviceName;

    /** The model of the device. */
    public String deviceModel;

    /** Serialises the fields into the {@link JSONObject} used as the {@code Device} field on {@code session/create}. */
    public final JSONObject toJson() throws Exception {
        // A null string field is left out of the object, because org.json drops keys put with
        // null. DeviceType is always sent and is 0 when unset.
        JSONObject jsonData = new JSONObject();
        jsonData.put("UDID", udid);
        jsonData.put("DeviceType", deviceType);
        jsonData.put("SystemVersion", systemVersion);
        jsonData.put("DeviceName", deviceName);
        jsonData.put("DeviceModel", deviceModel);

        return jsonData;
    }
}
