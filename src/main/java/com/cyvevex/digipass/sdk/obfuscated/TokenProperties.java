package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.ModelFactory;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SessionState;
import app.sdk.result.ServiceResult;

/**
 * Reads a token's properties, and converts server time into the time shift that the engine's
 * computations take.
 */
public final class TokenProperties {

    private TokenProperties() {
    }

    /**
     * Returns the shift between the server's clock and this device's.
     * @param serverTime the server time, in seconds since 1970
     * @return the seconds to add to this device's clock
     */
    public static long getTimeShift(long serverTime) {
        // The shift is positive when the server is ahead: server 1000, device 990 gives 10. The
        // engine adds it back to reach server time.
        return serverTime - System.currentTimeMillis() / 1000;
    }

    /**
     * Reads a token's properties and applications.
     * @param staticVector the static vector
     * @param dynamicVector the stored state, or null to read the static vector alone
     * @param reserved no caller passes anything here; not read
     * @return the properties, or the code of a vector that cannot be read
     */
    public static ServiceResult read(byte[] staticVector, byte[] dynamicVector, Object reserved) {
        try {
            // With no stored state, the static vector alone is read, so the counters are those the
            // static vector defines.
            SessionState session = dynamicVector == null ? ModelFactory.create(staticVector)
                    : ModelFactory.load(staticVector, dynamicVector);
            // The array is sized by channelCount, so getChannels() must hold at least that many
            // entries.
            ServiceResult.DataFieldSpec[] specs = new ServiceResult.DataFieldSpec[session.channelCount];
            for (int i = 0; i < specs.length; i++) {
                DigitCodec channel = session.getChannels()[i];
                // Each application's spec holds its current counter value as it was read.
                specs[i] = new ServiceResult.DataFieldSpec(channel.id, channel.active, channel.config.timeBased,
                        channel.config.hasCounter, channel.counter, (byte) channel.config.fieldCount,
                        channel.config.minLengths, channel.config.maxLengths, channel.flagged, channel.secondary);
            }
            DataHolder counters = session.counters;
            BlockBuffer settings = session.settings;
            // As the app reads them: GMT time this device's clock, data the static key block, flags the password tries left,
            // length and count the maximum and minimum password length, code the key version, stage
            // the status, locked the hexadecimal activation codes, secure their check digit, marked
            // the two blocks of the first slot's codes, ready a password that the activation asks
            // for, expired a required password, local a password checked on the device, remote a
            // multi-device token.
            ServiceResult result = new ServiceResult(0, counters.serial, (byte) 0, false,
                    System.currentTimeMillis() / 1000, counters.key.clone(),
                    settings.remainingTries, counters.maxPasswordLength, counters.minPasswordLength, settings.keyVersion,
                    settings.verifyStatus, settings.formatVersion, counters.hexadecimalCodes, counters.codeCheckDigit,
                    counters.firstSlotTwoBlocks, counters.passwordRequired, counters.passwordRequired, counters.passwordCheckMode != 0, counters.pending, specs);
            // The session is cleared once the result has copied what it needs.
            session.clearSensitiveData();
            return result;
        } catch (SdkException e) {
            return new ServiceResult(e.getErrorCode());
        } catch (Exception e) {
            // Any unexpected failure collapses to -4999, with no cause kept.
            return new ServiceResult(-4999);
        }
    }
}
