/*
 * Wraps a device token string in a hex-encoded frame of fixed header fields, a length field and
 * the token's bytes, which NotificationUtils hands to the caller as the registration payload.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.nio.charset.StandardCharsets;

public class NotificationPayload {
    protected String payload = null;
    protected int payloadType = 0;

    protected NotificationPayload() {}

    /**
     * Encodes the token in its final form.
     *
     * @return token
     * @throws NotificationSDKClientException In case of internal failure.
     */
    public String encode() throws NotificationSDKClientException {
        // A null or empty token is rejected with code -5453 before any formatting.
        if (CryptoUtil.isNullOrEmpty(payload))
            throw new NotificationSDKClientException(-5453);

        final byte PAYLOAD_VERSION = 1;
        final byte MSG_ID = 0;
        final short DPID = 1;
        final byte PT = 1;
        final byte LL = 2;

        final String payloadVersion = String.format("%02X", PAYLOAD_VERSION);
        final String payloadHeader = String.format("%02X%04X%02X", MSG_ID, DPID, PT);

        final byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        final int lengthValue = payloadBytes.length;
        final String deviceToken = CryptoUtil.bytesToHex(payloadBytes);
        // The length counts UTF-8 bytes, not characters, and is written as at least four hex
        // digits.
        final String tpaLL = String.format("%02X%04X", LL, lengthValue);

        // For a 2-byte token the prefix is "01" + "00000101" + "020002", which gives
        // "0100000101020002". The hex of the bytes follows.
        return payloadVersion + payloadHeader + tpaLL + deviceToken;
    }

    /**
     * Sets payload.
     *
     * @param payload the device token to encode
     */
    public void setPayload(final String payload) {
        this.payload = payload;
    }
}
