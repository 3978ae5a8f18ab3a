package zaltenor.crypto;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import app.crypto.exchange.KeyExchangeHelper;
import app.crypto.exchange.PointCodec;
import app.crypto.model.FiveValueRecord;
import app.crypto.model.ProtectedPayload;
import app.crypto.model.TripleValue;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.zaltenor.client.exceptions.ZALTENORException;

import java.io.ByteArrayOutputStream;

public final class ZaltenorCodec {

    /**
     * Returns the Luhn check digit (0..9) for decimal digit values, so appending it makes the
     * whole sequence pass. With odd length the first digit is doubled, so the last payload digit
     * is always doubled. Example: [7,9] gives 7 + (18 becomes 9) = 16, so the digit is 4.
     */
    private static byte luhnCheckDigit(byte[] bArr) {
        boolean z = false;
    
        if (bArr.length % 2 != 0) {
            z = true;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < bArr.length; i3++) {
            int i4 = bArr[i3];
            if (z) {
                i4 *= 2;
                if (i4 > 9) {
                    // Sums the two decimal digits of the doubled value, for example 16 becomes 7.
                    i4 = (i4 % 10) + (i4 / 10);
                }
            }
            i2 += i4;
            z = !z;
        }
        int i3 = i2 % 10;
        byte b = i3 != 0 ? (byte) (10 - i3) : 0;

        return b;
    }

    /**
     * Rejects input over 512 characters before any key is generated; null passes this check and
     * goes on to the data block.
     */
    private static FiveValueRecord sealWithKeys(String str, boolean  strictKeys) {
        try {
            if (str != null && str.length() > 512) throw new ZALTENORException(-4502);
            AsymmetricCipherKeyPair generateKeyPair = KeyExchangeHelper.generateKeyPair();
            String  pub = PointCodec.encodePublicKey((ECPublicKeyParameters) generateKeyPair.getPublic());
            String priv = PointCodec.encodePrivateKey((ECPrivateKeyParameters) generateKeyPair.getPrivate());
            byte[] bDsab = KeyExchangeHelper.createDataBlock(str, strictKeys);
            String  dsab = CryptoUtil.bytesToHex(bDsab);
            String  dsrv = CryptoUtil.bytesToHex(KeyExchangeHelper.generateRandomBytes(4));
             byte[] bSave = KeyExchangeHelper.generateRandomBytes(16);
            String  ivs = CryptoUtil.bytesToHex(bSave);
            // The tag covers the hex public key followed by the 8 hex characters of dsrv, under
            // the fresh 16-byte value saved as ivs.
            String  app_tag = CryptoUtil.bytesToHex(KeyExchangeHelper.transformBlock(true, bDsab, CryptoUtil.hexToBytes(pub + dsrv), bSave));
            return new FiveValueRecord(dsab, app_tag, priv, ivs, dsrv);

        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * The decrypted hex must be the first half followed by an exact copy of str. The first half is
     * returned, so its length equals str's length. A shorter result makes substring throw outside
     * this method's catch.
     */
    private static String decryptAndVerify(String str, String str2, byte[] bArr, String str3) throws ZALTENORException {
        String printableString;

        try {
            printableString = CryptoUtil.bytesToHex(KeyExchangeHelper.encryptOrDecrypt(false, bArr, CryptoUtil.hexToBytes(str2), CryptoUtil.hexToBytes(str3)));
        } catch (ZALTENORException e) {
            throw new ZALTENORException(-4524, e);
        }

        String substring = printableString.substring(0, str.length());
        if (!str.equals(printableString.substring(str.length()))) {
            throw new ZALTENORException(-4524);
        }
        return substring;
    }

    private static void validateHexKeys(String str, String str2, String str3) throws ZALTENORException {
        if (CryptoUtil.isNullOrEmpty(str)) {
            throw new ZALTENORException(-4532);
        } else if (!CryptoUtil.isHexString(str)) {
            throw new ZALTENORException(-4533);
        } else if (CryptoUtil.isNullOrEmpty(str2)) {
            throw new ZALTENORException(-4529);
        } else if (str2.length() != 32) {
            throw new ZALTENORException(-4530);
        } else if (!CryptoUtil.isHexString(str2)) {
            throw new ZALTENORException(-4531);
        } else if (CryptoUtil.isNullOrEmpty(str3)) {
            throw new ZALTENORException(-4521);
        } else if (str3.length() != 32) {
            throw new ZALTENORException(-4522);
        } else if (!CryptoUtil.isHexString(str3)) {
            throw new ZALTENORException(-4523);
        }
    }

    /**
     * Each field is checked for presence, then length, then hex, so the error code names the first
     * failure. Lengths 32, 64, 128 and 8 hex characters are 16, 32, 64 and 4 bytes.
     */
    private static void validateSealedFields(String str, String str2, String str3, String str4, String str5, String str6) throws ZALTENORException {
        if (CryptoUtil.isNullOrEmpty(str)) {
            throw new ZALTENORException(-4503);
        } else if (str.length() != 32) {
            throw new ZALTENORException(-4504);
        } else if (!CryptoUtil.isHexString(str)) {
            throw new ZALTENORException(-4505);
        } else if (CryptoUtil.isNullOrEmpty(str2)) {
            throw new ZALTENORException(-4506);
        } else if (str2.length() != 64) {
            throw new ZALTENORException(-4507);
        } else if (!CryptoUtil.isHexString(str2)) {
            throw new ZALTENORException(-4508);
        } else if (CryptoUtil.isNullOrEmpty(str3)) {
            throw new ZALTENORException(-4509);
        } else if (str3.length() != 128) {
            throw new ZALTENORException(-4510);
        } else if (!CryptoUtil.isHexString(str3)) {
            throw new ZALTENORException(-4511);
        } else if (CryptoUtil.isNullOrEmpty(str4)) {
            throw new ZALTENORException(-4512);
        } else if (str4.length() != 32) {
            throw new ZALTENORException(-4513);
        } else if (!CryptoUtil.isHexString(str4)) {
            throw new ZALTENORException(-4514);
        } else if (CryptoUtil.isNullOrEmpty(str5)) {
            throw new ZALTENORException(-4515);
        } else if (str5.length() != 8) {
            throw new ZALTENORException(-4516);
        } else if (!CryptoUtil.isHexString(str5)) {
            throw new ZALTENORException(-4517);
        } else if (CryptoUtil.isNullOrEmpty(str6)) {
            throw new ZALTENORException(-4521);
        } else if (str6.length() != 32) {
            throw new ZALTENORException(-4522);
        } else if (!CryptoUtil.isHexString(str6)) {
            throw new ZALTENORException(-4523);
        }
    }

    /**
     * The accepted length is 4 to 512 characters, and the last character must equal the check
     * character of the rest. z selects the byte-digit variant over the plain decimal one.
     */
    private static void validateChecksum(String str, boolean z) {
        try {
            if (CryptoUtil.isNullOrEmpty(str)) {
                throw new ZALTENORException(-4525);
            } else if (str.length() < 4) {
                throw new ZALTENORException(-4526);
            } else if (str.length() > 512) {
                throw new ZALTENORException(-4527);
            } else if (str.charAt(str.length() - 1) != ((!z ? luhnCheckChar(str.substring(0, str.length() - 1)) : checkDigitOfDigits(str.substring(0, str.length() - 1))))) {
                throw new ZALTENORException(-4528);
            }
        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * Expands each byte into its decimal digits, dropping the hundreds digit when it is zero. For
     * example '5' (53) gives 5,3 and 'z' (122) gives 1,2,2.
     */
    private static byte[] toDigitBytes(byte[] bArr) {
        ByteArrayOutputStream streamReturn = new ByteArrayOutputStream();
        for (int i2 = 0; i2 < bArr.length; i2++) {
            byte b = bArr[i2];
            int b2 = b / 100;
            if (b2 != 0) {
                streamReturn.write(b2);
            }
            streamReturn.write((b % 100) / 10);
            streamReturn.write(b % 10);
        }

        return streamReturn.toByteArray();
    }

    /**
     * Both ciphertexts are decrypted with the third value from sealPayload as key. The text uses
     * the platform default charset.
     */
    public static ProtectedPayload decryptPayload(String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8) throws ZALTENORException {
        try {
            TripleValue sealPayload = sealPayload(str, str2, str3, str4, str7, str8);
            String secondary;
            try {
                secondary = new String(decryptBytes(str5, sealPayload.getThird(), str8));
            } catch (Exception e) {
                // decryptBytes throws ZALTENORException without declaring it
                if (!(e instanceof ZALTENORException)) {
                    throw e;
                }
                int errorCode = ((ZALTENORException) e).getErrorCode();
                // Key-format errors from the shared validation are remapped to codes specific to
                // str5.
                if (errorCode == -4532) {
                    throw new ZALTENORException(-4518);
                }
                if (errorCode != -4533) {
                    throw e;
                }
                throw new ZALTENORException(-4519);
            }
            String second;
            // An empty value or "0" means no second ciphertext, so it is returned as null.
            if (CryptoUtil.isNullOrEmpty(str6) || str6.equals("0")) {
                second = null;
            } else {
                try {
                    second = new String(decryptBytes(str6, sealPayload.getThird(), str8));
                } catch (Exception e) {
                    if (e instanceof ZALTENORException && ((ZALTENORException) e).getErrorCode() == -4533) {
                        throw new ZALTENORException(-4520);
                    }
                    throw e;
                }
            }
            return new ProtectedPayload(secondary, second, sealPayload.getSecond(), sealPayload.getFirst());
        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * strDs1 is the key and str the ciphertext; the argument order differs from the order of the
     * hex arguments.
     */
    public static byte[] decryptBytes(String str, String strDs1, String strDs2) throws ZALTENORException {
        try {
            validateHexKeys(str, strDs1, strDs2);
            return KeyExchangeHelper.encryptOrDecrypt(false,
                    CryptoUtil.hexToBytes(strDs1),
                    CryptoUtil.hexToBytes(str),
                    CryptoUtil.hexToBytes(strDs2));
        } catch (ZALTENORException e2) {
            throw sneakyThrow(e2);
        } catch (Exception e) {
            throw sneakyThrow(new ZALTENORException(-4501, e));
        }
    }


    public static TripleValue sealPayload(String str, String str2, String str3, String str4, String str5, String str6) throws ZALTENORException {
        try {
            validateSealedFields(str, str2, str3, str4, str5, str6);
            // Recovers the server public key from str3 using str and str6 before deriving the
            // shared secret with str2's private key.
            byte[] bArr = KeyExchangeHelper.transformBlock(false, CryptoUtil.hexToBytes(str), CryptoUtil.hexToBytes(str3), CryptoUtil.hexToBytes(str6));
            String dufk = CryptoUtil.bytesToHex(bArr);
            byte[] resr = KeyExchangeHelper.deriveSessionKey(PointCodec.parsePrivateKey(str2), PointCodec.parsePublicKey(dufk));
            String dsab = CryptoUtil.bytesToHex(resr);
            String ssr = decryptAndVerify(str5, str4, resr, str6);
            // Re-encrypts the verified value under the shared secret with a fresh 16-byte value,
            // returned as the third field.
            byte[] bdstg = KeyExchangeHelper.generateRandomBytes(16);
            String dstg = CryptoUtil.bytesToHex(bdstg);
            String sds = CryptoUtil.bytesToHex(KeyExchangeHelper.encryptOrDecrypt(true, resr, CryptoUtil.hexToBytes(ssr), bdstg));
            return new TripleValue(dsab, sds, dstg);
        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    public static FiveValueRecord openEnvelope(String str) throws ZALTENORException {
        return sealWithKeys(str, false);
    }

    public static FiveValueRecord openEnvelopeStrict(String str) throws ZALTENORException {
        return sealWithKeys(str, true);
    }

    /**
     * Expects ASCII digits '0'..'9'. The first character is always doubled, and the result is sum
     * % 10 as a character. Example: "12" gives 2 + 2 = 4, so the result is '4'.
     */
    private static char luhnCheckChar(String str) {
        char cCheckDigitOfDigits;
        byte[] bytes = str.getBytes();

        int b = 0;
        boolean z = true;
        for (int i2 = 0; i2 < bytes.length; i2++) {
            int i3 = bytes[i2] - 48;
            if (z) {
                i3 *= 2;
                if (i3 > 9) {
                    // Subtracting 9 equals summing the digits of a doubled value from 10 to 18.
                    i3 -= 9;
                }
            }
            b += i3;
            z = !z;
        }
        cCheckDigitOfDigits = (char) ((b % 10) + 48);

        return cCheckDigitOfDigits;
    }

    private static char checkDigitOfDigits(String str) {
        char cCheckDigitOfDigits;
        cCheckDigitOfDigits = (char) (luhnCheckDigit(toDigitBytes(str.getBytes())) + 48);

        return cCheckDigitOfDigits;
    }

    public static void verifyCheckDigit(String str) {
        validateChecksum(str, false);
    }

    public static void verifyDefault(String str) throws ZALTENORException {
        verifyCheckDigit(str);
    }

    public static void verifyCheckDigitStrict(String str) throws ZALTENORException {
        validateChecksum(str, true);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
