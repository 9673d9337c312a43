/*
 * Holds server-side configuration records and answers flag and string lookups from them.
 * fetchConfiguration posts the device model, app version and OS version to app/conf through a
 * RequestDispatcher with this instance attached. When that background request ends,
 * SendRequestTask passes its ErrorInfo to parseResponse, which rebuilds items with one Record per
 * JSON array element. parseResponse reports true or false to listener on every path, so listener
 * must be set before the response arrives.
 */
package co.minevik.android.network;

import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;
import co.minevik.android.payload.ErrorInfo;
import co.minevik.android.payload.HttpRequest;
import co.minevik.android.session.Callback;
import co.minevik.android.session.Record;
import co.minevik.android.session.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    private static int ID_FLAG = 1;
    private static int ID_STRING_VALUE = 3;
    private static int ID_FOUR = 4;
    private static int ID_FIVE = 5;

    private static int TYPE_BOOL = 1;
    private static int TYPE_STRING = 2;
    private static int TYPE_NUMBER = 3;

    /**
     * Raw list of Record objects. It stays null until a response with a message is parsed, and the
     * lookups treat null as not yet loaded.
     */
    public ArrayList items;
    public Callback listener;

    public void parseResponse(ErrorInfo info) {
        if (info != null && info.message != null) {
            // The old list is replaced before parsing. If element 2 lacks "Value", items keeps the
            // records for elements 0 and 1 and listener still receives false.
            items = new ArrayList();
            try {
                JSONArray array = new JSONArray(info.message);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    int id = object.getInt("ID");
                    // getString and getInt throw JSONException when a key is missing, which sends
                    // control to the catch and then to the false result.
                    String value = object.getString("Value");
                    String type = object.getString("Type");
                    Record record = new Record();
                    record.id = id;
                    record.value = value;
                    items.add(record);
                }
                listener.onResult(true);
                return;
            } catch (JSONException e) {
                // malformed configuration is reported as a failure below
            }
        }
        // Reached when info or its message is null, or when the JSON could not be parsed.
        listener.onResult(false);
    }

    public void fetchConfiguration() {
        JSONObject object = new JSONObject();
        try {
            object.put("FeType", SessionManager.getInstance().getDeviceModel());
            object.put("AppVersion", SessionManager.getInstance().getAppVersionName());
            object.put("OSVersion", SessionManager.getInstance().getOsVersion());
            String payload = object.toString();

            HttpRequest request = new HttpRequest();
            request.body = payload;
            request.path = "app/conf";
            // Background requests are not added to the fallback queue when they fail.
            request.sendInBackground = true;
            RequestDispatcher dispatcher = new RequestDispatcher();
            // With this attached, SendRequestTask hands its result to parseResponse.
            dispatcher.setRemoteConfig(this);
            dispatcher.send(request);
        } catch (Exception e) {
            Logger.log("updateConfiguration is failed. " + e.getMessage(), FRLogLevel.FE_LOG_LEVEL_WARNING);
        }
    }

    /**
     * Returns the value of the last record whose ID is ID_STRING_VALUE. Returns null before
     * loading or when no such record exists.
     */
    public String getStringValue(int fromId) {
        if (items == null) return null;

        String result = null;
        for (int i = 0; i < items.size(); i++) {
            Record record = (Record) items.get(i);
            if (record.id == ID_STRING_VALUE) {
                result = record.value;
            }
        }
        return result;
    }

    /**
     * Returns true when items is null or empty, or at the first ID_FLAG record whose value is null
     * or "true" in any case. Every other record sets the result to false. So [ID 1 "false", ID 3
     * "x"] gives false, and [ID 3 "x", ID 1 "TRUE"] returns true at the second record.
     */
    public boolean isFlagEnabled(int fromId) {
        if (items == null) return true;

        boolean result = true;
        for (int i = 0; i < items.size(); i++) {
            Record record = (Record) items.get(i);
            if (record.id == ID_FLAG) {
                if (record.value == null || record.value.toLowerCase().equals("true")) {
                    return true;
                }
                result = false;
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean isEnabled() {
        return isFlagEnabled(ID_FLAG);
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }
}
