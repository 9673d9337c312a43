/*
 * Final class holding only a private static reset method with an empty body.
 */
package co.minevik.android.fallback;

public final class FallbackHelper {

    private static void reset() {
    }
}
