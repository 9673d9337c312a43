/*
 * Configures the FlightRecorder singleton once, when the app process starts, and then starts it.
 * Every setting is assigned before startFlight() is called: the public fields, the keys and the
 * session user id. The user dictionary carries a single plan entry.
 */
package co.minevik.example;

import android.app.Application;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLocationProvider;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.enums.FRQuality;

import java.util.HashMap;
import java.util.Map;

/**
 * The example app's Application: configures FlightRecorder with the stand-in's keys and starts it.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Map<String, String> values = new HashMap<>();
        values.put("plan", "free");

        FlightRecorder recorder = FlightRecorder.getInstance();
        recorder.logLevel = FRLogLevel.FE_LOG_LEVEL_ALL;
        recorder.quality = FRQuality.FE_QUALITY_MEDIUM;
        recorder.recordingFPS = 5;
        recorder.dispatchInterval = 1;
        recorder.userDefinedDictionary = values;
        recorder.shouldStartLocationManager = true;
        recorder.locationProvider = FRLocationProvider.GPS;
        recorder.setAuthentication("example-access-key", "example-secret-key");
        recorder.setSessionUserId("example-user");
        // Called last, so the start runs with every setting above already in place.
        recorder.startFlight();
    }
}
