package sdk.core.messaging.reader;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the secure message of an image code that hands the activation credentials over. The
 * message is hexadecimal text: a body of fields, each a tag byte, a length byte and that many
 * bytes of UTF-8 text (tag 1 the registration identifier, 2 the authorization code, 3 the
 * activation password, 4 the user identifier, 5 the instance number that a deactivation message
 * names, in decimal digits; other tags are skipped), then the first 4 bytes of
 * the body's SHA-256 digest as a check, as in the engine's other messages.
 */
public final class SecureMessageReader {

    private static final int CHECK = 4;

    private SecureMessageReader() {
    }

    /**
     * Reads a secure message.
     * @param message the message, as hexadecimal text
     * @return the credentials it holds
     * @throws SecureMessagingSDKException -4068 when there is no message, -4069 when it is not
     *         well formed or its check does not match
     */
    public static SecureMessage parse(String message) throws SecureMessagingSDKException {
        if (CryptoUtil.isNullOrEmpty(message)) {
            throw new SecureMessagingSDKException(-4068);
        }
        // These checks run before decoding. The length must be even and more than 8 hex digits, so
        // there is at least one body byte besides the 4 check bytes. For example, 10 digits give 1
        // body byte and 4 check bytes.
        if (!CryptoUtil.isHexString(message) || message.length() % 2 != 0 || message.length() <= 2 * CHECK) {
            throw new SecureMessagingSDKException(-4069);
        }
        byte[] bytes = CryptoUtil.hexToBytes(message);
        byte[] body = Arrays.copyOf(bytes, bytes.length - CHECK);
        byte[] digest = CryptoUtil.hash((byte) 3, body).getOutput();
        // Only the first CHECK bytes of the digest are compared, against the trailing CHECK bytes
        // of the message.
        if (!Arrays.equals(Arrays.copyOf(digest, CHECK), Arrays.copyOfRange(bytes, body.length, bytes.length))) {
            throw new SecureMessagingSDKException(-4069);
        }
        // Index 0 is unused, so tag n goes to values[n]. A repeated tag overwrites, so the last
        // one wins.
        String[] values = new String[6];
        int offset = 0;
        while (offset < body.length) {
            // A lone tag byte at the end, with no length byte after it, is malformed.
            if (offset + 2 > body.length) {
                throw new SecureMessagingSDKException(-4069);
            }
            int tag = body[offset] & 0xFF;
            // The length is read unsigned, 0 to 255, so a field holds at most 255 bytes.
            int length = body[offset + 1] & 0xFF;
            if (offset + 2 + length > body.length) {
                throw new SecureMessagingSDKException(-4069);
            }
            // Unknown tags are still stepped over by the offset update below.
            if (tag >= 1 && tag <= 5) {
                values[tag] = new String(body, offset + 2, length, StandardCharsets.UTF_8);
            }
            offset += 2 + length;
        }
        SecureMessage secureMessage = new SecureMessage(values[1], values[2], values[3], values[4]);
        if (values[5] != null) {
            try {
                // A number that is not a decimal int, or is outside the int range, is refused as
                // malformed rather than left at 0.
                secureMessage.instanceNumber = Integer.parseInt(values[5]);
            } catch (NumberFormatException e) {
                throw new SecureMessagingSDKException(-4069);
            }
        }
        return secureMessage;
    }
}
