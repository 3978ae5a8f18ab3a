package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.ModelFactory;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SessionState;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import app.sdk.result.ComputeResult;
import app.sdk.result.SignedOutput;
import app.sdk.result.SignedResult;

import java.io.ByteArrayOutputStream;

/**
 * Computes one-time passwords, challenge responses and signatures.
 * <p>
 * The password is checked (or a derivation key taken instead), the application's token key is
 * unwrapped with the password key, and the response is an AES CBC-MAC under that key over: the
 * application index, the time step (time-based applications), the event counter (event-based
 * ones, which then count up), the client score when given, the data fields (each preceded by its
 * length) and the challenge. Eight MAC bytes from an offset given by its last byte, read as a
 * positive number, give the digits; a check digit may follow. The time is this device's clock
 * plus the time shift.
 */
public final class SignatureEngine {

    private SignatureEngine() {
    }

    /**
     * Computes a one-time password, or the response to a challenge.
     * @param staticVector the static vector
     * @param dynamicVector the stored state
     * @param timeShift the seconds to add to this device's clock
     * @param channelId the application index
     * @param pin the password bytes
     * @param pinLength the password length
     * @param derivationKey the key used instead of the password
     * @param useDerivationKey true to use derivationKey
     * @param challenge the challenge, or null
     * @param extraData the caller's extra data for the password key
     * @return the response and the updated state
     */
    public static SignedResult sign(byte[] staticVector, byte[] dynamicVector, long timeShift, int channelId,
            byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, String challenge,
            String extraData) {
        // No data fields and no client score take part here: only the password, the time or
        // counter, and the challenge.
        Computation computation = compute(staticVector, dynamicVector, timeShift, channelId, pin, pinLength,
                derivationKey, useDerivationKey, challenge, null, extraData, (byte) 0, false);
        // An unexpected failure shows only as code -4999 here, because the cause is not carried.
        // The state is null whenever the code is not zero.
        return new SignedResult(computation.code, computation.status, computation.state, computation.response);
    }

    /**
     * Computes a one-time password, a challenge response or a signature of data fields.
     * @param staticVector the static vector
     * @param dynamicVector the stored state
     * @param timeShift the seconds to add to this device's clock
     * @param channelId the application index
     * @param pin the password bytes
     * @param pinLength the password length
     * @param derivationKey the key used instead of the password
     * @param useDerivationKey true to use derivationKey
     * @param challenge the challenge, read when useChallenge is set
     * @param useChallenge true to use challenge
     * @param dataFields the data fields, read when useDataFields is set; the application takes as
     *        many as its field count, a missing or null one being empty
     * @param useDataFields true to use dataFields
     * @param extraData the caller's extra data for the password key
     * @param reserved no caller passes anything here; not read
     * @param reservedFlag no caller sets this; not read
     * @param clientScore the client score, read when useClientScore is set
     * @param useClientScore true to use clientScore
     * @return the response and the updated state; -4035 for a data field shorter than its
     *         minimum, -4044 for one that is not hexadecimal, -4065 for a field after an empty one
     */
    public static SignedOutput calculate(byte[] staticVector, byte[] dynamicVector, long timeShift, int channelId,
            byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, String challenge,
            boolean useChallenge, String[] dataFields, boolean useDataFields, String extraData, Object reserved,
            boolean reservedFlag, byte clientScore, boolean useClientScore) {
        // A flag that is off passes null, so a null challenge and useChallenge false give the same
        // data.
        Computation computation = compute(staticVector, dynamicVector, timeShift, channelId, pin, pinLength,
                derivationKey, useDerivationKey, useChallenge ? challenge : null, useDataFields ? dataFields : null,
                extraData, clientScore, useClientScore);
        // Only the -4999 path sets a cause. That result carries no state, so the caller keeps its
        // stored one.
        if (computation.cause != null) {
            return new SignedOutput(computation.code, computation.cause);
        }
        return new SignedOutput(computation.code, computation.status, computation.state, computation.response, null);
    }

    /**
     * The outcome of a computation: its code, the token status and state to store (null when the
     * state is unchanged) and the response.
     */
    private static final class Computation {
        /**
         * Zero means success. The code keeps this default unless an error sets it.
         */
        int code;
        byte status;
        byte[] state;
        String response;
        Exception cause;
    }

    private static Computation compute(byte[] staticVector, byte[] dynamicVector, long timeShift, int channelId,
            byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, String challenge,
            String[] dataFields, String extraData, byte clientScore, boolean useClientScore) {
        Computation computation = new Computation();
        // These are declared outside the try so that the finally block can wipe them on every
        // path, including the early return.
        SessionState session = null;
        byte[] key = null;
        byte[] secret = null;
        try {
            OtpCalculator.validateArguments(pin, pinLength);
            session = ModelFactory.load(staticVector, dynamicVector);
            // This is read before anything can fail, so an error after loading still reports the
            // stored status.
            computation.status = session.settings.verifyStatus;
            if (!session.isBusy()) {
                throw new SdkException(-4031);
            }
            if (useDerivationKey) {
                OtpCalculator.AuthResult auth = ChallengeResponder.obtainKey(session, null, 0, derivationKey, true,
                        extraData);
                // A failed key derivation becomes an exception. It returns no state, unlike a
                // wrong password.
                if (auth.getReturnCode() != 0) {
                    throw new SdkException(auth.getReturnCode());
                }
                key = auth.data;
            } else {
                // A wrong password ends here with the state that counts the try.
                ComputeResult check = OtpCalculator.verifyPin(pin, pinLength, session, extraData);
                // The return still runs the finally block, which clears the session.
                if (check.getReturnCode() != 0) {
                    computation.code = check.getReturnCode();
                    computation.state = check.getUpdatedPayload();
                    return computation;
                }
                key = check.getSessionKey();
            }
            DigitCodec channel = session.findChannel(channelId);
            if (channel == null || !channel.active) {
                throw new SdkException(-4033);
            }
            // Application 100 always uses the protected key, whatever its secondary flag says.
            byte[] wrapped = channelId == 100 ? session.settings.protectedKey
                    : channel.secondary ? session.settings.secondWrappedKey : session.settings.wrappedKey;
            secret = CryptoUtil.decrypt((byte) 3, (byte) 2, key, null, wrapped).getOutput();
            DigitCodec.Config config = channel.config;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits: index 100 gives 0x64, and 300 would give 0x2C.
            data.write(channelId);
            if (config.timeBased) {
                // Integer division gives the step number: clock 1000 s, shift 20, step 30 gives
                // 1020 / 30 = 34. A zero time step throws ArithmeticException, which is reported
                // as -4999.
                writeLong(data, (System.currentTimeMillis() / 1000 + timeShift) / config.timeStep);
            }
            if (config.hasCounter) {
                // The MAC covers the counter before the increment. Only the serialized state
                // carries the next value, so a failure later on leaves the stored counter
                // unchanged.
                writeLong(data, channel.counter);
                channel.counter++;
            }
            if (useClientScore) {
                // Only the low 8 bits are written, as one byte.
                data.write(clientScore);
            }
            if (dataFields != null) {
                writeFields(data, dataFields, config);
            }
            if (challenge != null) {
                // The challenge is encoded with the platform's default charset and has no length
                // prefix, so it must stay last.
                byte[] challengeBytes = challenge.getBytes();
                data.write(challengeBytes, 0, challengeBytes.length);
            }
            byte[] mac = CryptoUtil.generateMac((byte) 3, (byte) 1, secret, null, data.toByteArray()).getOutput();
            computation.response = toDigits(mac, config);
            CryptoUtil.wipe(mac);
            // This is read again because verifying the password can change the status.
            computation.status = session.settings.verifyStatus;
            // This is serialized after the counter increment, so the stored state holds the next
            // counter.
            computation.state = ModelFactory.serialize(session);
        } catch (SdkException e) {
            // The cause is left null, so calculate returns the code with no state and no response.
            computation.code = e.getErrorCode();
        } catch (Exception e) {
            computation.code = -4999;
            computation.cause = e;
        } finally {
            CryptoUtil.wipe(key);
            CryptoUtil.wipe(secret);
            if (session != null) {
                session.clearSensitiveData();
            }
        }
        return computation;
    }

    /**
     * Writes exactly config.fieldCount fields. Entries beyond that are ignored, and missing ones
     * count as empty. Empty fields may only come last: any non-empty field after an empty one
     * gives -4065. The checks run in this order: empty, then minimum length, then hexadecimal.
     */
    private static void writeFields(ByteArrayOutputStream data, String[] dataFields, DigitCodec.Config config)
            throws SdkException {
        boolean emptySeen = false;
        for (int i = 0; i < config.fieldCount; i++) {
            String field = i < dataFields.length && dataFields[i] != null ? dataFields[i] : "";
            if (!field.isEmpty()) {
                if (emptySeen) {
                    throw new SdkException(-4065);
                }
                // An empty field skips the minimum-length check.
                if (field.length() < config.minLengths[i]) {
                    throw new SdkException(-4035);
                }
                if (!CryptoUtil.isHexString(field)) {
                    throw new SdkException(-4044);
                }
            }
            emptySeen |= field.isEmpty();
            // The length is one byte: "AB12" writes 0x04 and then 4 bytes. A length of 256 would
            // write 0.
            data.write(field.length());
            // For a hexadecimal field, each character is one byte, so the byte count matches the
            // length prefix.
            data.write(field.getBytes(), 0, field.length());
        }
    }

    /**
     * Big-endian, 8 bytes: step 34 gives 00 00 00 00 00 00 00 22.
     */
    private static void writeLong(ByteArrayOutputStream data, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            data.write((int) (value >>> shift));
        }
    }

    /**
     * Reads 8 MAC bytes, from the offset that the last byte's low 3 bits give, as a positive
     * number, and keeps its last digits; then appends the check digit if the application has one.
     */
    private static String toDigits(byte[] mac, DigitCodec.Config config) {
        // The offset is 0 to 7, so the MAC needs at least 15 bytes; a shorter one throws and is
        // reported as -4999.
        int offset = mac[mac.length - 1] & 0x07;
        long value = 0;
        for (int i = offset; i < offset + 8; i++) {
            value = (value << 8) | (mac[i] & 0xFF);
        }
        // Masking clears the sign bit, so the string never starts with '-'.
        StringBuilder digits = new StringBuilder(Long.toString(value & Long.MAX_VALUE));
        while (digits.length() < config.digits) {
            digits.insert(0, '0');
        }
        // Only the last digits are kept: 1234567890123 with 6 digits gives "890123". A shorter
        // value is left-padded with zeros.
        String response = digits.substring(digits.length() - config.digits);
        if (config.checkDigit) {
            // The check digit is computed over the digit characters and appended as one more
            // character.
            response += (char) CheckCodec.computeCheckDigit(response.getBytes(), response.length(), true);
        }
        return response;
    }
}
