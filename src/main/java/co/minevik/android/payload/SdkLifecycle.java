package co.minevik.android.payload;

/**
 * Holder with empty lifecycle hooks.
 */
public final class SdkLifecycle {

    private String key;

    /**
     * Private and empty: accessKey is ignored and key stays null.
     */
    private SdkLifecycle(String accessKey) {

        return;
    }

    /**
     * Does nothing.
     */
    public static void initialize() {

        return;
    }

    /**
     * Does nothing.
     */
    private static void release()
    {
        return;
    }
}
