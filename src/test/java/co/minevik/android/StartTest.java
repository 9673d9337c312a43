/*
 * Exercises SDK startup against the test case's simulated backend, whose `taken(path)` lists the
 * requests it received for a path along with their query and JSON body. The first three tests
 * launch the SDK and watch which requests go out. `flagRules` drives `RemoteConfig` directly with
 * hand-made responses. The last test checks what happens when the secret key is empty.
 */
package co.minevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import co.minevik.android.network.RemoteConfig;
import co.minevik.android.payload.ErrorInfo;
import co.minevik.android.session.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Start, remote configuration and keys. */
public class StartTest extends SdkTestCase {

    @Test
    public void firstActivityFetchesConfigurationAndCreatesTheSession() throws Exception {
        // Set before the session starts so that the session/create body carries it, as asserted
        // further down.
        FlightRecorder.getInstance().recordingFPS = 5;
        String sessionId = startSession();

        Backend.Request conf = backend.taken("app/conf").get(0);
        // A whole-string comparison, so both the parameter order and the sdk version in the query
        // matter.
        assertEquals("ak=access-key&sk=secret-key&sdk=0.9.8", conf.query);
        assertEquals(Build.MODEL, conf.body.getString("FeType"));
        // The session id must be exactly 40 lowercase hex characters.
        assertTrue(sessionId.matches("[0-9a-f]{40}"));
        assertEquals(sessionId, SessionManager.getLastSessionId());

        JSONObject create = backend.taken("session/create").get(0).body;
        JSONObject device = create.getJSONObject("Device");
        assertEquals("device-42", device.getString("UDID"));
        assertEquals(2, device.getInt("DeviceType"));
        assertEquals(Build.MODEL, device.getString("DeviceName"));
        assertEquals(45.0, create.getDouble("BatteryLevel"), 0.001);
        assertEquals(2, create.getInt("BatteryState"));
        assertEquals(5, create.getInt("RecordingFPS"));
        assertEquals(0.4, create.getDouble("RecordingQuality"), 0.001);
        assertTrue(FlightRecorder.getInstance().isSessionAndAuthenticationReady());
    }

    @Test
    public void configurationWithFlagFalseDisablesTheSdk() throws Exception {
        // A Type 1 record with ID 1 is the enable flag, and "false" turns it off.
        backend.conf = "[{\"ID\":1,\"Value\":\"false\",\"Type\":1}]";
        launch("access-key", "secret-key");
        await(() -> SessionManager.getInstance().remoteConfig.items != null);
        // Once the configuration has been parsed, this gives any session/create 300 ms to appear
        // before asserting that none was sent.
        Thread.sleep(300);
        assertTrue(backend.taken("session/create").isEmpty());
        assertFalse(FlightRecorder.getInstance().isSessionAndAuthenticationReady());
    }

    @Test
    public void failedConfigurationLeavesTheSdkEnabled() {
        // A 500 on app/conf must not block startup: `awaitOne` still expects a session/create.
        backend.status.put("app/conf", 500);
        launch("access-key", "secret-key");
        awaitOne("session/create");
    }

    @Test
    public void flagRules() {
        RemoteConfig config = new RemoteConfig();
        boolean[] results = new boolean[1];
        config.setListener(success -> results[0] = success);
        // With no response parsed yet, the SDK counts as enabled.
        assertTrue(config.isEnabled());

        // The value is matched regardless of case, and a parsed array reports success to the
        // listener.
        config.parseResponse(message("[{\"ID\":1,\"Value\":\"TRUE\",\"Type\":1}]"));
        assertTrue(results[0]);
        assertTrue(config.isEnabled());
        config.parseResponse(message("[{\"ID\":1,\"Value\":\"false\",\"Type\":1}]"));
        assertFalse(config.isEnabled());
        // When two records share ID 1, the later one wins.
        config.parseResponse(message("[{\"ID\":1,\"Value\":\"false\",\"Type\":1},{\"ID\":1,\"Value\":\"true\",\"Type\":1}]"));
        assertTrue(config.isEnabled());
        // Each parse replaces the earlier items, so a response without an ID 1 record turns the
        // SDK off, while other IDs stay readable as strings.
        config.parseResponse(message("[{\"ID\":3,\"Value\":\"2\",\"Type\":3}]"));
        assertFalse(config.isEnabled());
        assertEquals("2", config.getStringValue(3));

        // A JSON object instead of an array, and a null response, both report failure to the
        // listener rather than throwing.
        config.parseResponse(message("{\"ID\":1}"));
        assertFalse(results[0]);
        config.parseResponse(null);
        assertFalse(results[0]);
    }

    /**
     * Wraps raw response text in the `message` field, which is where `parseResponse` reads it
     * from.
     */
    private static ErrorInfo message(String text) {
        ErrorInfo info = new ErrorInfo();
        info.message = text;
        return info;
    }

    @Test
    public void emptySecretKeySendsNoSessionAndAsksForTheKeys() throws Exception {
        // With an empty secret key, only app/conf goes out. The later `log` call sends nothing,
        // and the "FR" log tag asks for the keys.
        launch("access-key", "");
        await(() -> SessionManager.getInstance().remoteConfig.items != null);
        FlightRecorder.getInstance().log("key", "value");
        Thread.sleep(300);
        assertEquals(1, backend.requests.size());
        assertEquals("app/conf", backend.requests.get(0).path);
        assertFalse(FlightRecorder.getInstance().isAccessKeySet());
        assertTrue(ShadowLog.getLogsForTag("FR").stream().anyMatch(
                log -> log.msg.contains("Please enter your FlightRecorder access and secret key")));
    }
}
