/*
 * Converts keys and points on the named curve to and from hex strings and bytes. A private key is
 * its scalar in hex, padded to 64 characters. A public key is x and y in hex, each padded to 64
 * characters and joined into 128, which parsePublicKey splits back apart. encodePointBytes gives
 * KeyExchangeHelper its hash input: both coordinates as 32 bytes each, in reversed byte order.
 */
package app.crypto.exchange;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import org.bouncycastle.math.ec.ECPoint;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import java.math.BigInteger;

public final class PointCodec {
    public static ECPrivateKeyParameters parsePrivateKey(String input) {
        X9ECParameters curve = ECNamedCurveTable.getByName(CryptoUtil.revealText("1DA42178614F791A8412"));
        ECDomainParameters domainParams = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        // Reads input as base 16; non-hex text throws NumberFormatException.
        BigInteger bigD = new BigInteger(input, 16);
        return new ECPrivateKeyParameters(bigD, domainParams);
    }

    public static String encodePrivateKey(ECPrivateKeyParameters privateKey) {
        // Upper-case hex, unlike the lower-case coordinates produced by encodePublicKey.
        String sk = privateKey.getD().toString(16).toUpperCase();
        // Prepends the revealed padding text until the string is 64 characters long.
        while (sk.length() != 64) {
            sk = CryptoUtil.revealText("5D") + sk;
        }
        return sk;
    }

    public static String encodePublicKey(ECPublicKeyParameters publicKey) {
        String xorg = publicKey.getQ().getAffineXCoord().toBigInteger().toString(16);
        while (xorg.length() != 64) {
            xorg = CryptoUtil.revealText("5D") + xorg;
        }
        String yorg = publicKey.getQ().getAffineYCoord().toBigInteger().toString(16);
        while (yorg.length() != 64) {
            yorg = CryptoUtil.revealText("5D") + yorg;
        }
        return xorg + yorg;
    }

    public static byte[] encodePointBytes(ECPoint.Fp point) {
        String x = point.getAffineXCoord().toBigInteger().toString(16);
        while (x.length() != 64) {
            x = CryptoUtil.revealText("5D") + x;
        }
        // Reversal puts the least significant byte first, so an x ending in byte 01 starts bytesX
        // with 01.
        byte[] bytesX = reverseBytes(CryptoUtil.hexToBytes(x));
        String y = point.getAffineYCoord().toBigInteger().toString(16);
        while (y.length() != 64) {
            y = CryptoUtil.revealText("5D") + y;
        }
        byte[] bytesY = reverseBytes(CryptoUtil.hexToBytes(y));
        String inputToHash = CryptoUtil.bytesToHex(bytesX) + CryptoUtil.bytesToHex(bytesY);
        return CryptoUtil.hexToBytes(inputToHash);
    }

    private static byte[] reverseBytes(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - i - 1];
        }
        return reversed;
    }

    public static ECPublicKeyParameters parsePublicKey(String input) {
        X9ECParameters curve = ECNamedCurveTable.getByName(CryptoUtil.revealText("1DA42178614F791A8412"));
        ECDomainParameters domainParams = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());

        // Input shorter than 128 characters throws StringIndexOutOfBoundsException, and any
        // characters past 128 are ignored.
        String strX = input.substring(0, 64);
        String strY = input.substring(64, 128);
        BigInteger bigX = new BigInteger(strX, 16);
        BigInteger bigY = new BigInteger(strY, 16);
        ECPoint point = curve.getCurve().createPoint(bigX, bigY);
        return new ECPublicKeyParameters(point, domainParams);
    }
}
