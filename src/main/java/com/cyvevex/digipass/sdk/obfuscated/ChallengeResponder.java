/*
 * Activates a token session from a static vector, a serial number and a response code, with an
 * optional dynamic vector holding earlier state, and returns an OperationResult with an error
 * code, verify status, serialized session and remaining tries. activate takes the hex vector and
 * the serial as separate arguments, and activateFromMessage parses both out of one message string.
 * Both check their inputs and then call performActivation. It loads the session, gets a key from a
 * derivation key or the PIN, checks code lengths and check digits, and turns the codes into hex,
 * decrypting them under a password-derived key when a secret is given. It then derives key halves
 * from the response blocks, applies the lock-out rules, raises channel counters and writes the
 * wrapped key into the chosen slot. An SdkException is turned into its error code, and any other
 * exception into -4999.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.ModelFactory;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SessionState;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import app.sdk.result.OperationResult;
import org.bouncycastle.crypto.params.DESParameters;

/**
 * Holds no fields of its own. Each helper gets the SessionState it works on as an argument, and
 * changes to session.counters and session.settings pass from one step to the next.
 */
public final class ChallengeResponder {
    /**
     * Each check that fails returns a result with only the error code, and the first failing check
     * decides the code. The static vector is checked before the serial, the serial before the
     * response code, and the password last. counterCode is not checked here; validateInput checks
     * it later.
     */
    public static OperationResult activate(String staticVectorHex, String serialNumber, String responseCode,
            String counterCode, CharSequence password, byte[] pin, int pinLength, byte[] derivationKey,
            boolean useDerivationKey, boolean secondSlot, String extraData, byte[] dynamicVector) {
        // A null serial stays null so that it reaches the -4009 check below, rather than throwing
        // here.
        String upperSerial;
        if (serialNumber == null) {
            upperSerial = null;
        } else {
            upperSerial = serialNumber.toUpperCase();
        }
        OperationResult result;
        try {
            // If the PIN arguments are rejected, the SdkException is caught below and its code is
            // returned.
            OtpCalculator.validateArguments(pin, pinLength);
            int errorCode = -4005;
            // Leaving this block early keeps -4005 (dynamic vector of the wrong length)
            validation: {
                // Null gives -4001. A string of four characters or fewer gives -4002, because
                // charAt(3) below needs at least four characters.
                if (staticVectorHex == null) {
                    errorCode = -4001;
                } else if (staticVectorHex.length() > 4) {
                    // The fourth character minus '0' chooses the layout. For example, '5' gives 5,
                    // which means an exact 112-character vector and a 56-byte dynamic vector. '8'
                    // gives 8 and 'A' gives 17, and both mean a vector of 182 to 1916 characters
                    // with a dynamic vector of 80 to 306 bytes. Characters below '0' give negative
                    // values and also take the first branch.
                    if ((byte) (staticVectorHex.charAt(3) - 48) <= 7) {
                        if (staticVectorHex.length() != 112) {
                            errorCode = -4002;
                            break validation;
                        }
                        if (dynamicVector != null && dynamicVector.length != 56) {
                            break validation;
                        }
                    } else {
                        if (staticVectorHex.length() < 182 || staticVectorHex.length() > 1916) {
                            errorCode = -4002;
                            break validation;
                        }
                        if (dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 306)) {
                            break validation;
                        }
                    }
                    // These checks run only after the length checks pass. A non-hex vector gives
                    // -4003, a null serial -4009, a serial that is not 10 or 7 characters long
                    // -4010, a null response code -4011, and a password longer than 512 characters
                    // -4022.
                    if (!CryptoUtil.isHexString(staticVectorHex)) {
                        errorCode = -4003;
                    } else if (upperSerial == null) {
                        errorCode = -4009;
                    } else if (upperSerial.length() != 10 && upperSerial.length() != 7) {
                        errorCode = -4010;
                    } else if (responseCode == null) {
                        errorCode = -4011;
                    } else if ((password != null && !password.toString().isEmpty() ? password.length() : 0) > 512) {
                        errorCode = -4022;
                    } else {
                        errorCode = 0;
                    }
                } else {
                    errorCode = -4002;
                }
            }
            // The hex is decoded only when every check has passed, so hexToBytes never receives a
            // string that failed isHexString.
            KeyMaterial keyMaterial;
            if (errorCode != 0) {
                keyMaterial = new KeyMaterial(errorCode);
            } else {
                byte[] vectorBytes = CryptoUtil.hexToBytes(staticVectorHex);
                keyMaterial = new KeyMaterial(0, vectorBytes);
            }
            int status = keyMaterial.errorCode;
            if (status != 0) {
                return errorResult(status);
            }
            // A null key activation code is passed on, so in this path hasSecret depends only on
            // the password.
            result = performActivation(upperSerial, responseCode, counterCode, password, null, pin,
                    pinLength, derivationKey, useDerivationKey, secondSlot, extraData, keyMaterial.staticVector,
                    dynamicVector);
        } catch (SdkException e) {
            result = errorResult(e.getErrorCode());
        } catch (Exception e) {
            result = exceptionResult(-4999, e);
        }
        return result;
    }

    /**
     * Common path for both entry points. The steps run in a fixed order: load, pending check, key,
     * input validation, normalisation, decryption, result. When a step fails, the session's
     * sensitive data is cleared before its error code is returned. Once the key exists, the key is
     * also wiped on those failure paths.
     */
    private static OperationResult performActivation(String serialNumber, String responseCode, String counterCode,
            CharSequence password, String keyActivationCode, byte[] pin, int pinLength,
            byte[] derivationKey, boolean useDerivationKey, boolean secondSlot, String extraData,
            byte[] staticVector, byte[] dynamicVector) throws SdkException {
        SessionState session = loadSession(staticVector, dynamicVector, serialNumber);
        // A session with an operation pending is refused with -4078 before any key work starts.
        if (session.counters.pending) {
            session.clearSensitiveData();
            return errorResult(-4078);
        }
        OtpCalculator.AuthResult keyResult = obtainKey(session, pin, pinLength, derivationKey,
                useDerivationKey, extraData);
        if (keyResult.getReturnCode() != 0) {
            session.clearSensitiveData();
            return errorResult(keyResult.getReturnCode());
        }
        byte[] key = keyResult.data;
        boolean hasSecret;
        // A secret is present when the password is non-empty or the key activation code is not
        // blank. The flag decides whether computeValues decrypts the codes, and it changes how
        // counter check digits and counter overruns are handled.
        if (password != null && !password.toString().isEmpty() || !CryptoUtil.isBlank(keyActivationCode)) {
            hasSecret = true;
        } else {
            hasSecret = false;
        }
        int validation = validateInput(session, serialNumber, responseCode, counterCode, hasSecret, secondSlot);
        if (validation != 0) {
            session.clearSensitiveData();
            CryptoUtil.wipe(key);
            return errorResult(validation);
        }
        // Returns hex codes with their check digits removed. computeValues expects exactly this
        // form.
        StringPair codes = normalizeCodes(session, responseCode, counterCode);
        ComputedValues values = computeValues(session, codes, password, keyActivationCode, secondSlot);
        if (values.errorCode != 0) {
            session.clearSensitiveData();
            CryptoUtil.wipe(key);
            codes.left = null;
            codes.right = null;
            return errorResult(values.errorCode);
        }
        // keyProvided comes from whether derivationKey is non-empty, not from useDerivationKey. It
        // is stored in settings.derivationKeyUsed.
        OperationResult result = buildResult(session, key, values, hasSecret, secondSlot,
                !CryptoUtil.isEmpty(derivationKey));
        // The static vector is attached only to a successful result.
        if (result.getReturnCode() == 0) {
            result.setStaticVector(staticVector);
        }
        // buildResult serializes the session into the result before this point, so this clearing
        // happens after the state has been captured.
        session.clearSensitiveData();
        CryptoUtil.wipe(key);
        codes.left = null;
        codes.right = null;
        values.firstPart = null;
        values.secondPart = null;
        return result;
    }

    /**
     * Without a dynamic vector, a fresh session is built from the static vector and its three
     * status bytes are set. statusL depends on the mode: 0 at mode 7 or below, and 7 above it.
     * With a dynamic vector, the earlier state is restored instead.
     */
    static SessionState loadSession(byte[] staticVector, byte[] dynamicVector, String serialNumber)
            throws SdkException {
        SessionState session;
        if (dynamicVector == null) {
            session = ModelFactory.create(staticVector);
            BlockBuffer settings = session.settings;
            settings.statusA = 7;
            if (session.counters.mode <= 7) {
                settings.statusL = 0;
            } else {
                settings.statusL = 7;
            }
            settings.statusB = 7;
        } else {
            session = ModelFactory.restore(staticVector, dynamicVector);
        }
        // A 10-character serial replaces the stored one. A 7-character serial keeps the first
        // three stored characters; for example, a stored serial starting "XYZ" with input
        // "1234567" gives "XYZ1234567". Either way the result has the ten characters that
        // deriveKeyHalf indexes.
        if (serialNumber.length() == 10) {
            session.counters.serial = serialNumber;
        } else {
            session.counters.serial = session.counters.serial.substring(0, 3) + serialNumber;
        }
        return session;
    }

    static OtpCalculator.AuthResult obtainKey(SessionState session, byte[] pin, int pinLength,
            byte[] derivationKey, boolean useDerivationKey, String extraData) {
        byte[] key;
        // With a derivation key, its first 16 bytes become the key and PIN authentication is
        // skipped. Otherwise the key comes from OtpCalculator.authenticate, and a nonzero code
        // from it is returned unchanged.
        if (useDerivationKey) {
            // A nonzero code from checkKeyBytes is returned with no key, before any bytes are
            // copied.
            int keyCheck = CheckCodec.checkKeyBytes(derivationKey);
            if (keyCheck != 0) {
                return new OtpCalculator.AuthResult(keyCheck, null);
            }
            key = new byte[16];
            System.arraycopy(derivationKey, 0, key, 0, 16);
            // The return value is not used. The call is made for its effect on the session, using
            // the derivation key in place of PIN data.
            OtpCalculator.fillResult(session, null, 0, null, 0, derivationKey, null);
        } else {
            OtpCalculator.AuthResult authResult = OtpCalculator.authenticate(pin, pinLength, session,
                    extraData);
            if (authResult.getReturnCode() != 0) {
                return authResult;
            }
            key = authResult.data;
        }
        return new OtpCalculator.AuthResult(0, key);
    }

    private static int validateInput(SessionState session, String serialNumber, String responseCode,
            String counterCode, boolean hasSecret, boolean secondSlot) {
        DataHolder counters = session.counters;
        // Each response block is 16 hex digits when codes are hexadecimal, or 20 decimal digits
        // otherwise. The count doubles when the slot's flag is set, and one character is added for
        // a trailing check digit. For example, decimal with two blocks and a check digit gives 20*2+1 = 41.
        int digits = counters.hexadecimalCodes ? 16 : 20;
        // Stays true unless the counter branch below sets it from the session's code type.
        boolean hexMode = true;
        int expectedLength = digits * ((secondSlot ? counters.secondSlotTwoBlocks : counters.firstSlotTwoBlocks) ? 2 : 1)
                + (counters.codeCheckDigit ? 1 : 0);
        // The length check runs first, so the later character and check-digit checks can rely on a
        // string of the expected size.
        if (responseCode.length() != expectedLength) {
            return -4012;
        }
        // The response must use hex characters when the session uses hexadecimal codes, and
        // decimal digits otherwise; any other character gives -4013.
        if (session.counters.hexadecimalCodes ? !CryptoUtil.isHexString(responseCode)
                : !CryptoUtil.isDecimalString(responseCode)) {
            return -4013;
        }
        // The check digit covers the serial's last seven characters followed by the response. For
        // example, serial "XYZ1234567" with response R checks "1234567" + R. The result is the
        // same for a 7-character serial. A mismatch gives -4023.
        if (session.counters.codeCheckDigit && !hasValidCheckDigit(
                (serialNumber.length() == 10 ? serialNumber.substring(3) : serialNumber) + responseCode,
                session.counters.hexadecimalCodes)) {
            return -4023;
        }
        // The counter code is optional; a blank one skips every counter check.
        if (!CryptoUtil.isBlank(counterCode)) {
            if (session.counters.hexadecimalCodes ? !CryptoUtil.isHexString(counterCode)
                    : !CryptoUtil.isDecimalString(counterCode)) {
                // The same character error is reported as -4021 when a secret was given and as
                // -4015 otherwise.
                if (hasSecret) {
                    return -4021;
                }
                return -4015;
            }
            DataHolder current = session.counters;
            byte mode = current.mode;
            // At mode 7 or below with a secret, the counter's check digit is not verified here. At
            // mode 7 or below with decimal codes, the decimal code is first converted to hex and
            // checked in hex mode, because hexMode stays true.
            if (mode >= 8 || !hasSecret) {
                boolean hexadecimal = current.hexadecimalCodes;
                if (mode <= 7 && !hexadecimal) {
                    counterCode = DigitCodec.decimalToHex(counterCode);
                } else {
                    hexMode = hexadecimal;
                }
                // A counter whose check digit does not match gives -4016.
                if (!hasValidCheckDigit(counterCode, hexMode)) {
                    return -4016;
                }
            }
        }
        return 0;
    }

    /**
     * Compares the last character with the check digit that CheckCodec computes over all the
     * characters before it. The third argument is true for decimal input. Callers pass only
     * non-empty strings: the response has at least its expected length, and the counter code is
     * not blank.
     */
    private static boolean hasValidCheckDigit(String value, boolean hexMode) {
        char checkDigit = value.charAt(value.length() - 1);
        String body = value.substring(0, value.length() - 1);
        return checkDigit == (char) CheckCodec.computeCheckDigit(body.getBytes(), body.length(), !hexMode);
    }

    /**
     * The order of steps matters. At mode 8 and above, the counter's check digit is removed before
     * any decimal-to-hex conversion. At mode 7 or below, the last character is removed after the
     * conversion, which matches validateInput, where that check digit was verified on the
     * converted hex.
     */
    private static StringPair normalizeCodes(SessionState session, String responseCode, String counterCode) {
        if (session.counters.codeCheckDigit) {
            // The response check digit is always removed while the code is still in its original
            // digits, before it is converted.
            responseCode = responseCode.substring(0, responseCode.length() - 1);
        }
        if (!CryptoUtil.isBlank(counterCode) && session.counters.mode >= 8) {
            counterCode = counterCode.substring(0, counterCode.length() - 1);
        }
        if (!session.counters.hexadecimalCodes) {
            responseCode = DigitCodec.decimalToHex(responseCode);
            if (!CryptoUtil.isBlank(counterCode)) {
                counterCode = DigitCodec.decimalToHex(counterCode);
            }
        }
        String trimmedCounterCode = !CryptoUtil.isBlank(counterCode) && session.counters.mode <= 7
                ? counterCode.substring(0, counterCode.length() - 1)
                : counterCode;
        return new StringPair(responseCode, trimmedCounterCode);
    }

    /**
     * Without a password and without a key activation code, both codes are returned unchanged.
     * Otherwise the response is transformed and the counter code is decrypted under a 16-byte key
     * built from the secret.
     */
    private static ComputedValues computeValues(SessionState session, StringPair codes, CharSequence password,
            String keyActivationCode, boolean secondSlot) {
        String responseCode = codes.left;
        String counterCode = codes.right;
        if ((password != null && !password.toString().isEmpty() ? password.length() : 0)
                + (CryptoUtil.isBlank(keyActivationCode) ? 0 : keyActivationCode.length()) != 0) {
            // The key activation code comes first, followed by the password. For example, code
            // "AB" with password "pw" hashes the bytes of "ABpw". Only the first 16 bytes of the
            // digest are kept.
            String prefix = CryptoUtil.isBlank(keyActivationCode) ? "" : keyActivationCode;
            byte[] digest = CryptoUtil.hash((byte) 2,
                    new StringBuilder().append(prefix)
                    .append(password == null || password.toString().isEmpty() ? "" : (Object) password).toString()
                    .getBytes()).getOutput();
            byte[] secretKey = new byte[16];
            System.arraycopy(digest, 0, secretKey, 0, 16);
            CryptoUtil.wipe(digest);
            DataHolder counters = session.counters;
            String transformed;
            if (counters.mode <= 7) {
                // At mode 7 or below, the stored session key is overwritten in place using the
                // secret key. deriveKeyHalf later reads counters.key, so it sees the updated
                // value. The response is then transformed in 16-hex-character blocks, with the
                // second block only when the slot's flag is set.
                byte[] newKey = CryptoUtil.encrypt((byte) 2, (byte) 1, secretKey, null, counters.key).getOutput();
                System.arraycopy(newKey, 0, session.counters.key, 0, newKey.length);
                CryptoUtil.wipe(newKey);
                transformed = encryptSegment(responseCode, secretKey, (byte) 1, 0, 16);
                if (secondSlot ? session.counters.secondSlotTwoBlocks : session.counters.firstSlotTwoBlocks) {
                    transformed = transformed + encryptSegment(responseCode, secretKey, (byte) 1, 16, 16);
                }
            } else {
                // Above mode 7, the whole response is transformed in a single call with mode byte
                // 2 instead of in 16-character blocks.
                transformed = encryptSegment(responseCode, secretKey, (byte) 2, 0, responseCode.length());
            }
            responseCode = transformed;
            // The counter code is decrypted with the same secret key. If it is blank, the decoded
            // text is null and the status is 0.
            DecodedSequence decoded = decodeSequence(session, counterCode, secretKey, secondSlot);
            CryptoUtil.wipe(secretKey);
            if (decoded.errorCode != 0) {
                CryptoUtil.wipe(secretKey);
                return new ComputedValues(decoded.errorCode);
            }
            counterCode = decoded.text;
            CryptoUtil.wipe(secretKey);
            decoded.text = null;
        }
        return new ComputedValues(0, responseCode, counterCode);
    }

    /**
     * Takes the hex characters from offset up to offset+length, encrypts their bytes and returns
     * hex. For example, offset 16 with length 16 takes characters 16 to 31, which is 8 bytes.
     */
    private static String encryptSegment(String hex, byte[] key, byte mode, int offset, int length) {
        byte[] input = CryptoUtil.hexToBytes(hex.substring(offset, length + offset));
        byte[] output = CryptoUtil.encrypt((byte) 2, mode, key, null, input).getOutput();
        String result = CryptoUtil.bytesToHex(output);
        CryptoUtil.wipe(input);
        CryptoUtil.wipe(output);
        return result;
    }

    /**
     * A counter code is count length digits followed by an encrypted payload. Each length digit is
     * one hex character giving how many characters of the decrypted hex belong to one channel. The
     * returned text keeps the same lengths prefix in front of the decrypted slices, so
     * updateCounters can parse it in the same way.
     */
    private static DecodedSequence decodeSequence(SessionState session, String counterCode, byte[] key,
            boolean secondSlot) {
        boolean blank = CryptoUtil.isBlank(counterCode);
        String decoded = null;
        if (!blank) {
            int count;
            // For the second slot, one length digit is expected. For the first slot, one digit is
            // expected per active, non-secondary channel that has a counter.
            if (secondSlot) {
                count = 1;
            } else {
                DigitCodec[] channels = session.getChannels();
                count = 0;
                for (int index = 0; index < session.channelCount; index++) {
                    if (channels[index].active && !channels[index].secondary && channels[index].config.hasCounter) {
                        count = count + 1;
                    }
                }
            }
            if (counterCode.length() < count) {
                return new DecodedSequence(-4020);
            }
            String lengths = counterCode.substring(0, count);
            String payload = counterCode.substring(count);
            // An odd-length payload is padded with '0' so that it converts to whole bytes, and one
            // trailing character is cut from the decrypted hex further down.
            boolean padded = payload.length() % 2 != 0;
            byte[] payloadBytes = CryptoUtil.hexToBytes(padded ? payload + "0" : payload);
            byte mode = session.counters.mode;
            // At mode 7 or below, the payload must be exactly 32 bytes, which is 64 hex characters
            // or 63 before padding.
            if (mode <= 7 && payloadBytes.length != 32) {
                CryptoUtil.wipe(payloadBytes);
                return new DecodedSequence(-4020);
            }
            byte[] plain = CryptoUtil.encrypt((byte) 2, mode <= 7 ? (byte) 2 : (byte) 3, key, null, payloadBytes)
                    .getOutput();
            String plainHex = CryptoUtil.bytesToHex(plain);
            if (padded) {
                plainHex = plainHex.substring(0, plainHex.length() - 1);
            }
            StringBuffer buffer = new StringBuffer(lengths);
            int position = 0;
            int start = 0;
            while (position < count) {
                // Parses one length digit as hex. For example, lengths "32" with decrypted
                // "abcde..." produce "32abcde": three characters, then the next two.
                int end = Integer.parseInt("" + lengths.charAt(position), 16) + start;
                // If the lengths ask for more characters than were decrypted, mode 7 or below
                // returns the original counter code with status 0, and higher modes fail with
                // -4020.
                if (end > plainHex.length()) {
                    CryptoUtil.wipe(payloadBytes);
                    CryptoUtil.wipe(plain);
                    if (session.counters.mode <= 7) {
                        return new DecodedSequence(0, counterCode);
                    }
                    return new DecodedSequence(-4020);
                }
                buffer.append(plainHex.substring(start, end));
                position++;
                start = end;
            }
            decoded = buffer.toString();
            CryptoUtil.wipe(payloadBytes);
            CryptoUtil.wipe(plain);
        }
        return new DecodedSequence(0, decoded);
    }

    /**
     * Derives key material from the transformed response. The first 8 bytes always give the first
     * half. Both lock-out checks and the counter update must pass before the wrapped key is
     * written, so on any failure the slot's wrapped key keeps its previous content.
     */
    private static OperationResult buildResult(SessionState session, byte[] key, ComputedValues values,
            boolean hasSecret, boolean secondSlot, boolean keyProvided) {
        String responseCode = values.firstPart;
        String counterCode = values.secondPart;
        byte[] responseBytes = CryptoUtil.hexToBytes(responseCode);
        byte[] firstHalf = new byte[8];
        System.arraycopy(responseBytes, 0, firstHalf, 0, 8);
        byte[] firstKey = deriveKeyHalf(session, firstHalf, false);
        OperationResult lockout = checkLockout(firstKey, session);
        if (lockout != null) {
            CryptoUtil.wipe(responseBytes);
            CryptoUtil.wipe(firstHalf);
            CryptoUtil.wipe(firstKey);
            return lockout;
        }
        // Starts as zeros with the first half at the front. The second half is appended only in
        // the flagged-and-locked case below; otherwise the rest stays zero.
        byte[] fullKey = new byte[16];
        System.arraycopy(firstKey, 0, fullKey, 0, firstKey.length);
        if (session.hasFlaggedChannel() && session.isLocked()) {
            DataHolder slotCounters = session.counters;
            boolean reuseFirstHalf;
            // A slot without two response blocks has no second 8-byte block. In that case the
            // first block is reused and sent through the inverse derivation.
            if (secondSlot ? !slotCounters.secondSlotTwoBlocks : !slotCounters.firstSlotTwoBlocks) {
                reuseFirstHalf = true;
            } else {
                reuseFirstHalf = false;
            }
            byte[] secondHalf = new byte[8];
            if (!reuseFirstHalf) {
                System.arraycopy(responseBytes, 8, secondHalf, 0, 8);
            }
            byte[] secondKey = deriveKeyHalf(session, reuseFirstHalf ? firstHalf : secondHalf, reuseFirstHalf);
            OperationResult secondLockout = checkLockout(secondKey, session);
            if (secondLockout != null) {
                CryptoUtil.wipe(responseBytes);
                CryptoUtil.wipe(firstHalf);
                CryptoUtil.wipe(firstKey);
                CryptoUtil.wipe(fullKey);
                CryptoUtil.wipe(secondHalf);
                CryptoUtil.wipe(secondKey);
                return secondLockout;
            }
            System.arraycopy(secondKey, 0, fullKey, firstKey.length, secondKey.length);
            CryptoUtil.wipe(secondHalf);
            CryptoUtil.wipe(secondKey);
        }
        // Counters are raised only after every lock-out check has passed.
        int counterStatus = updateCounters(counterCode, session, hasSecret, secondSlot);
        if (counterStatus != 0) {
            CryptoUtil.wipe(responseBytes);
            CryptoUtil.wipe(firstHalf);
            CryptoUtil.wipe(firstKey);
            CryptoUtil.wipe(fullKey);
            return errorResult(counterStatus);
        }
        // The key, encrypted under the password key, is written into the buffer for the chosen
        // slot, and the other slot's buffer is left as it was.
        System.arraycopy(CryptoUtil.encrypt((byte) 3, (byte) 2, key, null, fullKey).getOutput(), 0,
                secondSlot ? session.settings.secondWrappedKey : session.settings.wrappedKey, 0, 16);
        BlockBuffer settings = session.settings;
        DataHolder counters = session.counters;
        // On success, both try counters are reset to the counts configured in the session's
        // counters.
        settings.remainingTries = counters.passwordTries;
        settings.remainingActivationTries = counters.activationCodeTries;
        settings.derivationKeyUsed = keyProvided;
        OperationResult result = resultWithState(0, session, 0);
        CryptoUtil.wipe(responseBytes);
        CryptoUtil.wipe(firstHalf);
        CryptoUtil.wipe(firstKey);
        CryptoUtil.wipe(fullKey);
        return result;
    }

    /**
     * The forward direction encrypts the block under counters.key, which is the key that
     * computeValues may have overwritten, using the serial-based vector. The inverse direction
     * decrypts instead, and at mode 7 or below it forces odd parity on every byte of the output.
     */
    private static byte[] deriveKeyHalf(SessionState session, byte[] block, boolean inverse) {
        byte[] serial = session.counters.serial.getBytes();
        // Eight-byte vector folded from the ten-character serial number
        byte[] iv = {serial[0], serial[1], serial[2], (byte) (serial[3] + serial[4]), (byte) (serial[5] + serial[6]),
                (byte) (serial[7] + serial[8]), serial[8], serial[9]};
        byte[] derived;
        if (inverse) {
            derived = CryptoUtil.decrypt((byte) 2, (byte) 2, session.counters.key, iv, block).getOutput();
            if (session.counters.mode <= 7) {
                DESParameters.setOddParity(derived);
            }
        } else {
            derived = CryptoUtil.encrypt((byte) 2, (byte) 2, session.counters.key, iv, block).getOutput();
        }
        return derived;
    }

    private static OperationResult checkLockout(byte[] derivedKey, SessionState session) {
        // Above mode 7, every derived half is accepted with verifyStatus 1. At mode 7 or below, a half
        // that the transform changes is a failure. A failure consumes one of the remaining tries
        // held in remainingActivationTries. With no tries left, a session whose lock-out flags are 0
        // is cleared and returns -4024 with verifyStatus 2. With nonzero flags, it continues with
        // verifyStatus 3. A null return means the caller should proceed.
        if (session.counters.mode < 8 && !isFixedPoint(derivedKey)) {
            // An unlocked session fails at once with -4023, without using up a try.
            if (session.isUnlocked()) {
                return errorResult(-4023);
            }
            DataHolder counters = session.counters;
            // A session configured with zero activation code tries also fails with -4023, and
            // nothing is counted.
            if (counters.activationCodeTries == 0) {
                return errorResult(-4023);
            }
            BlockBuffer settings = session.settings;
            byte remaining = settings.remainingActivationTries;
            if (remaining > 0) {
                // The decremented value is both stored and reported. For example, 3 remaining
                // tries becomes 2, and 2 is returned with -4023.
                return resultWithState(-4023, session, settings.remainingActivationTries = (byte) (remaining - 1));
            }
            if (counters.lockoutFlags == 0) {
                session.clearSensitiveData();
                session.settings.verifyStatus = 2;
                return resultWithState(-4024, session, 0);
            }
            settings.verifyStatus = 3;
        } else {
            session.settings.verifyStatus = 1;
        }
        return null;
    }

    /**
     * Returns true when every byte already has odd parity, so that setOddParity changes nothing.
     * The check runs on a copy, so the caller's array stays as it was. An empty array returns
     * true.
     */
    private static boolean isFixedPoint(byte[] data) {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        DESParameters.setOddParity(copy);
        for (int i = 0; i < data.length; i++) {
            if (data[i] != copy[i]) {
                CryptoUtil.wipe(copy);
                return false;
            }
        }
        CryptoUtil.wipe(copy);
        return true;
    }

    /**
     * The counter text must be in decodeSequence's format: one hex length digit per channel, then
     * the counter values. Only active channels with counters are used, the secondary ones for the
     * second slot and the primary ones otherwise, in the order the session lists them.
     */
    private static int updateCounters(String counterCode, SessionState session, boolean hasSecret,
            boolean secondSlot) {
        if (!CryptoUtil.isBlank(counterCode)) {
            byte[] channelIds = new byte[8];
            DigitCodec[] channels = session.getChannels();
            int count = 0;
            for (int index = 0; index < session.channelCount; index++) {
                if (channels[index].active && channels[index].config.hasCounter
                        && (secondSlot && channels[index].secondary || !secondSlot && !channels[index].secondary)) {
                    channelIds[count] = channels[index].id;
                    count = count + 1;
                }
            }
            // Fewer characters than the number of channels gives -4014.
            if (counterCode.length() < count) {
                return -4014;
            }
            String lengths = counterCode.substring(0, count);
            String counterValues = counterCode.substring(count);
            int position = 0;
            int start = 0;
            while (position < count) {
                // For example, "210AF" has lengths "21": the first channel gets "0A", which is 10,
                // and the second gets "F", which is 15.
                int end = Integer.parseInt("" + lengths.charAt(position), 16) + start;
                if (end > counterValues.length()) {
                    // At mode 7 or below with a secret, an overrun ends with success. Counters
                    // raised earlier in the loop keep their new values.
                    if (session.counters.mode <= 7 && hasSecret) {
                        return 0;
                    }
                    return -4014;
                }
                String counterHex = counterValues.substring(start, end);
                byte channelId = channelIds[position];
                long counterValue = Long.parseLong(counterHex, 16);
                // A counter is only raised, never lowered. A value equal to or below the stored
                // counter is ignored.
                if (counterValue > session.findChannel(channelId).counter) {
                    session.findChannel(channelId).counter = counterValue;
                }
                position++;
                start = end;
            }
        }
        return 0;
    }

    /**
     * Like activate, except that the static vector, the serial and the response code all come from
     * one message. The key activation code is passed on here, so it can count as a secret and is
     * hashed together with the password.
     */
    public static OperationResult activateFromMessage(String message, String counterCode, CharSequence password,
            String keyActivationCode, byte[] pin, int pinLength, byte[] derivationKey,
            boolean useDerivationKey, boolean secondSlot, String extraData, byte[] dynamicVector) {
        OperationResult result;
        try {
            OtpCalculator.validateArguments(pin, pinLength);
            ParsedInput parsed = parseMessage(message, password, keyActivationCode, dynamicVector);
            int status = parsed.errorCode;
            if (status != 0) {
                return errorResult(status);
            }
            result = performActivation(parsed.serial, parsed.responseCode, counterCode, password, keyActivationCode,
                    pin, pinLength, derivationKey, useDerivationKey, secondSlot, extraData,
                    parsed.staticVector, dynamicVector);
        } catch (SdkException e) {
            result = errorResult(e.getErrorCode());
        } catch (Exception e) {
            result = exceptionResult(-4999, e);
        }
        return result;
    }

    private static OperationResult errorResult(int errorCode) {
        return new OperationResult(errorCode);
    }

    private static OperationResult exceptionResult(int errorCode, Throwable cause) {
        return new OperationResult(-4999, cause);
    }

    /**
     * Returns the session's current verify status and its serialized state. The third argument is
     * reported as the remaining tries.
     */
    private static OperationResult resultWithState(int errorCode, SessionState session, int remainingTries) {
        return new OperationResult(errorCode, session.settings.verifyStatus, ModelFactory.serialize(session),
                remainingTries);
    }

    /**
     * First checks the message with CheckCodec. It then applies the same dynamic-vector length
     * rules as activate, based on the message's fourth character. Finally it limits the password
     * and key activation code together to 512 characters, giving -4022.
     */
    private static ParsedInput parseMessage(String message, CharSequence password, String keyActivationCode,
            byte[] dynamicVector) {
        int status = CheckCodec.checkMessage(message);
        if (status == 0) {
            if ((byte) (message.charAt(3) - 48) <= 7 ? dynamicVector != null && dynamicVector.length != 56
                    : dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 306)) {
                status = -4005;
            } else if ((password != null && !password.toString().isEmpty() ? password.length() : 0)
                    + (CryptoUtil.isBlank(keyActivationCode) ? 0 : keyActivationCode.length()) > 512) {
                status = -4022;
            } else {
                status = 0;
            }
        }
        if (status != 0) {
            return new ParsedInput(status);
        }
        try {
            byte[] vector = CheckCodec.decodeMessage(message);
            // The second decoded byte selects the serial layout. At 7 or below, the serial field
            // has 14 characters and the serial digits sit at odd offsets; above 7, it has 7 plain
            // characters.
            byte version = vector[1];
            int step;
            if (version <= 7) {
                step = 2;
            } else {
                step = 1;
            }
            int shift = version <= 7 ? 1 : 0;
            // The message starts with the vector as hex, two characters per byte. For example, a
            // 56-byte vector with version 5 puts the serial field at characters 112 to 125, reads
            // characters 113, 115 up to 125, and starts the response code at 126.
            int serialStart = vector.length << 1;
            int serialSpan = step * 7;
            int length = message.length();
            int serialEnd = serialStart + serialSpan;
            if (length < serialEnd) {
                throw new SdkException(-4018);
            }
            String serialField = message.substring(serialStart, serialEnd);
            StringBuffer buffer = new StringBuffer();
            // Older versions interleave the serial digits with filler characters
            for (int offset = 0; offset < serialSpan; offset += step) {
                buffer.append(serialField.charAt(offset + shift));
            }
            String serial = buffer.toString();
            int codeOffset = 7 * (vector[1] > 7 ? 1 : 2);
            int codeStart = (vector.length << 1) + codeOffset;
            if (message.length() < codeStart) {
                throw new SdkException(-4018);
            }
            // The response code is everything after the serial field. It may be empty, and
            // validateInput then rejects it with -4012.
            String code = message.substring(codeStart);
            return new ParsedInput(status, vector, serial, code);
        } catch (SdkException e) {
            // -4018 and any other SdkException from decoding become an error-only ParsedInput
            // instead of being thrown.
            return new ParsedInput(e.getErrorCode());
        }
    }

    /**
     * Carries a status and the decoded counter text. The text is null when there was no counter
     * code or on failure.
     */
    static final class DecodedSequence {
        int errorCode;
        String text;

        public DecodedSequence(int errorCode) {
            this(-4020, null);
        }

        public DecodedSequence(int errorCode, String text) {
            this.errorCode = errorCode;
            this.text = text;
        }
    }

    /**
     * firstPart is the response code in hex, transformed when a secret was given. secondPart is
     * the counter text in decodeSequence's format, or null. performActivation sets both to null
     * after use.
     */
    static final class ComputedValues {
        int errorCode;
        String firstPart;
        String secondPart;

        public ComputedValues(int errorCode) {
            this(errorCode, null, null);
        }

        public ComputedValues(int errorCode, String firstPart, String secondPart) {
            this.errorCode = errorCode;
            this.firstPart = firstPart;
            this.secondPart = secondPart;
        }
    }

    /**
     * left is the response code and right the counter code, both in hex with their check digits
     * removed.
     */
    static final class StringPair {
        String left;
        String right;

        public StringPair(String left, String right) {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Holds the decoded static vector. It is set only when the error code is 0.
     */
    static final class KeyMaterial {
        int errorCode;
        byte[] staticVector;

        public KeyMaterial(int errorCode) {
            this(errorCode, null);
        }

        public KeyMaterial(int errorCode, byte[] staticVector) {
            this.errorCode = errorCode;
            this.staticVector = staticVector;
        }
    }

    /**
     * Holds the parts of a parsed message. The serial always has seven characters here, so
     * loadSession adds the stored three-character prefix.
     */
    static final class ParsedInput {
        int errorCode;
        byte[] staticVector;
        String serial;
        String responseCode;

        public ParsedInput(int errorCode) {
            this(errorCode, null, null, null);
        }

        public ParsedInput(int errorCode, byte[] staticVector, String serial, String responseCode) {
            this.errorCode = errorCode;
            this.staticVector = staticVector;
            this.serial = serial;
            this.responseCode = responseCode;
        }
    }
}
