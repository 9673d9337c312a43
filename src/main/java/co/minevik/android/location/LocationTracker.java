package co.minevik.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import co.minevik.android.FlightRecorder;
import co.minevik.android.enums.FRLocationProvider;
import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.logging.Logger;

/**
 * Tracks the user's lat/lng location using GPS and/or network location updates,
 * depending on the location provider set in FlightRecorder.  Update frequency is
 * controlled by the <code>minTime</code> and <code>minDistance</code> instance
 * variables.
 */
public final class LocationTracker {

	// Time, in millseconds, to wait between polling for new location (2 seconds)
	private int minTime = 2 * 1000;

	// Minimum distance, in meters, to move before getting a new location (100 meters).
	private int minDistance = 100;

	// Singleton instance
	private static LocationTracker instance = null;
	
	private LocationManager locationManager;
	private LocationListener gpsListener;
	private LocationListener networkListener;
	
	/**
	 * Null until the first fix arrives. With BOTH, whichever listener fired last wins, so a GPS
	 * fix can be replaced by a later network fix.
	 */
	public Location lastLocation;
	
	/**
	 * Standard singleton method - returns instance.
	 * @return The LocationTracker singleton
	 */
	public static LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
		}
		return instance;
	}

	/**
	 * This method starts listening for location updates.  GPS and network location
	 * updates are used based on the location provider set in FlightRecorder.
	 */
	public final void startUpdates() {
		// The FlightRecorder context must be set before this call. The manager is kept so that
		// stopUpdates can unregister the same listeners.
		locationManager = (LocationManager) FlightRecorder.getInstance().context.getSystemService(Context.LOCATION_SERVICE);

		// Provider state is read once here. A provider that is off now is not registered, even if
		// it is turned on later.
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Use gps location updates if FR is set to gps or both
        if(FlightRecorder.getInstance().locationProvider == FRLocationProvider.GPS || FlightRecorder.getInstance().locationProvider == FRLocationProvider.BOTH) {
        	gpsListener = new GpsListener(this);
        } else {
        	gpsListener = null;
        }

        // Use network location updates if FR is set to network or both
        if(FlightRecorder.getInstance().locationProvider == FRLocationProvider.NETWORK || FlightRecorder.getInstance().locationProvider == FRLocationProvider.BOTH) {
        	networkListener = new NetworkListener(this);
        } else {
        	networkListener = null;
        }

        // Any exception from registration, such as a missing permission, lands here. If GPS
        // registration throws, network registration is skipped too.
        try {
	        if (gpsListener != null) {
	        	// Updates arrive at most every 2000 ms, and only after the device has moved 100 m.
	        	if (gpsEnabled) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
	        }
	        if (networkListener != null) {
		        if (networkEnabled) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
	        }
        } catch (Exception ex) {
        	// REQUIRED level, so this shows at every global log level except NONE.
        	Logger.log("Please add location permissons to Manifest.xml", FRLogLevel.FE_LOG_LEVEL_REQUIRED);
        }
	}

	/**
	 * This method stops listening for location updates.
	 */
	public final void stopUpdates() {
        // Calling this before startUpdates does nothing, because both listeners are still null.
        if (gpsListener != null) {locationManager.removeUpdates(gpsListener);}
        if (networkListener != null) {locationManager.removeUpdates(networkListener);}
	}

}
