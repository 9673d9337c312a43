package co.minevik.android.enums;

/**
 * Recording quality, sent with the session as its RecordingQuality multiplier.
 */
public enum FRQuality {
    /** Multiplier 0.4. */
    FE_QUALITY_LOW,
    /** Multiplier 0.6. */
    FE_QUALITY_LOW_PLUS,
    /** Multiplier 0.8. */
    FE_QUALITY_MEDIUM,
    /** Multiplier 1. */
    FE_QUALITY_MEDIUM_PLUS,
    /** Multiplier 1.5. */
    FE_QUALITY_HIGH,
    /** Multiplier 0. */
    FE_QUALITY_HD
}
