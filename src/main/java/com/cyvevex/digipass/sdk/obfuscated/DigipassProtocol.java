/*
 * Handles a token's activation and message flows over a session loaded from static and dynamic
 * vectors. activate reads a hex model, unwraps the session key and checks it against a stored
 * 3-byte value, then stores it wrapped under a password-derived key. It has SignatureEngine build
 * the activation request and leaves the session at verify status 4. completeActivation needs that
 * status 4: it unwraps the response keys, wraps them again under new keys and sets status 1.
 * createActivationRequest builds an outgoing message from the extra key, decryptMessage and
 * generateOtp consume incoming ones, and openMessage and validateSession are the checks they
 * share. Every public method returns an SdkException's code, or -4999 for any other exception.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import core.common.array.util.ByteUtils;
import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.models.ModelFactory;
import com.cyvevex.digipass.sdk.models.ResponseCodes;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SessionState;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.tables.lookup.LookupTable;
import app.sdk.result.ActivationResult;
import app.sdk.result.OperationResult;
import app.sdk.result.SignatureResult;
import app.sdk.result.SignedOutput;
import app.sdk.result.SignedResult;
import app.sdk.result.TransactionInfo;

public final class DigipassProtocol {
    /**
     * The four 4-byte parts are copied in order A, B, C, D into the 16-byte key that activate uses
     * when the session counters are not verified. The assembled copy is wiped right after use.
     */
    private static final byte[] keyPartA = {(byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private static final byte[] keyPartB = {(byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private static final byte[] keyPartC = {(byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private static final byte[] keyPartD = {(byte) 0, (byte) 0, (byte) 0, (byte) 0};

    /**
     * Private, so the class is used only through its static methods.
     */
    private DigipassProtocol() {
    }

    /**
     * Needs subType 0 and a target from 0 to 2. The DSN comes from the model's tail (kind 1) or
     * from patchUrl as hex. If neither is present the result is -4001, and if both are present
     * they must agree, else -4073.
     */
    public static TransactionInfo activate(ActivationInfo activationInfo, String patchUrl, String password, byte target, long timeout) {
        try {
            if (activationInfo == null) {
                throw new SdkException(-4067);
            } else if (activationInfo.subType != 0) {
                throw new SdkException(-4070);
            } else if (target < (byte) 0 || target > (byte) 2) {
                throw new SdkException(-4072);
            } else {
                ActivationBlocks.ActivationKeys keys = new ActivationBlocks.ActivationKeys();
                // Model layout: byte 0 is the kind, the encrypted key starts at offset 17, the key
                // check at 36 and any tail at 39. A model too short for these offsets throws, and
                // the outer catch reports that as -4999.
                byte[] model = CryptoUtil.hexToBytes(activationInfo.model);
                byte kind = model[0];
                System.arraycopy(model, 17, keys.encryptedKey, 0, keys.encryptedKey.length);
                System.arraycopy(model, 36, keys.keyCheck, 0, keys.keyCheck.length);
                // Kind 1 carries the DSN itself in the tail and kind 2 carries a check patch. Any
                // other kind leaves both null, so the DSN must then come from patchUrl.
                if (kind == (byte) 1) {
                    byte[] seed = new byte[(model.length - 39)];
                    keys.dsn = seed;
                    System.arraycopy(model, 39, seed, 0, seed.length);
                } else if (kind == (byte) 2) {
                    byte[] checkPatch = new byte[(model.length - 39)];
                    keys.checkPatch = checkPatch;
                    System.arraycopy(model, 39, checkPatch, 0, checkPatch.length);
                }
                byte[] dsn = keys.dsn;
                if (patchUrl == null && dsn == null) {
                    throw new SdkException(-4001);
                } else if (patchUrl != null && dsn != null && !patchUrl.equals(CryptoUtil.bytesToHex(dsn))) {
                    throw new SdkException(-4073);
                } else {
                    if (dsn == null) {
                        dsn = CryptoUtil.hexToBytes(patchUrl);
                    }
                    CipherHelper.applyPatch(dsn, keys.checkPatch);
                    SessionState session = ChallengeResponder.loadSession(dsn, null, activationInfo.name);
                    byte[] rawState;
                    // A session whose counters are not pending skips all key work and ends with
                    // -4075.
                    if (session.counters.pending) {
                        session.settings.activationStarted = true;
                        byte[] basePatch = session.counters.key;
                        // Verified counters get the raw state from the table cipher in runCipher.
                        // Otherwise the base key is unwrapped under the static key assembled from
                        // the four parts.
                        if (session.counters.verified) {
                            rawState = runCipher(basePatch);
                        } else {
                            byte[] key = new byte[16];
                            System.arraycopy(keyPartA, 0, key, 0, 4);
                            System.arraycopy(keyPartB, 0, key, 4, 4);
                            System.arraycopy(keyPartC, 0, key, 8, 4);
                            System.arraycopy(keyPartD, 0, key, 12, 4);
                            rawState = CipherHelper.transform(true, key, basePatch, (byte) 1);
                            CryptoUtil.wipe(key);
                        }
                        // Binding the raw state to the session serial means a model made for
                        // another serial gives a different key. Each step's input is wiped as soon
                        // as the next value exists.
                        byte[] derivedA = CipherHelper.combine(rawState, session.counters.serial.getBytes());
                        CryptoUtil.wipe(rawState);
                        // Unwraps the model's encrypted key; transform with true wraps and with
                        // false unwraps, as the pair at 92 and 160 shows. The result stays in
                        // settings.ready until it is wrapped again.
                        byte[] sessionKey = CipherHelper.transform(false, derivedA, keys.encryptedKey, (byte) 1);
                        CryptoUtil.wipe(derivedA);
                        session.settings.ready = sessionKey;
                        byte[] iv = new byte[16];
                        byte[] rawVerify = CryptoUtil.generateMac((byte) 3, (byte) 1, sessionKey, null, iv).getOutput();
                        // The first three MAC bytes must match the stored key check
                        byte[] derivedB = new byte[3];
                        System.arraycopy(rawVerify, 0, derivedB, 0, 3);
                        // A mismatch means the unwrapped key is not the one the model was made
                        // for, so activation stops with -4074 before anything is stored.
                        if (!ByteUtils.secureEquals(derivedB, keys.keyCheck)) {
                            throw new SdkException(-4074);
                        }
                        // The session key is kept only wrapped under the password-derived key. The
                        // clear copy in ready is wiped before the session is serialized for
                        // signing, so it never reaches the signed state.
                        byte[] patch = CipherHelper.deriveTokenKey(session, password);
                        session.settings.protectedKey = CipherHelper.transform(true, patch, session.settings.ready, (byte) 2);
                        CryptoUtil.wipe(session.settings.ready);
                        session.settings.owner = detectPlatform(target);
                        session.settings.verifyStatus = (byte) 1;
                        // The session is serialized at status 1 and signed. On success the updated
                        // payload is reloaded against the DSN and raised to status 4, the only
                        // status completeActivation accepts.
                        SignedResult result = SignatureEngine.sign(dsn, ModelFactory.serialize(session), timeout, 100, null, 0, patch, true, activationInfo.serial, password);
                        CryptoUtil.wipe(patch);
                        if (result.getReturnCode() == 0) {
                            String activationRequest = result.getResponse();
                            session = ModelFactory.load(dsn, result.getUpdatedPayload());
                            session.settings.verifyStatus = (byte) 4;
                            byte[] patchedState = ModelFactory.serialize(session);
                            TransactionInfo info = new TransactionInfo(0, session.settings.verifyStatus, dsn, patchedState, activationRequest);
                            // Sensitive data is cleared only after the state has been serialized
                            // into the returned TransactionInfo.
                            session.clearSensitiveData();
                            return info;
                        }
                        throw new SdkException(result.getReturnCode());
                    }
                    throw new SdkException(-4075);
                }
            }
        } catch (SdkException e) {
            return new TransactionInfo(e.getErrorCode());
        } catch (Exception e2) {
            return new TransactionInfo(-4999, e2);
        }
    }

    /**
     * Loads the session from both vectors. It then requires the counters to be pending (-4075) and
     * the stored serial to equal activationInfo.name (-4076). The null check and the password
     * check come first, so no load happens for those errors.
     */
    private static SessionState validateSession(byte[] staticVector, byte[] dynamicVector, ActivationInfo activationInfo, String password) throws SdkException {
        if (activationInfo == null) {
            throw new SdkException(-4067);
        } else if (CryptoUtil.isNullOrEmpty(password)) {
            throw new SdkException(-4064);
        } else {
            SessionState session = ModelFactory.load(staticVector, dynamicVector);
            if (!session.counters.pending) {
                throw new SdkException(-4075);
            } else if (session.counters.serial.equals(activationInfo.name)) {
                return session;
            } else {
                throw new SdkException(-4076);
            }
        }
    }

    /**
     * Accepts a null activationInfo or subType 1. A null value gets past this check, but
     * validateSession, called through openMessage, then fails it with -4067.
     */
    public static OperationResult completeActivation(byte[] staticVector, byte[] dynamicVector, ActivationInfo activationInfo, byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, String password) {
        SessionState session = null;
        byte[] check = null;
        byte[] passwordKey = null;
        byte[] payload = null;
        try {
            OtpCalculator.validateArguments(pin, pinLength);
            if (activationInfo == null || activationInfo.subType == 1) {
                session = openMessage(staticVector, dynamicVector, activationInfo, password, false);
                // Only a session left at status 4 by activate can be completed; any other status
                // gives -4031.
                if (session.settings.verifyStatus == 4) {
                    ActivationBlocks.ResponseData response = new ActivationBlocks.ResponseData();
                    // Reads the model that openMessage has just decrypted in place. Byte 0 is the
                    // mode, the password check starts at 1, the key type is at 5 and the encrypted
                    // key starts at 6. Mode 0 adds an extra key type at 22 and the extra key from
                    // 23.
                    byte[] tlv = CryptoUtil.hexToBytes(activationInfo.model);
                    byte encryptionMode = tlv[0];
                    System.arraycopy(tlv, 1, response.passwordCheck, 0, response.passwordCheck.length);
                    response.keyType = tlv[5];
                    System.arraycopy(tlv, 6, response.encryptedKey, 0, response.encryptedKey.length);
                    if (encryptionMode == 0) {
                        response.hasExtraKey = true;
                        response.extraKeyType = tlv[22];
                        System.arraycopy(tlv, 23, response.encryptedExtraKey, 0, response.encryptedExtraKey.length);
                    }
                    // The check computed from the session's check data and the password must equal
                    // the response's copy; a wrong password gives -4077.
                    check = PasswordChecker.authenticateCheck(session, session.checkData, password, false);
                    if (ByteUtils.secureEquals(check, response.passwordCheck)) {
                        passwordKey = CipherHelper.deriveTokenKey(session, password);
                        // Reverses the wrap done in activate, putting the clear session key back
                        // in ready so it can unwrap the response keys.
                        session.settings.ready = CipherHelper.transform(false, passwordKey, session.settings.protectedKey, (byte) 2);
                        OtpCalculator.AuthResult result = ChallengeResponder.obtainKey(session, pin, pinLength, derivationKey, useDerivationKey, password);
                        if (result.getReturnCode() == 0) {
                            payload = result.data;
                            session.settings.unwrappedKey = CipherHelper.transform(false, session.settings.ready, response.encryptedKey, (byte) 1);
                            // The main key is re-wrapped under the authentication payload, while
                            // the extra key is re-wrapped under passwordKey, derived from the password.
                            session.settings.wrappedKey = CipherHelper.transform(true, payload, session.settings.unwrappedKey, (byte) 2);
                            // The response's flag is copied into settings and tested in one step.
                            // Without an extra key, the two extra-key fields in settings are not
                            // assigned.
                            if (session.settings.hasExtraKey = response.hasExtraKey) {
                                session.settings.unwrappedExtraKey = CipherHelper.transform(false, session.settings.ready, response.encryptedExtraKey, (byte) 1);
                                session.settings.wrappedExtraKey = CipherHelper.transform(true, passwordKey, session.settings.unwrappedExtraKey, (byte) 2);
                            }
                            session.settings.verifyStatus = 1;
                            session.settings.keyType = response.keyType;
                            session.settings.extraKeyType = response.extraKeyType;
                            // The try counter starts from the counters' passwordTries value each
                            // time activation completes.
                            session.settings.remainingTries = session.counters.passwordTries;
                            // pinChanged records whether a password (pin) was set.
                            session.settings.pinChanged = !CryptoUtil.isEmpty(pin);
                            byte[] state = ModelFactory.serialize(session);
                            OperationResult activated = new OperationResult(0, session.settings.verifyStatus, state, 0);
                            activated.setStaticVector(staticVector);
                            return activated;
                        }
                        throw new SdkException(result.getReturnCode());
                    }
                    throw new SdkException(-4077);
                }
                throw new SdkException(-4031);
            }
            throw new SdkException(-4070);
        } catch (SdkException e) {
            return new OperationResult(e.getErrorCode());
        } catch (Exception e) {
            return new OperationResult(-4999, e);
        } finally {
            CryptoUtil.wipe(check);
            CryptoUtil.wipe(passwordKey);
            CryptoUtil.wipe(payload);
            if (session != null) {
                session.clearSensitiveData();
            }
        }
    }

    /**
     * subTypes 0 and 1 are rejected here, and a null activationInfo passes this check. Success
     * requires the extra key and a busy session, and it returns the model that openMessage
     * rewrote.
     */
    public static SignatureResult decryptMessage(byte[] staticVector, byte[] dynamicVector, ActivationInfo activationInfo, String password) {
        try {
            if (activationInfo != null && (activationInfo.subType == 0 || activationInfo.subType == 1)) {
                throw new SdkException(-4070);
            }
            SessionState session = openMessage(staticVector, dynamicVector, activationInfo, password, true);
            if (session.isBusy()) {
                SignatureResult result = new SignatureResult(0, activationInfo.model);
                session.clearSensitiveData();
                return result;
            }
            throw new SdkException(-4031);
        } catch (SdkException e) {
            return new SignatureResult(e.getErrorCode());
        } catch (Exception e) {
            return new SignatureResult(-4999, e);
        }
    }

    /**
     * The session that validateSession returns is not kept. The call is made only for its checks,
     * and the raw vectors are passed on to SignatureEngine.calculate.
     */
    public static SignedOutput generateOtp(byte[] staticVector, byte[] dynamicVector, ActivationInfo activationInfo, byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, long timeShift, int channelId, String password, byte clientScore, boolean useClientScore) {
        try {
            OtpCalculator.validateArguments(pin, pinLength);
            validateSession(staticVector, dynamicVector, activationInfo, password);
            // Only subTypes 3 and 1 are accepted, and their flags must be nonzero, else -4085.
            if (activationInfo.subType == 3 || activationInfo.subType == 1) {
                if (activationInfo.flags == 0) {
                    throw new SdkException(-4085);
                }
                CryptoResult result = CryptoUtil.hash((byte) 3, CryptoUtil.hexToBytes(activationInfo.owner));
                // A hash failure is rethrown as a plain Exception with the code as its message, so
                // the caller sees -4999 rather than the hash's code.
                if (result.getReturnCode() != 0) {
                    throw new Exception("" + result.getReturnCode());
                }
                byte[] output = result.getOutput();
                // The processed owner bytes are split into four 8-byte data fields at offsets 0, 8,
                // 16 and 24, so the output must hold at least 32 bytes.
                String[] dataFields = new String[4];
                byte[] segment = new byte[8];
                for (int i = 0; i < 4; i++) {
                    // i << 3 is i * 8, so for example i = 2 copies bytes 16 to 23. Each field
                    // becomes 16 hex characters, and reusing segment is fine because each hex
                    // string is built fresh.
                    System.arraycopy(output, i << 3, segment, 0, 8);
                    dataFields[i] = CryptoUtil.bytesToHex(segment);
                }
                return SignatureEngine.calculate(staticVector, dynamicVector, timeShift, channelId, pin, pinLength, derivationKey, useDerivationKey, null, false, dataFields, true, password, null, false, clientScore, useClientScore);
            }
            throw new SdkException(-4070);
        } catch (SdkException e) {
            return new SignedOutput(e.getErrorCode());
        } catch (Exception e) {
            return new SignedOutput(-4999, e);
        }
    }

    /**
     * Checks run in order: password (-4064), mode 0 or 1 (-4085), empty data (-4082), non-hex
     * data (-4084), then odd length or more than 1024 chars (-4083). The 1024-char limit is
     * 512 bytes.
     */
    public static ActivationResult createActivationRequest(byte[] staticVector, byte[] dynamicVector, String data, byte encryptionMode, String password) {
        try {
            if (CryptoUtil.isNullOrEmpty(password)) {
                throw new SdkException(-4064);
            } else if (encryptionMode != 0 && encryptionMode != 1) {
                throw new SdkException(-4085);
            } else if (CryptoUtil.isNullOrEmpty(data)) {
                throw new SdkException(-4082);
            } else if (CryptoUtil.isHexString(data)) {
                byte[] encryptionKey;
                byte[] signingKey;
                if (data.length() % 2 == 0 && data.length() <= 1024) {
                    SessionState session = ModelFactory.load(staticVector, dynamicVector);
                    // Both modes need an extra key in the session; without one the result is
                    // -4079.
                    if (session.settings.hasExtraKey) {
                        // A random 8-byte value, written as 16 hex characters, becomes the serial
                        // of the new message.
                        String serial = CryptoUtil.bytesToHex(CryptoUtil.randomBytes(8).getOutput());
                        ActivationInfo result = new ActivationInfo();
                        result.kind = 0;
                        result.subType = 36;
                        result.name = session.counters.serial;
                        result.serial = serial;
                        result.model = data;
                        result.active = false;
                        result.version = null;
                        // Mode 0 leaves the data in the clear, with flags 0 and the owner encoded
                        // straight from it.
                        if (encryptionMode == 0) {
                            result.flags = 0;
                            result.owner = CipherHelper.encodeMessage(result);
                        } else {
                            result.flags = 1;
                            byte[] rawBase = new byte[16];
                            int[] defaultCode = new int[]{48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};
                            for (int i = 0; i < 16; i++) {
                                rawBase[i] = (byte) defaultCode[i];
                            }
                            // version holds a fixed 16-character value built from the code table.
                            // This lets the cipher and the first encoding see a version until
                            // computeSignature replaces it at the end.
                            result.version = new String(rawBase);
                            byte[] extraKey = CipherHelper.unwrapExtraKey(session, password);
                            // Two labels derive separate encryption and signing keys from one
                            // extra key. The extra key is wiped only after both have been derived.
                            encryptionKey = CipherHelper.combine(extraKey, ResponseCodes.encryptionLabel);
                            result.model = CipherHelper.cipherModel(true, result, encryptionKey);
                            result.active = true;
                            CryptoUtil.wipe(encryptionKey);
                            // The owner is encoded before signing because computeSignature reads
                            // the message. It is encoded again after signing so it carries the
                            // final version.
                            result.owner = CipherHelper.encodeMessage(result);
                            signingKey = CipherHelper.combine(extraKey, ResponseCodes.secretLabel);
                            CryptoUtil.wipe(extraKey);
                            result.version = CipherHelper.computeSignature(result, signingKey);
                            CryptoUtil.wipe(signingKey);
                            result.owner = CipherHelper.encodeMessage(result);
                        }
                        return new ActivationResult(0, result);
                    }
                    throw new SdkException(-4079);
                }
                throw new SdkException(-4083);
            } else {
                throw new SdkException(-4084);
            }
        } catch (SdkException e) {
            return new ActivationResult(e.getErrorCode());
        } catch (Exception e) {
            return new ActivationResult(-4999, e);
        }
    }

    /**
     * extraKey selects the extra-key derivation and the protected labels. It requires hasExtraKey
     * (-4079 otherwise). The model is rewritten in place and marked inactive.
     */
    private static SessionState openMessage(byte[] staticVector, byte[] dynamicVector, ActivationInfo activationInfo, String password, boolean extraKey) throws Exception {
        SessionState session = validateSession(staticVector, dynamicVector, activationInfo, password);
        if (extraKey && !session.settings.hasExtraKey) {
            throw new SdkException(-4079);
        } else {
            // The choice of key and labels follows one flag, so messages opened with the extra key
            // can't be opened with the session key, or the reverse.
            byte[] secret = extraKey ? CipherHelper.unwrapExtraKey(session, password) : CipherHelper.unwrapSessionKey(session, password);
            byte[] signatureLabel = extraKey ? ResponseCodes.protectedBlockLabel : ResponseCodes.blockLabel;
            byte[] modelLabel = extraKey ? ResponseCodes.protectedModelLabel : ResponseCodes.modelLabel;
            byte[] signatureKey = CipherHelper.combine(secret, signatureLabel);
            // The signature key is wiped right after the signature check. The secret is wiped once
            // both labelled keys have been derived from it.
            CipherHelper.checkSignature(activationInfo, signatureKey);
            CryptoUtil.wipe(signatureKey);
            // A second label gives a model key separate from the signature key, derived from the
            // same secret.
            byte[] modelKey = CipherHelper.combine(secret, modelLabel);
            CryptoUtil.wipe(secret);
            activationInfo.model = CipherHelper.cipherModel(false, activationInfo, modelKey);
            activationInfo.active = false;
            CryptoUtil.wipe(modelKey);
            return session;
        }
    }

    /**
     * The twelve table references are read under the class lock so a call sees them together.
     * combineTables then runs outside the lock, using the references it obtained. A
     * DigipassTableCache instance is made and discarded before the static getters are read.
     */
    private static byte[] runCipher(byte[] stateKey) {
        new DigipassTableCache();
        LookupTable tableA;
        byte[][][][] tableC;
        byte[][][][] tableD;
        byte[][][][][] tableE;
        byte[][][][][] tableF;
        byte[][][][][][] tableG;
        byte[][][][][] tableH;
        byte[][][][][][] tableI;
        byte[][][][] tableJ;
        byte[][][][][] tableK;
        LookupTable tableB;
        byte[][][][] tableL;
        synchronized (DigipassProtocol.class) {
            tableA = DigipassTableCache.getTableA();
            tableC = DigipassTableCache.getTableC();
            tableD = DigipassTableCache.getTableD();
            tableE = DigipassTableCache.getTableE();
            tableF = DigipassTableCache.getTableF();
            tableG = DigipassTableCache.getTableG();
            tableH = DigipassTableCache.getTableH();
            tableI = DigipassTableCache.getTableI();
            tableJ = DigipassTableCache.getTableJ();
            tableK = DigipassTableCache.getTableK();
            tableB = DigipassTableCache.getTableB();
            tableL = DigipassTableCache.getTableL();
        }
        return CryptoUtil.combineTables(tableA, tableC, tableD, tableE, tableF, tableG, tableH, tableI, tableJ, tableK, tableB, tableL, stateKey).getOutput();
    }

    /**
     * Builds a class name from the 32 character codes, which fill the 32-byte buffer exactly. new
     * String decodes it with the platform's default charset.
     */
    private static String getSecondaryClassName() {
        byte[] className = new byte[32];
        int[] code = new int[]{106, 97, 118, 97, 120, 46, 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 109, 105, 100, 108, 101, 116, 46, 77, 73, 68, 108, 101, 116};
        for (int i = 0; i < code.length; i++) {
            className[i] = (byte) code[i];
        }
        return new String(className);
    }

    /**
     * Returns 15 when the first probe class is missing and the second is present. It returns 1
     * when both are missing or any other Throwable is thrown. Otherwise the first class exists and
     * the result is 9 for deviceType 2 and 7 for any other type; for example, deviceType 0 gives
     * 7.
     */
    private static byte detectPlatform(byte deviceType) {
        Throwable e;
        try {
            try {
                byte[] probe = new byte[20];
                int[] primaryClassCodes = new int[]{97, 110, 100, 114, 111, 105, 100, 46, 97, 112, 112, 46, 65, 99, 116, 105, 118, 105, 116, 121};
                // The 20 codes fill the 20-byte probe exactly, so the name has no trailing bytes.
                for (int i = 0; i < 20; i++) {
                    probe[i] = (byte) primaryClassCodes[i];
                }
                Class.forName(new String(probe));
            } catch (ClassNotFoundException e2) {
                try {
                    Class.forName(getSecondaryClassName());
                    return (byte) 15;
                } catch (ClassNotFoundException e3) {
                    e = e3;
                }
                return (byte) 1;
            }
        } catch (Throwable th) {
            e = th;
            return (byte) 1;
        }
        if (deviceType == (byte) 2) {
            return (byte) 9;
        }
        return (byte) 7;
    }
}
