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
    public static ApiResult readResult(byte flag, byte[] data) {
        CryptoResult result = CryptoUtil.hash(flag, data);
        int code;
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
            byte[] base, byte[] seed, ActivationInfo info, CharSequence text, String salt) {

        // getBytes() uses the platform default charset. The length passed on is the character
        // count, not textBytes.length.
        byte[] textBytes   = text != null ? text.toString().getBytes() : null;
        int    textLength  = text != null ? text.length() : 0;

        OperationResult result = computeFromBytes(base, seed, info, textBytes, textLength, salt);
        // CryptoUtil.wipe receives the byte copy even when text was null, in which case it gets null.
        CryptoUtil.wipe(textBytes);
        return result;
    }

    public static OperationResult computeFromBytes(
            byte[] base, byte[] context, ActivationInfo info,
            byte[] input, int length, String salt) {
        // Fixed arguments null and false fill the SDK parameters this wrapper does not expose.
        return DigipassProtocol.completeActivation(base, context, info, input, length, null, false, salt);
    }

    public static TransactionInfo createChallenge(
            ActivationInfo info, String key, String keyB64, byte flags, long tick) {
        return DigipassProtocol.activate(info, key, keyB64, flags, tick);
    }

    public static DeviceInfo getDeviceInfo(String token) {
        return MessageDecoder.decode(token);
    }

    public static ComputeResult computeWithTag(
            byte[] base, byte[] seed, byte[] input, int length, String salt) {
        return OtpCalculator.checkPin(base, seed, input, length, salt);
    }

    public static ComputeResult computeWithTagText(
            byte[] base, byte[] seed, CharSequence text, String salt) {

        byte[] textBytes  = text != null ? text.toString().getBytes() : null;
        int    textLength = text != null ? text.length() : 0;

        ComputeResult result = computeWithTag(base, seed, textBytes, textLength, salt);
        CryptoUtil.wipe(textBytes);
        return result;
    }

    public static OperationResult signWithTexts(
            String base, String seed, String alias, String data, CharSequence text1,
            CharSequence text2, String salt, byte[] key) {

        // Only text2 is converted to bytes. text1 is passed on as a CharSequence.
        byte[] text2Bytes  = text2 != null ? text2.toString().getBytes() : null;
        int    text2Length = text2 != null ? text2.length() : 0;

        OperationResult result = signWithBytes(base, seed, alias, data, text1, text2Bytes, text2Length, salt, key);
        CryptoUtil.wipe(text2Bytes);
        return result;
    }

    public static OperationResult signWithBytes(
            String base, String seed, String alias, String data, CharSequence text,
            byte[] context, int contextLength, String salt, byte[] key) {
        return ChallengeResponder.activate(
                base, seed, alias, data, text, context, contextLength, null, false, false, salt, key);
    }

    public static OperationResult signWithNames(
            String base, String seed, CharSequence name1, String data, CharSequence name2,
            String text3, byte[] key) {

        // name2 is the value converted to bytes, while name1 is passed on as is.
        byte[] text3Bytes  = name2 != null ? name2.toString().getBytes() : null;
        int    text3Length = name2 != null ? name2.length() : 0;

        OperationResult result = signWithKeys(base, seed, name1, data, text3Bytes, text3Length, text3, key);
        CryptoUtil.wipe(text3Bytes);
        return result;
    }

    public static OperationResult signWithKeys(
            String base, String seed, CharSequence name, String data,
            byte[] context, int contextLength, String text3, byte[] key) {
        return ChallengeResponder.activateFromMessage(
                base, seed, name, data, context, contextLength, null, false, false, text3, key);
    }

    public static EncryptedOutput encryptBytes(
            byte[] base, byte[] seed, byte[] data, int dataLength,
            byte[] header, int headerLength, String salt) {
        return OtpCalculator.changePin(base, seed, data, dataLength, header, headerLength, salt);
    }

    public static EncryptedOutput encryptText(
            byte[] base, byte[] seed, CharSequence text1, CharSequence text2, String data) {

        byte[] text1Bytes  = text1 != null ? text1.toString().getBytes() : null;
        int    text1Length = text1 != null ? text1.length() : 0;
        byte[] text2Bytes  = text2 != null ? text2.toString().getBytes() : null;
        int    text2Length = text2 != null ? text2.length() : 0;

        // Both byte copies are handed to CryptoUtil.wipe only after encryptBytes returns. If encryptBytes
        // throws, that call is skipped.
        EncryptedOutput result = encryptBytes(base, seed, text1Bytes, text1Length, text2Bytes, text2Length, data);
        CryptoUtil.wipe(text1Bytes);
        CryptoUtil.wipe(text2Bytes);
        return result;
    }

    public static long convertTime(long time) {
        return TokenProperties.getTimeShift(time);
    }

    public static ApiResult readStatusWithKeys(
            byte flags1, byte flags2, byte[] seed1, byte[] seed2, byte[] seed3) {
        CryptoResult result = CryptoUtil.decrypt(flags1, flags2, seed1, seed2, seed3);
        int code;
        // Same mapping as readStatus: seven listed codes are each shifted, and all others become
        // -4999.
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
        return new ApiResult(code, result.getOutput());
    }

    public static SignatureResult createSession(
            byte[] base1, byte[] seed1, ActivationInfo info, String salt) {
        return DigipassProtocol.decryptMessage(base1, seed1, info, salt);
    }

    public static ApiResult readStatus(
            byte enc1, byte enc2, byte[] payload, byte[] seed, byte[] sn) {
        CryptoResult result = CryptoUtil.encrypt(enc1, enc2, payload, seed, sn);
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
        return new ApiResult(code, result.getOutput());
    }

    public static SignedResult activateText(
            byte[] base, byte[] seed, CharSequence text, long time, int flags,
            String data, String name) {

        byte[] textBytes   = text != null ? text.toString().getBytes() : null;
        int    textLength  = text != null ? text.length() : 0;

        SignedResult result = activateBytes(base, seed, textBytes, textLength, time, flags, data, name);
        CryptoUtil.wipe(textBytes);
        return result;
    }

    public static SignedResult activateBytes(
            byte[] base, byte[] seed, byte[] counter, int counterLength,
            long time, int flags, String data, String name) {
        // The argument order differs from this method's own: time and flags come before counter
        // and its length.
        return SignatureEngine.sign(base, seed, time, flags, counter, counterLength,
                null, false, name, data);
    }

    public static SignedOutput generateOtpText(
            byte[] base, byte[] seed, CharSequence text, long time, int flags, String data) {

        byte[] textBytes   = text != null ? text.toString().getBytes() : null;
        int    textLength  = text != null ? text.length() : 0;

        SignedOutput result = generateOtpBytes(base, seed, textBytes, textLength, time, flags, data);
        CryptoUtil.wipe(textBytes);
        return result;
    }

    public static SignedOutput generateOtpBytes(
            byte[] base, byte[] seed, byte[] data, int length, long time, int flags, String salt) {
        // The last two arguments, (byte)0 and false, are what separate this from the pinned
        // variant, which passes flags2 and true.
        return SignatureEngine.calculate(base, seed, time, flags, data, length,
                null, false, null, false, null, false, salt, null, false, (byte)0, false);
    }

    public static SignedOutput generateOtpTextPinned(
            byte[] base, byte[] seed, CharSequence text, long time, int flags,
            String data, byte flags2) {

        byte[] textBytes   = text != null ? text.toString().getBytes() : null;
        int    textLength  = text != null ? text.length() : 0;

        SignedOutput result = generateOtpBytesPinned(base, seed, textBytes, textLength, time, flags, data, flags2);
        CryptoUtil.wipe(textBytes);
        return result;
    }

    public static SignedOutput generateOtpBytesPinned(
            byte[] base, byte[] seed, byte[] data, int length, long time,
            int flags, String salt, byte flags2) {
        // Same call as generateOtpBytes except that flags2 and true are passed at the end.
        return SignatureEngine.calculate(base, seed, time, flags, data, length,
                null, false, null, false, null, false, salt, null, false, flags2, true);
    }

    public static ActivationResult parseActivationInfo(
            byte[] base, byte[] seed, String alias, byte flags, String app) {
        return DigipassProtocol.createActivationRequest(base, seed, alias, flags, app);
    }

    public static SignedOutput generateOtpTextMulti(
            byte[] base, byte[] seed, String[] nums,
            CharSequence context, long time, int flags, String data) {

        byte[] contextBytes  = context != null ? context.toString().getBytes() : null;
        int    contextLength = context != null ? context.length() : 0;

        SignedOutput result = generateOtpBytesMulti(base, seed, nums, contextBytes, contextLength, time, flags, data);
        CryptoUtil.wipe(contextBytes);
        return result;
    }

    public static SignedOutput generateOtpTextWithModel(
            byte[] base, byte[] seed, ActivationInfo info,
            CharSequence context, long time, int flags, String data) {

        byte[] contextBytes  = context != null ? context.toString().getBytes() : null;
        int    contextLength = context != null ? context.length() : 0;

        SignedOutput result = generateOtpBytesWithModel(base, seed, info, contextBytes, contextLength, time, flags, data);
        CryptoUtil.wipe(contextBytes);
        return result;
    }

    public static SignedOutput generateOtpBytesWithModel(
            byte[] base, byte[] seed, ActivationInfo info,
            byte[] data, int length, long time, int flags, String salt) {
        // (byte)0 and false at the end match the non-pinned byte variant. The pinned version
        // passes flags2 and true.
        return DigipassProtocol.generateOtp(base, seed, info, data, length,
                null, false, time, flags, salt, (byte)0, false);
    }

    public static SignedOutput generateOtpTextWithModelPinned(
            byte[] base, byte[] seed, ActivationInfo info,
            CharSequence context, long time, int flags, String data, byte flags2) {

        byte[] contextBytes  = context != null ? context.toString().getBytes() : null;
        int    contextLength = context != null ? context.length() : 0;

        SignedOutput result = generateOtpBytesWithModelPinned(base, seed, info, contextBytes, contextLength, time, flags, data, flags2);
        CryptoUtil.wipe(contextBytes);
        return result;
    }

    public static SignedOutput generateOtpBytesWithModelPinned(
            byte[] base, byte[] seed, ActivationInfo info,
            byte[] data, int length, long time, int flags, String salt, byte flags2) {
        return DigipassProtocol.generateOtp(base, seed, info, data, length,
                null, false, time, flags, salt, flags2, true);
    }

    public static SignedOutput generateOtpBytesMulti(
            byte[] base, byte[] seed, String[] nums, byte[] context,
            int contextLength, long time, int flags, String salt) {
        // nums is passed together with true, where the single-value variants pass null and false.
        return SignatureEngine.calculate(base, seed, time, flags, context, contextLength,
                null, false, null, false, nums, true, salt, null, false, (byte)0, false);
    }

    public static SignedOutput signTextMulti(
            byte[] base, byte[] seed, String[] names, CharSequence context,
            long time, int flags, String data, byte flags2) {

        byte[] contextBytes  = context != null ? context.toString().getBytes() : null;
        int    contextLength = context != null ? context.length() : 0;

        SignedOutput result = signBytesMulti(base, seed, names, contextBytes, contextLength, time, flags, data, flags2);
        CryptoUtil.wipe(contextBytes);
        return result;
    }

    public static SignedOutput signBytesMulti(
            byte[] base, byte[] seed, String[] nums, byte[] counter,
            int counterLength, long time, int flags, String salt, byte flags2) {
        // Combines the multi-value arguments (nums, true) with the pinned ending (flags2, true).
        return SignatureEngine.calculate(base, seed, time, flags, counter, counterLength,
                null, false, null, false, nums, true, salt, null, false, flags2, true);
    }

    public static ServiceResult createServiceSession(byte[] base, byte[] seed) {
        // The third argument is always null here.
        return TokenProperties.read(base, seed, null);
    }
}
