package app.platform.security;

import android.util.Base64;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustPinning Manager used to restrict the network client to communicate with only one web server.
 *
 * This manager extends X509TrustManager which allows you to check certificates presented by the server.
 * The public key must be included in the app and the certificate must satisfy every trust condition
 * of the system's TrustStore as soon as the public key is found.
 *
 * Note: cert pinning can be disabled in the framework
 */
public final class PinnedTrustManager implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns null instead of an empty array.
        return null;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        /* Check incorrect return of parameters */

        if (chain == null) {
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");
        }

        // An empty chain is rejected here before any trust check runs.
        if (chain.length <= 0) {
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");
        }

        // Only RSA key exchanges are accepted, which is why the leaf key is cast to RSAPublicKey
        // below; TLS 1.3 names no key exchange ("GENERIC"), so there the leaf key must be RSA.
        if (authType == null || !(authType.contains("RSA")
                || "GENERIC".equals(authType) && chain[0].getPublicKey() instanceof RSAPublicKey)) {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA : " + authType);
        }

        /* Check cert from system's trusted store */

        try {
            // The chain must pass every system trust manager before the pin is compared; either
            // check failing rejects the connection.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore) null);

            for (TrustManager trustManager : tmf.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }

        /* Check cert from our hardcoded public key list */

        List<String> publicCerts;
        try {
            publicCerts = AppContext.getInstance().getCertificates();
        } catch (ControllerException e) {
            throw new CertificateException("checkServerTrusted: Not possible to access public cert files.");
        }

        // Throws when there are no pins at all, so a missing list blocks every connection.
        if (publicCerts == null || publicCerts.size() == 0) {
            throw new CertificateException("checkServerTrusted: No public cert available.");
        }

        boolean publicKeyFound = false;

        for (String publicCert : publicCerts) {

            /* Do not take into account format characters */
            String base64SPKI = publicCert.replaceAll("\\s|\\r|\\n", "");

            if (base64SPKI.startsWith("-----BEGINPUBLICKEY-----") && base64SPKI.endsWith("-----ENDPUBLICKEY-----")) {
                base64SPKI = base64SPKI.replace("-----BEGINPUBLICKEY-----", "");
                base64SPKI = base64SPKI.replace("-----ENDPUBLICKEY-----", "");
                // The decoded bytes are compared with getEncoded(), the full encoded public key of
                // the leaf certificate.
                byte[] pkcs1 = Base64.decode(base64SPKI.getBytes(), Base64.DEFAULT);

                /* Get public key from cert to compare */
                RSAPublicKey publicKey = (RSAPublicKey) chain[0].getPublicKey();
                if (Arrays.equals(pkcs1, publicKey.getEncoded())) {
                    publicKeyFound = true;
                    break;
                }
            } else {
                // One malformed entry rejects the connection, even if a later entry would have
                // matched.
                throw new CertificateException("checkServerTrusted: Hardcoded public key wrong format");
            }
        }

        if (!publicKeyFound) {
            throw new CertificateException("checkServerTrusted: Expected public key not found");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Leave it like that
    }
}
