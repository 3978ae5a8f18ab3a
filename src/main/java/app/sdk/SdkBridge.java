/*
 * Exposes static entry points that hand their arguments straight to SDK classes, adding fixed
 * null, false or (byte)0 arguments where the SDK signatures take more. Most calls come in pairs: a
 * text variant converts a CharSequence secret with String.getBytes(), which uses the platform
 * default charset, calls its byte variant with the CharSequence length, then passes the byte copy
 * to CryptoUtil.wipe. hash, encrypt and decrypt instead translate CryptoResult return codes into
 * the codes put in ApiResult. No state is kept between calls.
 */
package app.sdk;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.obfuscated.ChallengeResponder;
import com.cyvevex.digipass.sdk.obfuscated.DigipassProtocol;
import com.cyvevex.digipass.sdk.obfuscated.MessageDecoder;
import com.cyvevex.digipass.sdk.obfuscated.OtpCalculator;
import com.cyvevex.digipass.sdk.obfuscated.SignatureEngine;
import com.cyvevex.digipass.sdk.obfuscated.TokenProperties;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;

import app.sdk.result.ActivationResult;
import app.sdk.result.ApiResult;
import app.sdk.result.ComputeResult;
import app.sdk.result.DeviceInfo;
import app.sdk.result.EncryptedOutput;
import app.sdk.result.OperationResult;
import app.sdk.result.ServiceResult;
import app.sdk.result.SignatureResult;
import app.sdk.result.SignedOutput;
import app.sdk.result.SignedResult;
import app.sdk.result.TransactionInfo;

/**
 * SdkBridge — thin wrapper around the com.cyvevex.digipass.sdk calls.
 *
 * CharSequence inputs are converted to bytes, passed on together with their
 * character length, and the byte copies are wiped after the call.
 */
public final class SdkBridge {

    /**
     * Any code from CryptoUtil.hash that is not listed is mapped to -4999, so callers only ever see 0,
     * -4055, -4051 or -4999.
     */
    public static ApiResult hash(byte algorithm, byte[] data) {
        CryptoResult result = CryptoUtil.hash(algorithm, data);
        int code;
        // A code listed by encrypt and decrypt but not here, such as -4203, falls to default, so
        // hash returns -4999 for it.
        switch (result.getReturnCode()) {
            case 0:     code = 0;     break;
            case -4205: code = -4055; break;
            case -4201: code = -4051; break;
            default:    code = -4999; break;
        }
        // The mapped code is returned together with result.getOutput(), which is passed through unchanged.
        return new ApiResult(code, result.getOutput());
    }

    public static OperationResult computeFromText(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info, CharSequence text, String salt) {

        // textLength counts UTF-16 chars while textBytes uses the default charset, so they differ
        // for characters that encode to several bytes: "é" under UTF-8 is one char but two bytes.
        byte[] textBytes   = text != null ? text.toString().getBytes() : null;
        int    textLength  = text != null ? text.length() : 0;

        OperationResult result = computeFromBytes(staticVector, dynamicVector, info, textBytes, textLength, salt);
        // CryptoUtil.wipe receives the byte copy even when text was null, in which case it gets null.
        CryptoUtil.wipe(textBytes);
        return result;
    }

    public static OperationResult computeFromBytes(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info,
            byte[] input, int length, String salt) {
        // After input and length the SDK call takes two more arguments, fixed at null and false,
        // and then salt.
        return DigipassProtocol.completeActivation(staticVector, dynamicVector, info, input, length, null, false, salt);
    }

    public static TransactionInfo createChallenge(
            ActivationInfo info, String key, String keyB64, byte flags, long tick) {
        // flags and tick reach activate unchanged, and its TransactionInfo is returned as is.
        return DigipassProtocol.activate(info, key, keyB64, flags, tick);
    }

    public static DeviceInfo getDeviceInfo(String token) {
        return MessageDecoder.decode(token);
    }

    public static ComputeResult computeWithTag(
            byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordLength, String extraData) {
        // passwordLength is passed as given, with no check against password.length.
        return OtpCalculator.checkPin(staticVector, dynamicVector, password, passwordLength, extraData);
    }

    public static ComputeResult computeWithTagText(
            byte[] staticVector, byte[] dynamicVector, CharSequence password, String extraData) {

        // A null password becomes null bytes with length 0, and both go on to computeWithTag.
        byte[] passwordBytes  = password != null ? password.toString().getBytes() : null;
        int    passwordLength = password != null ? password.length() : 0;

        ComputeResult result = computeWithTag(staticVector, dynamicVector, passwordBytes, passwordLength, extraData);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static OperationResult signWithTexts(
            String base, String seed, String alias, String data, CharSequence text1,
            CharSequence text2, String salt, byte[] key) {

        // Only text2 is converted and wiped; text1 goes on as a CharSequence.
        byte[] text2Bytes  = text2 != null ? text2.toString().getBytes() : null;
        int    text2Length = text2 != null ? text2.length() : 0;

        OperationResult result = signWithBytes(base, seed, alias, data, text1, text2Bytes, text2Length, salt, key);
        CryptoUtil.wipe(text2Bytes);
        return result;
    }

    public static OperationResult signWithBytes(
            String base, String seed, String alias, String data, CharSequence text,
            byte[] context, int contextLength, String salt, byte[] key) {
        // Three fixed arguments, null, false and false, follow contextLength, before salt and key.
        return ChallengeResponder.activate(
                base, seed, alias, data, text, context, contextLength, null, false, false, salt, key);
    }

    public static OperationResult signWithNames(
            String base, String seed, CharSequence name1, String data, CharSequence name2,
            String text3, byte[] key) {

        // text3Bytes and text3Length come from name2, while the String text3 is passed separately;
        // name1 goes on as a CharSequence.
        byte[] text3Bytes  = name2 != null ? name2.toString().getBytes() : null;
        int    text3Length = name2 != null ? name2.length() : 0;

        OperationResult result = signWithKeys(base, seed, name1, data, text3Bytes, text3Length, text3, key);
        CryptoUtil.wipe(text3Bytes);
        return result;
    }

    public static OperationResult signWithKeys(
            String base, String seed, CharSequence name, String data,
            byte[] context, int contextLength, String text3, byte[] key) {
        // Unlike signWithBytes there is no separate CharSequence text argument, and text3 sits in
        // the slot that salt takes there, after the same null, false, false.
        return ChallengeResponder.activateFromMessage(
                base, seed, name, data, context, contextLength, null, false, false, text3, key);
    }

    public static EncryptedOutput changePasswordBytes(
            byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordLength,
            byte[] newPassword, int newPasswordLength, String extraData) {
        // The old and new passwords each travel with their own length, in that order.
        return OtpCalculator.changePin(staticVector, dynamicVector, password, passwordLength, newPassword, newPasswordLength, extraData);
    }

    public static EncryptedOutput changePasswordText(
            byte[] staticVector, byte[] dynamicVector, CharSequence password, CharSequence newPassword, String extraData) {

        // The two passwords are converted independently, so either may be null and then goes on as
        // null with length 0.
        byte[] passwordBytes  = password != null ? password.toString().getBytes() : null;
        int    passwordLength = password != null ? password.length() : 0;
        byte[] newPasswordBytes  = newPassword != null ? newPassword.toString().getBytes() : null;
        int    newPasswordLength = newPassword != null ? newPassword.length() : 0;

        // Both byte copies are handed to CryptoUtil.wipe only after changePasswordBytes returns. If
        // changePasswordBytes throws, that call is skipped.
        EncryptedOutput result = changePasswordBytes(staticVector, dynamicVector, passwordBytes, passwordLength, newPasswordBytes, newPasswordLength, extraData);
        CryptoUtil.wipe(passwordBytes);
        CryptoUtil.wipe(newPasswordBytes);
        return result;
    }

    public static long convertTime(long time) {
        // Returns getTimeShift's long unchanged.
        return TokenProperties.getTimeShift(time);
    }

    public static ApiResult decrypt(
            byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        CryptoResult result = CryptoUtil.decrypt(algorithm, mode, key, iv, data);
        int code;
        // Same mapping as encrypt: seven listed codes are each shifted, and all others become
        // -4999.
        switch (result.getReturnCode()) {
            case 0:     code = 0;     break;
            // -4207 becomes -4059, while -4206 through -4201 each rise by 150, e.g. -4202 becomes
            // -4052; 0 stays 0.
            case -4207: code = -4059; break;
            case -4206: code = -4056; break;
            case -4205: code = -4055; break;
            case -4204: code = -4054; break;
            case -4203: code = -4053; break;
            case -4202: code = -4052; break;
            case -4201: code = -4051; break;
            default:    code = -4999; break;
        }
        // result.getOutput() goes out with any code, including -4999.
        return new ApiResult(code, result.getOutput());
    }

    public static SignatureResult createSession(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info, String salt) {
        // salt is passed last, after the two vectors and info, and the SignatureResult is returned
        // unchanged.
        return DigipassProtocol.decryptMessage(staticVector, dynamicVector, info, salt);
    }

    public static ApiResult encrypt(
            byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        CryptoResult result = CryptoUtil.encrypt(algorithm, mode, key, iv, data);
        int code;
        switch (result.getReturnCode()) {
            case 0:     code = 0;     break;
            case -4207: code = -4059; break;
            case -4206: code = -4056; break;
            case -4205: code = -4055; break;
            case -4204: code = -4054; break;
            case -4203: code = -4053; break;
            case -4202: code = -4052; break;
            case -4201: code = -4051; break;
            default:    code = -4999; break;
        }
        // The output is returned with the mapped code, whatever that code is.
        return new ApiResult(code, result.getOutput());
    }

    public static SignedResult activateText(
            byte[] staticVector, byte[] dynamicVector, CharSequence password, long time, int applicationIndex,
            String extraData, String challenge) {

        // A null password turns into null bytes and length 0 for activateBytes.
        byte[] passwordBytes   = password != null ? password.toString().getBytes() : null;
        int    passwordLength  = password != null ? password.length() : 0;

        SignedResult result = activateBytes(staticVector, dynamicVector, passwordBytes, passwordLength, time, applicationIndex, extraData, challenge);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedResult activateBytes(
            byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordLength,
            long time, int applicationIndex, String extraData, String challenge) {
        // The argument order differs from this method's own: time and applicationIndex come before
        // password and its length.
        return SignatureEngine.sign(staticVector, dynamicVector, time, applicationIndex, password, passwordLength,
                null, false, challenge, extraData);
    }

    public static SignedOutput generateOtpText(
            byte[] staticVector, byte[] dynamicVector, CharSequence password, long time, int applicationIndex, String extraData) {

        // Only password is converted and wiped; time, applicationIndex and extraData pass through.
        byte[] passwordBytes   = password != null ? password.toString().getBytes() : null;
        int    passwordLength  = password != null ? password.length() : 0;

        SignedOutput result = generateOtpBytes(staticVector, dynamicVector, passwordBytes, passwordLength, time, applicationIndex, extraData);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedOutput generateOtpBytes(
            byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordLength, long time, int applicationIndex, String extraData) {
        // The last two arguments, (byte)0 and false, are what separate this from the pinned
        // variant, which passes clientScore and true.
        return SignatureEngine.calculate(staticVector, dynamicVector, time, applicationIndex, password, passwordLength,
                null, false, null, false, null, false, extraData, null, false, (byte)0, false);
    }

    public static SignedOutput generateOtpTextPinned(
            byte[] staticVector, byte[] dynamicVector, CharSequence password, long time, int applicationIndex,
            String extraData, byte clientScore) {

        // clientScore goes on unchanged to the pinned byte variant.
        byte[] passwordBytes   = password != null ? password.toString().getBytes() : null;
        int    passwordLength  = password != null ? password.length() : 0;

        SignedOutput result = generateOtpBytesPinned(staticVector, dynamicVector, passwordBytes, passwordLength, time, applicationIndex, extraData, clientScore);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedOutput generateOtpBytesPinned(
            byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordLength, long time,
            int applicationIndex, String extraData, byte clientScore) {
        // Same call as generateOtpBytes except that clientScore and true are passed at the end.
        return SignatureEngine.calculate(staticVector, dynamicVector, time, applicationIndex, password, passwordLength,
                null, false, null, false, null, false, extraData, null, false, clientScore, true);
    }

    public static ActivationResult parseActivationInfo(
            byte[] staticVector, byte[] dynamicVector, String alias, byte flags, String app) {
        // alias, flags and app go to createActivationRequest unchanged.
        return DigipassProtocol.createActivationRequest(staticVector, dynamicVector, alias, flags, app);
    }

    public static SignedOutput generateOtpTextMulti(
            byte[] staticVector, byte[] dynamicVector, String[] dataFields,
            CharSequence password, long time, int applicationIndex, String extraData) {

        byte[] passwordBytes  = password != null ? password.toString().getBytes() : null;
        int    passwordLength = password != null ? password.length() : 0;

        // dataFields reaches generateOtpBytesMulti unchanged; only the password is converted and
        // wiped.
        SignedOutput result = generateOtpBytesMulti(staticVector, dynamicVector, dataFields, passwordBytes, passwordLength, time, applicationIndex, extraData);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedOutput generateOtpTextWithModel(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info,
            CharSequence password, long time, int applicationIndex, String extraData) {

        byte[] passwordBytes  = password != null ? password.toString().getBytes() : null;
        int    passwordLength = password != null ? password.length() : 0;

        // Routes to generateOtp with info instead of SignatureEngine.calculate.
        SignedOutput result = generateOtpBytesWithModel(staticVector, dynamicVector, info, passwordBytes, passwordLength, time, applicationIndex, extraData);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedOutput generateOtpBytesWithModel(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info,
            byte[] password, int passwordLength, long time, int applicationIndex, String extraData) {
        // (byte)0 and false at the end match the non-pinned byte variant. The pinned version
        // passes clientScore and true.
        return DigipassProtocol.generateOtp(staticVector, dynamicVector, info, password, passwordLength,
                null, false, time, applicationIndex, extraData, (byte)0, false);
    }

    public static SignedOutput generateOtpTextWithModelPinned(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info,
            CharSequence password, long time, int applicationIndex, String extraData, byte clientScore) {

        byte[] passwordBytes  = password != null ? password.toString().getBytes() : null;
        int    passwordLength = password != null ? password.length() : 0;

        // clientScore is forwarded so the byte variant can pass it with true.
        SignedOutput result = generateOtpBytesWithModelPinned(staticVector, dynamicVector, info, passwordBytes, passwordLength, time, applicationIndex, extraData, clientScore);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedOutput generateOtpBytesWithModelPinned(
            byte[] staticVector, byte[] dynamicVector, ActivationInfo info,
            byte[] password, int passwordLength, long time, int applicationIndex, String extraData, byte clientScore) {
        // clientScore and true replace the (byte)0 and false that generateOtpBytesWithModel
        // passes.
        return DigipassProtocol.generateOtp(staticVector, dynamicVector, info, password, passwordLength,
                null, false, time, applicationIndex, extraData, clientScore, true);
    }

    public static SignedOutput generateOtpBytesMulti(
            byte[] staticVector, byte[] dynamicVector, String[] dataFields, byte[] password,
            int passwordLength, long time, int applicationIndex, String extraData) {
        // dataFields is passed together with true, where the single-value variants pass null and
        // false.
        return SignatureEngine.calculate(staticVector, dynamicVector, time, applicationIndex, password, passwordLength,
                null, false, null, false, dataFields, true, extraData, null, false, (byte)0, false);
    }

    public static SignedOutput signTextMulti(
            byte[] staticVector, byte[] dynamicVector, String[] dataFields, CharSequence password,
            long time, int applicationIndex, String extraData, byte clientScore) {

        byte[] passwordBytes  = password != null ? password.toString().getBytes() : null;
        int    passwordLength = password != null ? password.length() : 0;

        // Same conversion as the other text variants, with dataFields and clientScore both
        // forwarded.
        SignedOutput result = signBytesMulti(staticVector, dynamicVector, dataFields, passwordBytes, passwordLength, time, applicationIndex, extraData, clientScore);
        CryptoUtil.wipe(passwordBytes);
        return result;
    }

    public static SignedOutput signBytesMulti(
            byte[] staticVector, byte[] dynamicVector, String[] dataFields, byte[] password,
            int passwordLength, long time, int applicationIndex, String extraData, byte clientScore) {
        // Combines the multi-value arguments (dataFields, true) with the pinned ending (clientScore,
        // true).
        return SignatureEngine.calculate(staticVector, dynamicVector, time, applicationIndex, password, passwordLength,
                null, false, null, false, dataFields, true, extraData, null, false, clientScore, true);
    }

    public static ServiceResult createServiceSession(byte[] staticVector, byte[] dynamicVector) {
        // The third argument to read is always null; only the two vectors are supplied.
        return TokenProperties.read(staticVector, dynamicVector, null);
    }
}
