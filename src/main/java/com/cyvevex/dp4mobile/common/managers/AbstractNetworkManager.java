/*
 * Sends configured HTTP requests to the server and turns the reply into a Hashtable of values.
 * sendRequest drives the flow: fillRequestParams substitutes placeholders and blanks any leftovers
 * through clearRequestParams, the subclass's openConnection sends the request, the body is read
 * and passed to one of three parsers, and closeConnection releases the connection. After that, IVR
 * settings, the server time and the return code are applied, in that order. Errors surface as
 * ControllerException carrying an error name and the configured text. A subclass must assign the
 * static instance before getInstance is called.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.sdk.SdkBridge;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.stream.StreamResult;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import constants.DtfMarkers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Handles network communication with the server.
 */
public abstract class AbstractNetworkManager {
    /**
     * Assigned by a subclass; until then getInstance throws.
     */
    protected static AbstractNetworkManager instance;

    /**
     * Retrieve the class' static instance.
     *
     * @return The requested instance as <code>AbstractNetworkManager</code>
     */
    public static AbstractNetworkManager getInstance() {
        // Fails fast with IllegalStateException instead of returning null.
        if (instance == null) {
            throw new IllegalStateException("AbstractNetworkManager not initialized");
        }

        return instance;
    }

    /**
     * A null, empty or "0" code passes silently. Code "999", which applyServerTime also sets for
     * an unparseable server time, maps to CouldNotInitializeServerTime. Any other code uses the
     * server's message if there is one, and otherwise the form's InternalValidationError text; for
     * example, code "42" with no message gives that text with %_ErrorCode_% replaced by 42.
     */
    static void checkResponseCode(String responseCode, String errorMessage, Form currentForm)
            throws ControllerException {

        if (!CryptoUtil.isNullOrEmpty(responseCode) &&
                !responseCode.equals("0")) {
            final String message;
            final String error;

            if ("999".equals(responseCode)) {
                message = currentForm.getError("CouldNotInitializeServerTime").getText();
                error = "CouldNotInitializeServerTime";
            } else {
                if (CryptoUtil.isNullOrEmpty(errorMessage)) {
                    errorMessage = StringUtils.replaceAll(
                            currentForm.getError("InternalValidationError").getText(),
                            "%_ErrorCode_%",
                            responseCode
                    );
                }
                message = errorMessage;
                error = "InternalValidationError";
            }
            throw new ControllerException(error, message);
        }
    }

    /**
     * Parses a plain key=value;key=value body after trimming it and removing html tags and line
     * breaks. Segments that do not split into exactly two parts are skipped. Server key names are
     * mapped to canonical names using the activation response configuration. Any unrecognised key
     * is stored under the empty string, so each later unknown pair overwrites the earlier one.
     * Example: if "rc" is the configured return-code key, "rc=5;foo=bar" yields RETCODE=5 and
     * ""=bar.
     */
    private static Hashtable<String, Object> parseResponse(String response) {
        final Hashtable<String, Object> htResponse = new Hashtable<>();

        response = response.trim();
        response = StringUtils.replaceAll(response, "<html>", "");
        response = StringUtils.replaceAll(response, "</html>", "");
        response = StringUtils.replaceAll(response, "\r", "");
        response = StringUtils.replaceAll(response, "\n", "");

        final String results[] = StringUtils.split(response, ";");

        for (int i = 0; i < results.length; i++) {
            String key = "";

            String pair[] = StringUtils.split(results[i], "=");

            if (pair != null && pair.length == 2) {
                if (pair[0] == null) {
                    key = "";
                } else {
                    key = pair[0].trim();
                }

                if (pair[1] == null) {
                    pair[1] = "";
                } else {
                    pair[1] = pair[1].trim();
                }

                if (key.equals(AppContext.getInstance().getServerResponse().getActivationResponse().getMessageKey())) {
                    key = "MESSAGE";
                } else if (key.equals(AppContext.getInstance().getServerResponse().getActivationResponse().getRetCodeKey())) {
                    key = "RETCODE";
                } else if (key.equals(AppContext.getInstance().getServerResponse().getActivationResponse().getServerTimeKey())) {
                    key = "SERVERTIME";
                } else if (key.equals(AppContext.getInstance().getServerResponse().getActivationResponse().getXfadKey())) {
                    key = "XFAD";
                } else {
                    key = "";
                }

                htResponse.put(key, pair[1]);
            }
        }

        return htResponse;
    }

    /**
     * A decimal SERVERTIME is converted by the SDK, stored as the controller's time shift and
     * persisted at once. A non-decimal value instead forces RETCODE to "999", overriding the
     * server's code, so the later checkResponseCode call raises CouldNotInitializeServerTime. An
     * absent or empty value changes nothing.
     */
    private static void applyServerTime(Hashtable<String, Object> htResponse) throws ControllerException {
        String serverTime = (String) htResponse.get("SERVERTIME");

        if (!CryptoUtil.isNullOrEmpty(serverTime)) {
            if (CryptoUtil.isDecimalString(serverTime)) {
                long time = SdkBridge.convertTime(Long.parseLong(serverTime));

                AppController.getInstance().setTimeShift(time);

                AbstractStorageManager.getInstance().save();
            } else {
                htResponse.put("RETCODE", "999");
            }
        }
    }

    /**
     * Clear the specified <code>HttpRequest</code> of all its placeholders (even if no
     * value was found for those placeholders).
     *
     * @param request The request to clear
     */
    public static void clearRequestParams(HttpRequest request) {
        // Each call blanks one placeholder wherever it occurs. This runs last in
        // fillRequestParams, so a placeholder that received no value is sent as an empty string
        // rather than as its literal marker text.
        StringUtils.replaceInMessage(request, "%_ErrorCode_%", "");
        StringUtils.replaceInMessage(request, "%_Nonce_%", "");
        StringUtils.replaceInMessage(request, "%_RegistrationIdentifier_%", "");
        StringUtils.replaceInMessage(request, "%_AuthorizationCode_%", "");
        StringUtils.replaceInMessage(request, "%_OTP_%", "");
        StringUtils.replaceInMessage(request, "%_DerivationCode_%", "");
        StringUtils.replaceInMessage(request, "%_Challenge_%", "");
        StringUtils.replaceInMessage(request, "%_SerialNumber_%", "");
        StringUtils.replaceInMessage(request, "%_SequenceNumber_%", "");
        StringUtils.replaceInMessage(request, "%_InitialVector_%", "");
        StringUtils.replaceInMessage(request, "%_UserIdentifier_%", "");
        StringUtils.replaceInMessage(request, "%_TransactionIdentifier_%", "");

        // Blanks the first eight entries of the DTF marker table, indices 0 to 7.
        for (int i = 0; i < 8; i++) {
            StringUtils.replaceInMessage(request, DtfMarkers.dtfMarkers[i], "");
        }

        StringUtils.replaceInMessage(request, "%_PublicKey_%", "");
        StringUtils.replaceInMessage(request, "%_Version_%", "");
        StringUtils.replaceInMessage(request, "%_PlatformName_%", "");
        StringUtils.replaceInMessage(request, "%_DeviceIdentifier_%", "");
        StringUtils.replaceInMessage(request, "%_InstanceName_%", "");
        StringUtils.replaceInMessage(request, "%_RootingStatus_%", "");
    }

    /**
     * Fill request params into the current request message.
     *
     * @param request The request to fill
     * @throws ControllerException
     */
    public static void fillRequestParams(HttpRequest request) throws ControllerException {
        // Fills what it can from the controller, the current activation, the active crypto info
        // and the key manager, then calls clearRequestParams. A placeholder filled here is already
        // replaced by the time clearing runs, so only unfilled ones are emptied.
        final AppController app = AppController.getInstance();

        final AbstractKeyManager keyManager = AbstractKeyManager.getInstance();

        StringUtils.replaceInMessage(request, "%_Version_%", app.getVersion());

        TransactionData dpData = app.getCurrentActivation();
        // With no current activation, the user identifier is left for clearRequestParams to blank.
        if (dpData != null) {
            StringUtils.replaceInMessage(request, "%_UserIdentifier_%", dpData.getUserId());
        }

        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();

        if (fad != null) {
            StringUtils.replaceInMessage(
                    request, "%_SerialNumber_%", fad.getLabel());

            // The sequence number is sent only when the crypto info is not open; otherwise its
            // placeholder is blanked at the end.
            if (!fad.isOpen()) {
                StringUtils.replaceInMessage(
                        request, "%_SequenceNumber_%", String.valueOf(fad.getSequenceNumber()));
            }
        }

        // getDeviceKey reports any failure as InternalError with code 103; sendRequest rethrows
        // that exception unchanged.
        StringUtils.replaceInMessage(request, "%_DeviceIdentifier_%", keyManager.getDeviceKey());

        // The rooting status is reported as "true" only when the status value equals 2; under the
        // root detection policy "ignore" the device is not checked and the placeholder is blanked.
        if (StringUtils.messageContains(request, "%_RootingStatus_%")
                && !"ignore".equalsIgnoreCase(AppContext.getActivationSettings().getRootDetection().getPolicy())) {
            StringUtils.replaceInMessage(request, "%_RootingStatus_%",
                    (app.getRootingStatus()
                            == 2) ? "true" : "false");
        }

        StringUtils.replaceInMessage(
                request, "%_PlatformName_%", app.getPlatformName());

        clearRequestParams(request);
    }

    /**
     * Execute (send) the specified request, and return the network response parsed as a
     * Hashtable of key/values pairs.
     *
     * @param request     The request to execute
     * @param currentForm The currently active form
     * @return The response, as a Hashtable
     * @throws ControllerException
     */
    public Hashtable<String, Object> sendRequest(HttpRequest request, Form currentForm)
            throws ControllerException {

        // received is set only after a response has been parsed. The finally block uses it to
        // close the connection on failure, leaving the success path to close it below.
        ByteArrayOutputStream responseStream = null;
        final Hashtable<String, Object> response;
        boolean received = false;

        try {
            fillRequestParams(request);

            // The configured gateway API key is passed as the second argument of openConnection.
            StreamResult result = openConnection(request,
                    AppContext.getInstance().getConfiguration().getGatewayApiKey());

            final int responseCode = result.getStatusCode();

            // Any status outside 200–299, for example 404, becomes HttpError using the form's text
            // with %_ErrorCode_% set to 404. Because it is thrown inside the try, the finally
            // block still closes the connection.
            if (responseCode < 200 || responseCode >= 300) {
                throw new ControllerException(
                        "HttpError",
                        StringUtils.replaceAll(
                                currentForm.getError("HttpError").getText(),
                                "%_ErrorCode_%",
                                Integer.toString(responseCode)
                        )
                );
            }

            // The stream is read in 2048-byte chunks until read returns -1, and each chunk is
            // appended to responseStream.
            byte[] buffer = new byte[2048];

            responseStream = new ByteArrayOutputStream();

            for (int n = result.getStream().read(buffer); n != -1;
                 n = result.getStream().read(buffer)) {
                responseStream.write(buffer, 0, n);
            }

            final byte[] bytes = responseStream.toByteArray();
            // The bytes are decoded with the platform default charset.
            final String body = new String(bytes);

            if (result.getContentLength() == 2) {
                response = JsonResponseParser.parseResponse(body);
            } else if (body.indexOf("<?xml") == -1) {
                response = parseResponse(body);
            } else {
                response = XmlResponseParser.parseResponse(body);
            }

            received = true;
        } catch (final ControllerException e) {
            // ControllerException is rethrown unchanged, so HttpError and device-key errors are
            // not replaced by the generic codes below.
            throw e;
        } catch (final UnknownHostException uhe) {
            // An unresolvable host becomes NetworkNotReachable with the configured text.
            throw new ControllerException(
                    "NetworkNotReachable",
                    AppContext.getInstance().getConfiguration().getError("NetworkNotReachable").getText(),
                    uhe);
        } catch (final SocketTimeoutException ste) {
            // A timeout is reported as InternalError with code 104.
            throw new ControllerException(
                    "InternalError",
                    StringUtils.replaceAll(
                            AppContext.getInstance().getConfiguration().getError("InternalError").getText(),
                            "%_ErrorCode_%",
                            "104"
                    ),
                    ste);
        } catch (final Exception e) {
            // Every other failure, including read errors, is reported as InternalError with code
            // 102.
            throw new ControllerException(
                    "InternalError",
                    StringUtils.replaceAll(
                            AppContext.getInstance().getConfiguration().getError("InternalError").getText(),
                            "%_ErrorCode_%",
                            "102"
                    ),
                    e);
        } finally {
            // On failure the connection is released here; on success it is released below
            if (!received) {
                // A failure while closing is reported as InternalError 102. Because it is thrown
                // from finally, it takes the place of any exception already being thrown.
                try {
                    closeConnection();
                    if (responseStream != null) {
                        responseStream.close();
                    }
                } catch (final Exception e) {
                    throw new ControllerException(
                            "InternalError",
                            StringUtils.replaceAll(
                                    AppContext.getInstance().getConfiguration().getError("InternalError").getText(),
                                    "%_ErrorCode_%",
                                    "102"
                            ),
                            e);
                }
            }
        }

        try {
            closeConnection();
            // responseStream is non-null here, because received can only be true after the stream
            // was created.
            responseStream.close();
        } catch (final Exception e) {
            throw new ControllerException(
                    "InternalError",
                    StringUtils.replaceAll(
                            AppContext.getInstance().getConfiguration().getError("InternalError").getText(),
                            "%_ErrorCode_%",
                            "102"
                    ),
                    e);
        }

        // This runs before the return code is checked, so IVR settings and the server time shift
        // are applied even when the response carries an error code.
        IvrSettings.applyIvrSettings(response);
        applyServerTime(response);

        // RETCODE and MESSAGE are the canonical names produced by parseResponse. The table is
        // returned only when the code is absent, empty or "0".
        checkResponseCode(
                (String) response.get("RETCODE"),
                (String) response.get("MESSAGE"),
                currentForm);

        return response;
    }

    /**
     * Open a connection for the specified <code>HttpRequest</code>.
     *
     * @param request         The request to open a connection for
     * @param protocolVersion The protocol version to use
     * @return A <code>StreamResult</code> object (status code and stream)
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    protected abstract StreamResult openConnection(
            HttpRequest request, String protocolVersion) throws IOException, KeyManagementException, NoSuchAlgorithmException;

    /**
     * Closes the current connection.
     *
     * @throws ControllerException
     */
    protected abstract void closeConnection() throws ControllerException;
}
