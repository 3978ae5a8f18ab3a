/*
 * Verifies and changes a PIN kept in a serialized session state, and moves that state's wrapped
 * keys to key version 7. The public entry points load a SessionState from config and state bytes
 * and require isBusy, or else return -4031. They then do their work, clear sensitive data and
 * return a result code together with the serialized state. verifyPin and authenticate turn the PIN
 * into four check digits, which are compared with or stored in settings.passwordCheck; with no
 * PIN, an identifier built from the key and serial stands in for it. fillResult then builds the
 * 16-byte session output. deriveSessionKeys unwraps both work keys under one key and rewraps them
 * under another.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;
import app.sdk.result.ComputeResult;
import app.sdk.result.EncryptedOutput;
import com.cyvevex.digipass.sdk.models.ModelFactory;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SessionState;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class OtpCalculator {
    // Placeholder: 16-byte key that unmasks the embedded secret.
    private static final byte[] secretTable = new byte[16];
    // Placeholder: 16-byte constant appended when building the seed block.
    private static final byte[] fixedBlock = new byte[16];

    public static final class AuthResult extends BaseResult {
        /**
         * The 16-byte output from fillResult; null whenever the return code is not 0.
         */
        byte[] data;

        public AuthResult(int returnCode, byte[] data) {
            super(returnCode);
            this.data = data;
        }
    }

    /**
     * A formatVersion of 56 or below 1 selects the short hex identifier; otherwise the hashed data
     * string stands in for a missing PIN. A given PIN, or the password-required flag, forces the
     * length check. After that, the check digits are stored and fillResult runs on a zeroed
     * output, so it takes the fresh-computation path.
     */
    protected static AuthResult authenticate(byte[] pin, int pinLength, SessionState state, String extraData) {
        int useHexIdentifier, error, secretLength;
        byte[] secret;
        byte version = state.settings.formatVersion;
        if (version == 56 || version <= 0) {
            useHexIdentifier = 1;
        } else {
            useHexIdentifier = 0;
        }
        secret = DigitCodec.copy(pin);
        if (state.counters.passwordRequired || !CryptoUtil.isEmpty(pin)) {
            error = validateInput(pin, pinLength, state);
            if (error != 0) {
                CryptoUtil.wipe(secret);
                return new AuthResult(error, null);
            }
            secretLength = pinLength;
        } else {
            String identifier;
            if (useHexIdentifier != 0) {
                identifier = toHexIdentifier(state);
            } else {
                identifier = buildDataString(state);
            }
            secret = identifier.getBytes();
            secretLength = identifier.length();
        }
        // The weak-PIN test runs only when weak passwords are refused and the secret is not empty,
        // and it returns -4028 before any state is written.
        if (!CryptoUtil.isEmpty(secret) && state.counters.weakPasswordsRefused && CryptoUtil.isWeakPin(secret)) {
            CryptoUtil.wipe(secret);
            return new AuthResult(-4028, null);
        }
        storeCheckDigits(secret, state);
        // A new array is all zeros, which fillResult reads as a request for a fresh key rather
        // than a migration.
        byte[] output = new byte[16];
        // extraData is enabled only for modes above 7; without this flag, computeHmac drops
        // extraData from the salt.
        if (!CryptoUtil.isNullOrEmpty(extraData) && state.counters.mode > 7) {
            state.settings.useExtraData = true;
        }
        fillResult(state, pin, pinLength, secret, secretLength, output, extraData);
        CryptoUtil.wipe(secret);
        return new AuthResult(0, output);
    }

    /**
     * Joins the unpadded hex of key bytes 0, 2, 4, 6, 8 and 10, so each byte adds one or two
     * characters: 0x0A gives "a" and 0xFF gives "ff". The result is 6 to 12 characters long, and
     * the key must hold at least 11 bytes.
     */
    private static String toHexIdentifier(SessionState state) {
        byte[] key = state.counters.key;
        return Integer.toHexString(key[0] & 255) + Integer.toHexString(key[2] & 255) + Integer.toHexString(key[4] & 255) + Integer.toHexString(key[6] & 255) + Integer.toHexString(key[8] & 255) + Integer.toHexString(key[10] & 255);
    }

    /**
     * Builds a 16-byte block from the secret repeated to fill 10 bytes, followed by serial
     * characters from index 4 on. It then encrypts that block with the state key rounds + 1 times.
     * The result is the old wrapping key used by refreshKeys.
     */
    private static byte[] deriveKey(byte[] secret, SessionState state) {
        int index;
        byte[] block = new byte[16];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(secret, 0, secret.length);
        // Each pass appends the stream to itself, doubling its size until it passes 10 bytes. A
        // 4-byte secret grows to 8 and then 16. An empty secret never grows, so the 10-byte copy
        // below needs a non-empty secret.
        for (index = 1; index < 8; index++) {
            stream.write(stream.toByteArray(), 0, stream.size());
            if (stream.size() > 10) {
                break;
            }
        }
        byte[] repeated = stream.toByteArray();
        System.arraycopy(repeated, 0, block, 0, 10);
        // substring(3) and a source offset of 1 together skip the first four serial characters.
        // The copy fits the remaining 6 block bytes only when the serial is at most 10 characters
        // long.
        String serialTail = state.counters.serial.substring(3);
        System.arraycopy(serialTail.getBytes(), 1, block, 10, serialTail.length() - 1);
        // Runs rounds + 1 times, so 0 rounds still encrypt the block once.
        for (index = 0; index <= state.counters.rounds; index++) {
            block = CryptoUtil.encrypt((byte)2, (byte)2, state.counters.key, null, block).getOutput();
        }
        stream.reset();
        CryptoUtil.wipe(repeated);
        return block;
    }

    /**
     * Returns 4 bytes, and the zero bytes stay zero. Check mode 1 puts a Luhn sum mod 10 in byte
     * 0; the sum is taken raw for keyVersion 56 or below 1, and reduced mod 32 otherwise. A sum of
     * 37 gives 7 raw, or 37 % 32 = 5 reduced. Mode 2 copies the first 4 digest bytes. Any other
     * mode leaves all four bytes zero.
     */
    private static byte[] computeCheckDigits(byte[] secret, SessionState state) {
        byte[] digits;
        int legacy;
        byte version = state.settings.keyVersion;
        if (version == 56) {
            legacy = 1;
        } else {
            legacy = 0;
        }
        digits = new byte[4];
        byte checkMode = state.counters.passwordCheckMode;
        if (checkMode == 1) {
            if (legacy != 0 || version <= 0) {
                legacy = 1;
            } else {
                legacy = 0;
            }
            int sum;
            if (legacy != 0) {
                sum = luhnChecksum(secret, false);
            } else {
                sum = luhnChecksum(secret, true);
            }
            digits[0] = (byte)(sum % 10);
        } else if (checkMode == 2) {
            // For mode 2, keyVersion 56 or anything below 5 uses hash algorithm 1 and later
            // versions use algorithm 3, which matches the rehash fillResult does during migration.
            if (legacy != 0 || version < 5) {
                legacy = 1;
            } else {
                legacy = 0;
            }
            byte algorithm;
            if (legacy == 0) {
                algorithm = 3;
            } else {
                algorithm = 1;
            }
            System.arraycopy(hashOf(secret, algorithm), 0, digits, 0, 4);
        }
        return digits;
    }

    private static byte[] buildSeedBlock(byte[] secret, int length, SessionState state) {
        int round;
        // The layout is the secret's first length bytes, then 10 serial bytes, then the 16-byte
        // fixed block. For length 4 that is 30 bytes, with the serial at 4–13 and the fixed block
        // at 14–29. The secret must hold length bytes, and the serial at least 10.
        byte[] block = new byte[((10 + length) + 16)];
        byte[] secretCopy = DigitCodec.copy(secret);
        System.arraycopy(secretCopy, 0, block, 0, length);
        int offset = length;
        System.arraycopy(state.counters.serial.getBytes(), 0, block, offset, 10);
        System.arraycopy(fixedBlock, 0, block, offset + 10, 16);
        // Same round count as deriveKey: rounds + 1 hash passes, and each later pass hashes the
        // previous digest instead of the layout.
        for (round = 0; round < state.counters.rounds + 1; round++) {
            block = CryptoUtil.hash((byte)3, block).getOutput();
        }
        byte[] seed = new byte[16];
        // Only the first 16 digest bytes become the seed, so the hash output must be at least 16
        // bytes long.
        System.arraycopy(block, 0, seed, 0, 16);
        CryptoUtil.wipe(block);
        CryptoUtil.wipe(secretCopy);
        return seed;
    }

    /**
     * Hashes 16 bytes, namely six even-index key bytes followed by the first 10 serial bytes, with
     * algorithm 3 and returns the digest as hex. It is used in place of a PIN when none is given.
     */
    public static String buildDataString(SessionState state) {
        byte[] key = state.counters.key;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(key[0]);
        stream.write(key[2]);
        stream.write(key[4]);
        stream.write(key[6]);
        stream.write(key[8]);
        stream.write(key[10]);
        stream.write(state.counters.serial.getBytes(), 0, 10);
        byte[] data = stream.toByteArray();
        byte[] digest = CryptoUtil.hash((byte)3, data).getOutput();
        String hex = CryptoUtil.bytesToHex(digest);
        stream.reset();
        CryptoUtil.wipe(data);
        CryptoUtil.wipe(digest);
        return hex;
    }

    /**
     * Unlike authenticate, this method selects the identifier kind by keyVersion. On a check-digit
     * match it sets verifyStatus to 1 and restores the try counter. A mismatch uses up a try, and
     * the method returns -4029 with the count left. With no tries left, it locks with -4030, or
     * continues to the output with status 3 if lockout flags are set.
     */
    protected static ComputeResult verifyPin(byte[] pin, int pinLength, SessionState state, String extraData) {
        int useHexIdentifier, error, secretLength;
        byte[] secret;
        byte version = state.settings.keyVersion;
        if (version == 56 || version <= 0) {
            useHexIdentifier = 1;
        } else {
            useHexIdentifier = 0;
        }
        secret = DigitCodec.copy(pin);
        // In modes up to 7, a PIN is checked when one is given or required. In later modes, a PIN
        // is checked only once pinChanged is set. Otherwise an empty PIN falls back to the
        // identifier, and a non-empty PIN gets -4066.
        if (state.counters.mode <= 7 ? state.counters.passwordRequired || !CryptoUtil.isEmpty(pin) : state.settings.pinChanged) {
            error = validateInput(pin, pinLength, state);
            if (error != 0) {
                CryptoUtil.wipe(secret);
                return buildResult(error, state);
            }
            secretLength = pinLength;
        } else if (CryptoUtil.isEmpty(pin)) {
            String identifier;
            if (useHexIdentifier != 0) {
                identifier = toHexIdentifier(state);
            } else {
                identifier = buildDataString(state);
            }
            secret = identifier.getBytes();
            secretLength = identifier.length();
        } else {
            CryptoUtil.wipe(secret);
            return buildResult(-4066, state);
        }
        byte[] checkDigits = computeCheckDigits(secret, state);
        byte[] stored = state.settings.passwordCheck;
        boolean matched = true;
        // All four bytes must match. stored is the same passwordCheck array that storeCheckDigits
        // fills.
        for (int index = 0; index < 4; index++) {
            if (checkDigits[index] != stored[index]) {
                matched = false;
                break;
            }
        }
        if (matched) {
            state.settings.verifyStatus = 1;
            state.settings.remainingTries = state.counters.passwordTries;
        } else {
            // With 3 tries left, a wrong PIN stores 2 and returns 2. Only a wrong PIN at 0 reaches
            // the lockout branches.
            byte tries = state.settings.remainingTries;
            if (tries != 0) {
                state.settings.remainingTries = (byte)(tries - 1);
                CryptoUtil.wipe(secret);
                return new ComputeResult(-4029, state.settings.verifyStatus, ModelFactory.serialize(state), state.settings.remainingTries, null);
            } else if (state.counters.lockoutFlags == 0) {
                state.clearSensitiveData();
                state.settings.verifyStatus = 2;
                CryptoUtil.wipe(secret);
                return buildResult(-4030, state);
            } else {
                state.settings.verifyStatus = 3;
            }
        }
        // Zeroed, so fillResult computes a fresh output; it is returned as the last field of the
        // result.
        byte[] output = new byte[16];
        fillResult(state, pin, pinLength, secret, secretLength, output, extraData);
        CryptoUtil.wipe(secret);
        return new ComputeResult(0, state.settings.verifyStatus, ModelFactory.serialize(state), 0, output);
    }

    private static int validateInput(byte[] input, int length, SessionState state) {
        // -4025 is the result for null input; -4026 and -4027 mark a length under the minimum and
        // over the maximum.
        int result = -4025;
        if (input != null) {
            // The length must lie between the minimum and maximum password length inclusive; a null
            // input fails before either bound is checked.
            if (length < state.counters.minPasswordLength) {
                result = -4026;
            } else if (length > state.counters.maxPasswordLength) {
                result = -4027;
            } else {
                result = 0;
            }
        }
        return result;
    }

    private static void storeCheckDigits(byte[] secret, SessionState state) {
        // Overwrites only the first 4 bytes of passwordCheck with the digits for this secret.
        System.arraycopy(computeCheckDigits(secret, state), 0, state.settings.passwordCheck, 0, 4);
    }

    /**
     * Subtracts '0' from each byte and doubles every other value, starting with the first. A
     * doubled value above 9 loses 9. For "1234" this gives 2 + 2 + 6 + 4 = 14, and 14 % 32 = 14
     * when reduced. Non-digit bytes are not rejected: 'a' gives 49, doubled to 89.
     */
    private static int luhnChecksum(byte[] digits, boolean reduce) {
        int sum = 0;
        boolean doubleDigit = true;
        int index = 0;
        while (index < digits.length) {
            int value = digits[index] - 48;
            if (doubleDigit) {
                value <<= 1;
                if (value > 9) {
                    value -= 9;
                }
            }
            sum += value;
            doubleDigit ^= true;
            index++;
        }
        if (reduce) {
            return sum % 32;
        }
        return sum;
    }

    /**
     * Returns the full digest of data under the given algorithm id; callers keep its first 4
     * bytes.
     */
    private static byte[] hashOf(byte[] data, byte algorithm) {
        byte[] dataCopy = DigitCodec.copy(data);
        byte[] digest = CryptoUtil.hash(algorithm, data).getOutput();
        CryptoUtil.wipe(dataCopy);
        return digest;
    }

    private static byte[] computeResponseMac(byte[] input, SessionState state, String extraData) {
        // The secret passed on is the table-unmasked constant in hex form; computeHmac converts it
        // back to bytes.
        return computeHmac(input, state, extraData, CryptoUtil.bytesToHex(CryptoUtil.unmask(secretTable, CryptoUtil.hexToBytes("B3ED8F23EAD45DDC6312F148F657AFE4C0F1F426D40E288CCE40758CBABC3EFE4B2D5D904DF5DC6EAF0D90030E090E3FC642AD54EC519980B4D4AB7CCC8A6CCF")).getOutput()));
    }

    /**
     * The salt is the algorithm-3 hash of prefix + serial + key + secret. The prefix is extraData
     * only when useExtraData is set and extraData is non-empty; otherwise it is "". The input is
     * then stretched with algorithm 3 over that salt into 16 bytes.
     */
    public static byte[] computeHmac(byte[] input, SessionState state, String extraData, String secretHex) {
        byte[] result;
        String prefix = extraData;
        if (!state.settings.useExtraData || CryptoUtil.isNullOrEmpty(extraData)) {
            prefix = "";
        }
        byte[] prefixBytes = prefix.getBytes();
        byte[] serialBytes = state.counters.serial.getBytes();
        byte[] key = state.counters.key;
        byte[] secret = CryptoUtil.hexToBytes(secretHex);
        byte[] buffer = new byte[(((prefixBytes.length + serialBytes.length) + key.length) + secret.length)];
        System.arraycopy(prefixBytes, 0, buffer, 0, prefixBytes.length);
        int offset = prefixBytes.length;
        System.arraycopy(serialBytes, 0, buffer, offset, serialBytes.length);
        offset += serialBytes.length;
        System.arraycopy(key, 0, buffer, offset, key.length);
        System.arraycopy(secret, 0, buffer, offset + key.length, secret.length);
        byte[] salt = CryptoUtil.hash((byte)3, buffer).getOutput();
        int iterations = state.counters.rounds;
        byte scale = state.counters.roundsExponent;
        // iterations = rounds * 10^roundsExponent; 2 rounds and an exponent of 3 give 2000. A zero
        // result is raised to 1 below.
        for (int step = 0; step < scale; step++) {
            iterations *= 10;
        }
        if (iterations == 0) {
            iterations = 1;
        }
        result = CryptoUtil.stretchKey((byte)3, input, salt, iterations, 16).getOutput();
        CryptoUtil.wipe(secret);
        CryptoUtil.wipe(buffer);
        CryptoUtil.wipe(salt);
        return result;
    }

    // Each block migrates key material stored under an older key version, then the version is raised to 7.
    protected static void fillResult(SessionState state, byte[] pin, int pinLength, byte[] secret, int secretLength, byte[] output, String extraData) {
        // A keyVersion of 7 with a fresh output skips every migration block, so output becomes
        // only computeResponseMac of the PIN or identifier.
        byte version = state.settings.keyVersion;
        // An empty (all-zero) output means a fresh computation; a filled one means the caller passed an
        // existing session key to migrate with.
        boolean emptyOutput = CryptoUtil.isEmpty(output) || Arrays.equals(output, new byte[output.length]);
        // The identifier replaces the PIN only on a fresh computation with no PIN.
        // deriveSessionKeys passes a null PIN with a filled output, so it never takes this path.
        boolean useIdentifier = (emptyOutput && CryptoUtil.isEmpty(pin));
        if (version == 56 && emptyOutput) {
            // The old wrapping key must come from deriveKey before refreshKeys rewraps under the
            // seed, because both use the secret but in different ways.
            byte[] oldKey = deriveKey(secret, state);
            byte[] seed = buildSeedBlock(secret, secretLength, state);
            refreshKeys(state, oldKey, seed);
            CryptoUtil.wipe(oldKey);
            CryptoUtil.wipe(seed);
        }
        // Unwraps the work key with algorithm 1 under the first 8 output bytes, then rewraps it
        // with algorithm 3 under all 16. On a fresh call, the output is first set to the seed of
        // the secret. With the identifier, the output is then replaced by the identifier's seed
        // before rewrapping.
        if (version == 56 || version <= 0) {
            byte[] source = DigitCodec.copy(pin);
            int sourceLength;
            if (useIdentifier) {
                String identifier = buildDataString(state);
                source = identifier.getBytes();
                sourceLength = identifier.length();
                storeCheckDigits(source, state);
            } else {
                sourceLength = pinLength;
            }
            if (emptyOutput) {
                byte[] seed = buildSeedBlock(secret, secretLength, state);
                System.arraycopy(seed, 0, output, 0, 16);
                CryptoUtil.wipe(seed);
            }
            byte[] head = DigitCodec.copyRange(output, 0, 8);
            byte[] plainKey = CryptoUtil.decrypt((byte)1, (byte)2, head, null, state.settings.wrappedKey).getOutput();
            CryptoUtil.wipe(head);
            if (useIdentifier) {
                byte[] seed = buildSeedBlock(source, sourceLength, state);
                System.arraycopy(seed, 0, output, 0, 16);
                CryptoUtil.wipe(seed);
            }
            byte[] wrapped = CryptoUtil.encrypt((byte)3, (byte)2, output, null, plainKey).getOutput();
            System.arraycopy(plainKey, 0, state.settings.workKey, 0, 16);
            System.arraycopy(wrapped, 0, state.settings.wrappedKey, 0, 16);
            CryptoUtil.wipe(plainKey);
            CryptoUtil.wipe(source);
            // Recomputes the mode-1 digit with the reduced Luhn sum, so an unreduced value stored
            // earlier for a legacy version is replaced.
            if (emptyOutput && state.counters.passwordCheckMode == 1) {
                byte[] digits = new byte[4];
                digits[0] = (byte)(luhnChecksum(useIdentifier ? buildDataString(state).getBytes() : pin, true) % 10);
                System.arraycopy(digits, 0, state.settings.passwordCheck, 0, 4);
            }
        }
        // For versions below 3, or 56, the seed becomes the current key and the response MAC
        // becomes the next key in deriveSessionKeys, which rewraps both work keys.
        if ((version == 56 || version < 3) && emptyOutput) {
            byte[] source = DigitCodec.copy(pin);
            if (useIdentifier) {
                String identifier = buildDataString(state);
                source = identifier.getBytes();
                pinLength = identifier.length();
            }
            byte[] seed = buildSeedBlock(source, pinLength, state);
            byte[] mac = computeResponseMac(source, state, extraData);
            deriveSessionKeys(state, seed, mac, false);
            CryptoUtil.wipe(source);
            CryptoUtil.wipe(seed);
            CryptoUtil.wipe(mac);
        }
        // Rehashes mode-2 check digits with algorithm 3, matching computeCheckDigits once
        // keyVersion reaches 7.
        if ((version == 56 || version < 5) && emptyOutput && state.counters.passwordCheckMode == 2) {
            System.arraycopy(hashOf(secret, (byte)3), 0, state.settings.passwordCheck, 0, 4);
        }
        // On a fresh call the MAC overwrites the output, so callers receive the MAC and not the
        // seed written above.
        if (emptyOutput) {
            byte[] source = DigitCodec.copy(pin);
            if (useIdentifier) {
                source = buildDataString(state).getBytes();
            }
            byte[] mac = computeResponseMac(source, state, extraData);
            System.arraycopy(mac, 0, output, 0, mac.length);
            CryptoUtil.wipe(source);
            CryptoUtil.wipe(mac);
        }
        // Raising the versions means each migration block runs once; later calls skip straight to
        // the MAC.
        state.settings.keyVersion = 7;
        if (state.counters.mode <= 7) {
            state.settings.formatVersion = 7;
        }
    }

    /**
     * The key is unwrapped under oldKey before wrappedKey is overwritten, so the order of these
     * two steps cannot change. Both directions use algorithm 1.
     */
    private static void refreshKeys(SessionState state, byte[] oldKey, byte[] newKey) {
        byte[] plainKey = CryptoUtil.decrypt((byte)1, (byte)2, oldKey, null, state.settings.wrappedKey).getOutput();
        System.arraycopy(plainKey, 0, state.settings.workKey, 0, 16);
        System.arraycopy(CryptoUtil.encrypt((byte)1, (byte)2, newKey, null, plainKey).getOutput(), 0, state.settings.wrappedKey, 0, 16);
        CryptoUtil.wipe(plainKey);
    }

    /**
     * A bad length throws SdkException from validateArguments, and the result then carries only
     * its code, with no state. Any other exception maps to -4999.
     */
    public static ComputeResult checkPin(byte[] configData, byte[] stateData, byte[] pin, int pinLength, String extraData) {
        ComputeResult result;
        try {
            validateArguments(pin, pinLength);
            SessionState state = ModelFactory.load(configData, stateData);
            if (state.isBusy()) {
                result = verifyPin(pin, pinLength, state, extraData);
            } else {
                state.clearSensitiveData();
                return new ComputeResult(-4031, state.settings.verifyStatus, ModelFactory.serialize(state), 0, null);
            }
            state.clearSensitiveData();
        } catch (SdkException e) {
            result = new ComputeResult(e.getErrorCode());
        } catch (Exception e) {
            result = new ComputeResult(-4999, e);
        }
        return result;
    }

    /**
     * The old PIN is verified first; on failure, its code and remaining tries are passed through.
     * The new PIN must pass the length limits. Then, if weak passwords are refused, it must be
     * neither weak nor equal to the old PIN, or the method returns -4028.
     */
    public static EncryptedOutput changePin(byte[] configData, byte[] stateData, byte[] pin, int pinLength, byte[] newPin, int newPinLength, String extraData) {
        EncryptedOutput result;
        try {
            validateArguments(pin, pinLength);
            validateArguments(newPin, newPinLength);
            SessionState state = ModelFactory.load(configData, stateData);
            if (state.isBusy()) {
                ComputeResult verification = verifyPin(pin, pinLength, state, extraData);
                if (verification.getReturnCode() != 0) {
                    result = new EncryptedOutput(verification.getReturnCode(), state.settings.verifyStatus, ModelFactory.serialize(state), verification.getRemainingTries());
                } else {
                    int error = validateInput(newPin, newPinLength, state);
                    byte[] mac;
                    if (error != 0) {
                        result = new EncryptedOutput(error, state.settings.verifyStatus, ModelFactory.serialize(state));
                    } else if (!state.counters.weakPasswordsRefused || (!CryptoUtil.isWeakPin(newPin) && !Arrays.equals(newPin, pin))) {
                        storeCheckDigits(newPin, state);
                        mac = computeResponseMac(newPin, state, extraData);
                        deriveSessionKeys(state, verification.getSessionKey(), mac, true);
                        state.settings.pinChanged = true;
                        result = new EncryptedOutput(0, state.settings.verifyStatus, ModelFactory.serialize(state));
                        CryptoUtil.wipe(mac);
                    } else {
                        result = new EncryptedOutput(-4028, state.settings.verifyStatus, ModelFactory.serialize(state));
                    }
                }
            } else {
                state.clearSensitiveData();
                return new EncryptedOutput(-4031, state.settings.verifyStatus, ModelFactory.serialize(state));
            }
            state.clearSensitiveData();
        } catch (SdkException e) {
            result = new EncryptedOutput(e.getErrorCode());
        } catch (Exception e) {
            result = new EncryptedOutput(-4999, e);
        }
        return result;
    }

    /**
     * Each key must pass CheckCodec.check, and its error is returned with no state. Both work keys
     * are then moved from currentKey to newKey, after the upgrade step in deriveSessionKeys.
     */
    public static EncryptedOutput resynchronize(byte[] configData, byte[] stateData, byte[] currentKey, byte[] newKey) {
        EncryptedOutput result;
        try {
            int error = CheckCodec.check(currentKey);
            if (error != 0) {
                return new EncryptedOutput(error);
            }
            error = CheckCodec.check(newKey);
            if (error != 0) {
                return new EncryptedOutput(error);
            }
            SessionState state = ModelFactory.load(configData, stateData);
            if (state.isBusy()) {
                deriveSessionKeys(state, currentKey, newKey, true);
                result = new EncryptedOutput(0, state.settings.verifyStatus, ModelFactory.serialize(state));
            } else {
                state.clearSensitiveData();
                return new EncryptedOutput(-4031, state.settings.verifyStatus, ModelFactory.serialize(state));
            }
            state.clearSensitiveData();
        } catch (SdkException e) {
            result = new EncryptedOutput(e.getErrorCode());
        } catch (Exception e) {
            result = new EncryptedOutput(-4999, e);
        }
        return result;
    }

    /**
     * With upgrade set, fillResult first migrates legacy wrapping under currentKey and sets
     * version 7. Because that output is not empty, it writes nothing into currentKey. Both wrapped
     * keys are decrypted before either is rewritten, so the rewraps under nextKey use the old
     * values.
     */
    private static void deriveSessionKeys(SessionState state, byte[] currentKey, byte[] nextKey, boolean upgrade) {
        if (upgrade) {
            fillResult(state, null, 0, null, 0, currentKey, null);
        }
        byte[] firstKey = CryptoUtil.decrypt((byte)3, (byte)2, currentKey, null, state.settings.wrappedKey).getOutput();
        System.arraycopy(firstKey, 0, state.settings.workKey, 0, 16);
        byte[] secondKey = CryptoUtil.decrypt((byte)3, (byte)2, currentKey, null, state.settings.secondWrappedKey).getOutput();
        System.arraycopy(secondKey, 0, state.settings.secondWorkKey, 0, 16);
        System.arraycopy(CryptoUtil.encrypt((byte)3, (byte)2, nextKey, null, firstKey).getOutput(), 0, state.settings.wrappedKey, 0, 16);
        System.arraycopy(CryptoUtil.encrypt((byte)3, (byte)2, nextKey, null, secondKey).getOutput(), 0, state.settings.secondWrappedKey, 0, 16);
        CryptoUtil.wipe(firstKey);
        CryptoUtil.wipe(secondKey);
    }

    private static ComputeResult buildResult(int code, SessionState state) {
        // Reports 0 remaining tries and no output; callers use it for failures that do not count a
        // try.
        return new ComputeResult(code, state.settings.verifyStatus, ModelFactory.serialize(state), 0, null);
    }

    /**
     * Throws -4086 when an empty input has a negative length, or a non-empty input has a length of
     * 0 or less. Throws -4087 when an empty input has a positive length, or the length exceeds the
     * array: a 4-byte input with length 6 fails. An empty input with length 0 passes.
     */
    public static void validateArguments(byte[] input, int length) throws SdkException {
        boolean empty = CryptoUtil.isEmpty(input);
        if ((empty && length < 0) || (!CryptoUtil.isEmpty(input) && length <= 0)) {
            throw new SdkException(-4086);
        } else if ((CryptoUtil.isEmpty(input) && length > 0) || (!CryptoUtil.isEmpty(input) && length > input.length)) {
            throw new SdkException(-4087);
        }
    }
}
