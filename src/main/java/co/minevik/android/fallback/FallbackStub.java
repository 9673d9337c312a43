/*
 * Offers a public static flush whose body is empty.
 */
package co.minevik.android.fallback;

public final class FallbackStub {

    public static void flush() {
    }
}
