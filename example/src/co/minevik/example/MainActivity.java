/*
 * Builds the example's only screen in code: a Buy button set as the whole content view. Its click
 * listener makes a run of FlightRecorder calls on the singleton that ExampleApp configured. These
 * are a page view, an info log and a warning log, a custom event, an API request log and a push
 * token.
 */
package co.minevik.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import co.minevik.android.FlightRecorder;

import java.util.HashMap;
import java.util.Map;

/**
 * The example app's one screen: a "Buy" button whose tap makes the SDK calls an app makes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button buy = new Button(this);
        buy.setText("Buy");
        buy.setOnClickListener(view -> {
            FlightRecorder recorder = FlightRecorder.getInstance();
            recorder.trackPageView("Checkout");
            recorder.log("cart", "checkout");
            recorder.logWarning("cart", "one item left");
            recorder.trackEvent("shop", "buy", "button", "1");
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            // An empty request body, status 200 and a small JSON answer. The same headers map is
            // passed as both the request headers and the response headers.
            recorder.logAPIRequest("prices", "shop.example", "GET", "", headers, 200, "{\"price\":3}", headers);
            recorder.saveGCMDeviceID("example-push-token");
        });
        setContentView(buy);
    }
}
