package co.minevik.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Network location listener
 */
final class NetworkListener  implements LocationListener {
	
	private LocationTracker tracker;
	
	/**
	 * Return an instance if this listener with the LocationTracker it is bound to.
	 * @param tracker The LocationTracker class to bind the listener to
	 */
	NetworkListener(LocationTracker tracker) {
		// The tracker must not be null, because every location update dereferences it.
		this.tracker  = tracker;
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	public final void onLocationChanged(Location location) {
		// Overwrites the tracker's shared lastLocation. Under BOTH, a later GPS fix replaces this
		// one whatever its accuracy.
		this.tracker.lastLocation = location;
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	public final void onStatusChanged(String provider, int status, Bundle extras) {}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	public final void onProviderEnabled(String provider) {}
	
	/* (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	public final void onProviderDisabled(String provider) {}

}
