package co.minevik.android.enums;

/**
 * Global log level of FlightRecorder, and the level of each message handed to the Logger.
 */
public enum FRLogLevel {
    /** Nothing is logged, not even required messages. */
    FE_LOG_LEVEL_NONE,
    /** Informational messages only. */
    FE_LOG_LEVEL_INFO,
    /** Warning messages only. */
    FE_LOG_LEVEL_WARNING,
    /** Informational and warning messages. */
    FE_LOG_LEVEL_ALL,
    /** Messages shown at every global level except NONE. */
    FE_LOG_LEVEL_REQUIRED
}
