package co.minevik.android.enums;

/**
 * Which location updates the LocationTracker listens to.
 */
public enum FRLocationProvider {
    /** GPS updates only. */
    GPS,
    /** Network updates only. */
    NETWORK,
    /** GPS and network updates. */
    BOTH
}
