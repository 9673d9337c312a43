/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and writes it as lower-case hex, two digits
 * per byte. The result is always 40 characters.
 */
package co.minevik.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hashing of text, used for session ids.
 */
public final class Sha1Hasher {

    /**
     * Hashes the UTF-8 bytes of the text.
     * @param text The text to hash
     * @return the SHA-1 digest as 40 lower-case hex characters
     */
    public static String hashString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter treats a negative byte as unsigned, so -1 gives ff and 10 gives 0a,
                // always two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected. The checked
            // exception is wrapped in an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
