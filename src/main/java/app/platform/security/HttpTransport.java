/*
 * Sends HTTP requests for the inherited network manager and hands back an open response stream
 * with its status and a content kind. openConnection() calls sendRequest() at most twice.
 * sendRequest() builds the connection, can pin HTTPS to PinnedTrustManager, writes a POST body and
 * opens the response. The connection and its stream stay in fields until closeConnection()
 * releases them, so the caller must read the result before closing. Each new request replaces the
 * previous pair. install() registers one instance as the global network manager.
 */
package app.platform.security;

import android.util.Base64;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.stream.StreamResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A simple http network manager.
 */
public class HttpTransport extends AbstractNetworkManager {
    private HttpURLConnection connection = null;
    private InputStream inputStream;

    /**
     * Opens a fresh connection on every call and keeps it and its response stream in fields, so
     * closeConnection() can release them later; a second call overwrites the previous pair.
     */
    private StreamResult sendRequest(HttpRequest httpRequest, String encryptedPhrase) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        String method = httpRequest.getMethod();
        URL url = new URL(httpRequest.getUrl());

        connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading each give up after 60 000 ms, that is 60 s.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(method);

        // Manage certificate pinning for webservice call
        if (httpRequest.getUrl().startsWith("https") && AppContext.getConfiguration().isSslPinningEnabled()) {
            TrustManager tm[] = {new PinnedTrustManager()};
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers and the default random source are passed, so only the trust manager
            // is replaced.
            context.init(null, tm, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }

        if ("POST".equals(method)) {
            String contentType = null;

            // A content type other than 0, 1 or 2 leaves contentType null.
            switch (httpRequest.getContentType()) {
                case 0:
                    contentType = "application/x-www-form-urlencoded; charset=utf-8";
                    break;

                case 2:
                    contentType = "application/json; charset=utf-8";

                    // Basic authentication with the phrase as user name and an empty password
                    String authorizationHeader = Base64.encodeToString((encryptedPhrase + ":").getBytes(), Base64.NO_WRAP);
                    // For the phrase "abc", the header value is "Basic YWJjOg==", which is the
                    // Base64 of "abc:".
                    connection.setRequestProperty("Authorization", "Basic " + authorizationHeader);
                    break;

                case 1:
                    contentType = "application/xml; charset=utf-8";
                    break;
            }

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "*/*");

            // The body is sent as UTF-8. A null body sends the headers with no content.
            String urlParameters = httpRequest.getBody();
            if (urlParameters != null) {
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                os.write(urlParameters.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
        }

        // Throws IOException for error statuses such as 4xx or 5xx, so those reach openConnection() as
        // exceptions rather than as results.
        inputStream = new BufferedInputStream(connection.getInputStream());

        // 1 = XML (also when no content type is given), 2 = JSON, 0 = other
        int resultType = 0;
        String contentType = connection.getContentType();
        if (contentType == null || contentType.contains("xml")) {
            resultType = 1;
        } else if (contentType.contains("json")) {
            resultType = 2;
        }

        // The stream stays open for the caller to read; closeConnection() closes it.
        return new StreamResult(connection.getResponseCode(), inputStream, resultType);
    }

    public static void install() {
        AbstractNetworkManager.instance = new HttpTransport();
    }

    @Override
    protected void closeConnection() throws ControllerException {
        // If closing the stream throws, the exception propagates and this call does not disconnect
        // the connection.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new ControllerException("Unable to finalize the HTTP request.", e);
            }
        }

        if (connection != null) {
            connection.disconnect();
            // Clearing the field stops a second close from disconnecting again; inputStream is
            // left as it is.
            connection = null;
        }
    }

    @Override
    protected StreamResult openConnection(HttpRequest httpRequest, String encryptedPhrase) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        StreamResult result = null;
        // Allows two attempts. A status outside 200–299 or an exception on the first attempt leads
        // to a second one. The second attempt's result is returned whatever its status, and its
        // exception propagates.
        for (int i = 0; i <= 1; i++) {
            try {
                result = sendRequest(httpRequest, encryptedPhrase);
                if (result.getStatusCode() >= HttpURLConnection.HTTP_OK && result.getStatusCode() <= 299) {  // 0x000000c8 --> 0x0000012b
                    break;
                } else if (i == 1) {
                    break;
                }
            } catch (Exception e) {
                if (i == 1) {
                    // Rethrowing the caught Exception compiles because Java's precise rethrow
                    // narrows it to sendRequest's declared checked exceptions plus unchecked ones.
                    throw e;
                }
            }
        }

        return result;
    }
}
