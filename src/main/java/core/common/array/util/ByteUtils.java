package core.common.array.util;

import java.security.MessageDigest;

/**
 * Byte array helpers.
 */
public final class ByteUtils {

    /**
     * No instances; static helpers only.
     */
    private ByteUtils() {
    }

    /**
     * Compares two byte arrays in a time that does not depend on where they first differ, so a
     * comparison of secret check values does not leak how many leading bytes matched.
     * @param first the first array
     * @param second the second array
     * @return true if both hold the same bytes; false if they differ or either is null
     */
    public static boolean secureEquals(byte[] first, byte[] second) {
        // Checked first so that two null arrays give false rather than matching each other.
        if (first == null || second == null) {
            return false;
        }
        return MessageDigest.isEqual(first, second);
    }
}
