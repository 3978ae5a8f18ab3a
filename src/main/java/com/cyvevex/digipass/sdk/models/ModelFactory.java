package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.obfuscated.BlockBuffer;
import com.cyvevex.digipass.sdk.obfuscated.DataHolder;
import com.cyvevex.digipass.sdk.obfuscated.DigitCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Builds the token model from its static vector (the activation data) and its dynamic vector (the
 * state that each call returns to be stored), and writes the dynamic vector back.
 * <p>
 * Static vector: [0] application count, [1] format (7 and below is the short, 56-byte format),
 * [2-3] length of what follows byte 3 (big-endian), [4-13] serial number, [14-29] static key,
 * [30] flags (bit 0 pending, 1 verified, 2 passwordRequired, 3 weakPasswordsRefused,
 * 4 hexadecimalCodes, 5 secondSlotTwoBlocks, 6 firstSlotTwoBlocks, 7 codeCheckDigit, as in
 * {@link DataHolder}), [31] password check mode, [32] stretching power of ten,
 * [33] password tries, [34] activation code tries, [35] lock-out flags, [36] rounds, [37] minimum
 * and [38] maximum password length; then per application: id, flags (bit 0 active, 1 secondary,
 * 2 flagged, 3 event based, 4 time based, 5 check digit), digits, time step in seconds, field
 * count, and the minimum and maximum length of each field. Unused bytes are zero.
 * <p>
 * Dynamic vector: [0] status, [1] password tries left, [2] activation code tries left, [3] key
 * version, [4] format version, [5] flags (bit 0 password set, 1 extra data used, 2 extra key held,
 * 3 multi-device activation started, 4 derivation key used), [6] platform, [7] key type, [8] extra
 * key type, [9-18] serial number, [19-22] password check, [23-38] first slot key, [39-54] second
 * slot key; then the protected session key (16 bytes) once a multi-device activation started, the
 * extra key (16 bytes) when held, and the counter (8 bytes) of each event-based application. It is
 * zero-padded to 56 bytes for the short format, to 80 bytes otherwise.
 */
public final class ModelFactory {

    /**
     * Bytes 0 to 38 of the static vector, before the first application.
     */
    private static final int STATIC_HEADER = 39;
    /**
     * Bytes 0 to 54 of the dynamic vector, before the optional blocks.
     */
    private static final int DYNAMIC_HEADER = 55;

    private ModelFactory() {
    }

    /**
     * Builds a fresh token model from its static vector alone.
     * @param staticVector the static vector
     * @return the model, not activated yet
     * @throws SdkException -4002 when the static vector is too short for what it declares
     */
    public static SessionState create(byte[] staticVector) throws SdkException {
        SessionState session = new SessionState();
        try {
            DataHolder counters = session.counters;
            session.channelCount = staticVector[0];
            counters.mode = staticVector[1];
            counters.serial = new String(staticVector, 4, 10);
            // The end index is exclusive, so bytes 14 to 29 give the 16-byte key.
            counters.key = Arrays.copyOfRange(staticVector, 14, 30);
            int flags = staticVector[30];
            counters.pending = (flags & 0x01) != 0;
            counters.verified = (flags & 0x02) != 0;
            counters.passwordRequired = (flags & 0x04) != 0;
            counters.weakPasswordsRefused = (flags & 0x08) != 0;
            counters.hexadecimalCodes = (flags & 0x10) != 0;
            counters.secondSlotTwoBlocks = (flags & 0x20) != 0;
            counters.firstSlotTwoBlocks = (flags & 0x40) != 0;
            counters.codeCheckDigit = (flags & 0x80) != 0;
            counters.passwordCheckMode = staticVector[31];
            counters.roundsExponent = staticVector[32];
            counters.passwordTries = staticVector[33];
            counters.activationCodeTries = staticVector[34];
            counters.lockoutFlags = staticVector[35];
            // & 0xFF reads these bytes unsigned, from 0 to 255. The bytes read above stay signed.
            counters.rounds = staticVector[36] & 0xFF;
            counters.minPasswordLength = staticVector[37] & 0xFF;
            counters.maxPasswordLength = staticVector[38] & 0xFF;
            int offset = STATIC_HEADER;
            // Each application takes 5 + 2 × fieldCount bytes. With two fields that is 9, so the
            // next application starts 9 bytes further on.
            for (int i = 0; i < session.channelCount; i++) {
                DigitCodec channel = new DigitCodec();
                channel.id = staticVector[offset];
                int channelFlags = staticVector[offset + 1];
                channel.active = (channelFlags & 0x01) != 0;
                channel.secondary = (channelFlags & 0x02) != 0;
                channel.flagged = (channelFlags & 0x04) != 0;
                channel.config.hasCounter = (channelFlags & 0x08) != 0;
                channel.config.timeBased = (channelFlags & 0x10) != 0;
                channel.config.checkDigit = (channelFlags & 0x20) != 0;
                channel.config.digits = staticVector[offset + 2] & 0xFF;
                channel.config.timeStep = staticVector[offset + 3] & 0xFF;
                int fieldCount = staticVector[offset + 4] & 0xFF;
                channel.config.fieldCount = fieldCount;
                channel.config.minLengths = new byte[fieldCount];
                channel.config.maxLengths = new byte[fieldCount];
                offset += 5;
                for (int field = 0; field < fieldCount; field++) {
                    channel.config.minLengths[field] = staticVector[offset++];
                    channel.config.maxLengths[field] = staticVector[offset++];
                }
                // If the channel array is shorter than the count, the out-of-range write is also
                // reported as -4002.
                session.getChannels()[i] = channel;
            }
        } catch (IndexOutOfBoundsException e) {
            // Every out-of-range read becomes -4002. A longer vector is accepted, and the length
            // in bytes 2 and 3 is not read here.
            throw new SdkException(-4002);
        }
        // The application 100 computes with the session key of a multi-device activation.
        session.specialChannel.id = 100;
        session.specialChannel.active = true;
        session.specialChannel.config.digits = 8;
        // These are defaults for a fresh model; load replaces both from the dynamic vector.
        session.settings.keyVersion = 7;
        session.settings.formatVersion = session.counters.mode;
        // The model keeps its own copy, so later changes to the caller's array don't reach it.
        session.checkData = staticVector.clone();
        return session;
    }

    /**
     * Builds the token model from its static vector and its stored state.
     * @param staticVector the static vector
     * @param dynamicVector the dynamic vector
     * @return the model
     * @throws SdkException -4002 for a static vector, -4005 for a dynamic vector, too short for
     *         what it must hold
     */
    public static SessionState load(byte[] staticVector, byte[] dynamicVector) throws SdkException {
        // A bad static vector fails with -4002 before the dynamic vector is read.
        SessionState session = create(staticVector);
        BlockBuffer settings = session.settings;
        try {
            settings.verifyStatus = dynamicVector[0];
            settings.remainingTries = dynamicVector[1];
            settings.remainingActivationTries = dynamicVector[2];
            settings.keyVersion = dynamicVector[3];
            settings.formatVersion = dynamicVector[4];
            int flags = dynamicVector[5];
            settings.pinChanged = (flags & 0x01) != 0;
            settings.useExtraData = (flags & 0x02) != 0;
            settings.hasExtraKey = (flags & 0x04) != 0;
            settings.activationStarted = (flags & 0x08) != 0;
            settings.derivationKeyUsed = (flags & 0x10) != 0;
            settings.owner = dynamicVector[6];
            settings.keyType = dynamicVector[7];
            settings.extraKeyType = dynamicVector[8];
            // The stored serial number replaces the one from the static vector.
            session.counters.serial = new String(dynamicVector, 9, 10);
            settings.passwordCheck = Arrays.copyOfRange(dynamicVector, 19, 23);
            settings.wrappedKey = Arrays.copyOfRange(dynamicVector, 23, 39);
            settings.secondWrappedKey = Arrays.copyOfRange(dynamicVector, 39, 55);
            int offset = DYNAMIC_HEADER;
            // The optional blocks come in this order: session key, extra key, counters. serialize
            // writes the same order, so both must change together.
            if (settings.activationStarted) {
                // The start argument is evaluated before offset += 16, so this reads bytes
                // [offset, offset + 16) and moves offset past them.
                settings.protectedKey = Arrays.copyOfRange(dynamicVector, offset, offset += 16);
            }
            if (settings.hasExtraKey) {
                settings.wrappedExtraKey = Arrays.copyOfRange(dynamicVector, offset, offset += 16);
            }
            for (int i = 0; i < session.channelCount; i++) {
                DigitCodec channel = session.getChannels()[i];
                if (channel.config.hasCounter) {
                    long counter = 0;
                    // Each counter is 8 bytes, high byte first. Bytes 00 00 00 00 00 00 01 2C give
                    // 300.
                    for (int end = offset + 8; offset < end; offset++) {
                        counter = (counter << 8) | (dynamicVector[offset] & 0xFF);
                    }
                    channel.counter = counter;
                }
            }
            // copyOfRange zero-pads instead of throwing when a key block runs past the end. This
            // check turns such a short vector into -4005.
            if (offset > dynamicVector.length) {
                throw new IndexOutOfBoundsException();
            }
        } catch (IndexOutOfBoundsException e) {
            throw new SdkException(-4005);
        }
        return session;
    }

    /**
     * Builds the token model for a reactivation; the stored state is read as by {@link #load}.
     */
    public static SessionState restore(byte[] staticVector, byte[] dynamicVector) throws SdkException {
        return load(staticVector, dynamicVector);
    }

    /**
     * Writes the dynamic vector of a token model.
     * @param session the model
     * @return the dynamic vector to store
     */
    public static byte[] serialize(SessionState session) {
        BlockBuffer settings = session.settings;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits, so a signed field is written back
        // as the byte that was read.
        out.write(settings.verifyStatus);
        out.write(settings.remainingTries);
        out.write(settings.remainingActivationTries);
        out.write(settings.keyVersion);
        out.write(settings.formatVersion);
        out.write((settings.pinChanged ? 0x01 : 0) | (settings.useExtraData ? 0x02 : 0)
                | (settings.hasExtraKey ? 0x04 : 0) | (settings.activationStarted ? 0x08 : 0)
                | (settings.derivationKeyUsed ? 0x10 : 0));
        out.write(settings.owner);
        out.write(settings.keyType);
        out.write(settings.extraKeyType);
        // The serial number is written as exactly 10 bytes, cut or zero-padded.
        write(out, session.counters.serial.getBytes(), 10);
        write(out, settings.passwordCheck, 4);
        write(out, settings.wrappedKey, 16);
        write(out, settings.secondWrappedKey, 16);
        if (settings.activationStarted) {
            write(out, settings.protectedKey, 16);
        }
        if (settings.hasExtraKey) {
            write(out, settings.wrappedExtraKey, 16);
        }
        for (int i = 0; i < session.channelCount; i++) {
            DigitCodec channel = session.getChannels()[i];
            if (channel.config.hasCounter) {
                for (int shift = 56; shift >= 0; shift -= 8) {
                    // High byte first, matching load; the int cast keeps each shifted byte in the
                    // low 8 bits.
                    out.write((int) (channel.counter >>> shift));
                }
            }
        }
        // Short formats are padded to 56 bytes, others to 80. A longer vector is never cut.
        int minimum = session.counters.mode <= 7 ? 56 : 80;
        while (out.size() < minimum) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Writes exactly length bytes: the data, cut or zero-padded; zeros for null.
     */
    private static void write(ByteArrayOutputStream out, byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            out.write(data != null && i < data.length ? data[i] : 0);
        }
    }
}
