package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Stands in for the server that the app talks to, which cannot be reached here: a small HTTP server
 * on 127.0.0.1 (HTTPS over TLS 1.2 when it is handed a key) that answers the requests that the
 * profile's URL tags name, in the formats that the app's parsers read: key=value pairs separated by
 * ';', XML with a DP4Mobile root, or JSON. Each kind of request has its own path and handler method
 * (see handle); every answer is computed from the request's parameters (query, form or JSON body) and
 * from what the start or a test hands the server: the tokens it issues, the application versions it
 * offers, its clock's offset and its IVR parameters. Key=value and XML answers carry the server time.
 * <p>
 * Paths: /update (the update check: version), /activation (the online activation data:
 * registrationId, authorizationCode, nonce), /confirmation (after an activation: reg, serial, otp),
 * /sync (the online time synchronization: the server time), /instance (the multi-device instance
 * activation: serial, deviceCode), /instance/confirmation (after it: serial, otp). The multi-device
 * tokens are MultiDeviceServer's, for the same master key.
 * <p>
 * Start it beside the app with {@code mvn -B -q compile exec:java -Dexec.mainClass=server.StandInServer
 * -Dexec.arguments=8480,REG001:123456:VDS1234567:73519}: the port (8480 when none is given), then the tokens
 * it issues, each as registrationId:authorizationCode:serial[:activationPassword], the transactions pending
 * for a token (TransactionServer), each as id:serial:name:text:dataField1:dataField2, and its settings (see main).
 */
public final class StandInServer {

    /** The port that the shipped profile's URLs name. */
    public static final int PORT = 8480;

    /** The password of the key entries in the key stores that the server serves HTTPS with. */
    public static final char[] PASSWORD = "stand-in".toCharArray();

    /** The master key from which the tokens of the server that main starts are derived. */
    private static final byte[] MASTER_KEY = "stand-in master key".getBytes(StandardCharsets.US_ASCII);

    /**
     * The server's own RSA key (PKCS#8) and its self-signed certificate for 127.0.0.1, whose public
     * key the app pins (assets cert/stand-in.pem).
     */
    private static final String KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC6tt/hIuMSuyhB"
            + "Myw9oC+Qcc90KyGFO092Wawa0U/TX3Oy/s9/GHNBUcuY24G/ODoQ6xh+Dt9CXYpu"
            + "FnfH/CYA96VI1vI0yNT+NlHyG2qweYIiK6UHJbeRMYyrBjbRadTDMMuwWNbOHM5g"
            + "pnd/bGcPnmB/JOwO5agN153uGjCpo4hQql+20DZ89y+HCjFmYxAu+mui21rMG+5n"
            + "BvlSDLy3ega/IMZQ7TMcI7aYOhyF9vDm38GskciLZ1Ehq9qfLmtjBSLxX8Dtr9wy"
            + "xTzq1Vp5Ujx7J+udFfKRNieKpaYSZhHU2qi/vY0TK8HmG8r2q5P/yizWESzv2UWs"
            + "HA69Fl0LAgMBAAECggEAUi6YEBI4/E+ggkIx4NYW2W8errUlRe07Jo6FsDAdAJ5s"
            + "4IZDcl+iq0eDY76KN05aUIQJ/cIyBpYBjj8Zbc7QM3DNMWhap10WUuY532St6wsw"
            + "ejXXp3O0fpXeopBTpIz+dwONRAt2ULZhKC1dP5rJKhi9xHjN5iizdZRIETs53BA7"
            + "oOmIeoy0iJgzE3MKM6tNp7cjKT3/5L/tz4YDTRDCVIYaQVzFK/NHf31E4iyD+LwW"
            + "CmZDnNzLF7kUSDqmRAOxm78vrPQuANcdpQQykIkiez1Je/bWcuPv27UTlroUI+rz"
            + "bGAvzZaYfasI7YmuFqmrrV10qsVp2nZQGSwsVbhSsQKBgQDJk0gG5VYybAOfhVZ6"
            + "QEOz+tpTGcRwxrp1Fd/nFGqnpv6byAKgmGpo5/5SASfQZ1unEgm82Xtgz4hzAmhI"
            + "KPqahUHGP72r2MthsQ8mxOfaa01k2+JkSz4yKdqVuon2J2Bj+5Nbf9RYlvcUDo7q"
            + "Ob2DS0QTK6zDnlenXXgVcMBwfQKBgQDtIGppHIvTol2wdKn96NsaE/TVLE2N90D4"
            + "P35WftgQS9CJhE4sLNYueywm84iYkq/1qMd7YXhGpPRct5lZyCtsev+ONqqX9POL"
            + "IwBxTX5u2izFpgyMnIdpOMHUjXG6jMxs38KxtqIitzWGl8n5h+ofMn/MhkoHu66S"
            + "nWj6pelCJwKBgQCCOii6a8e4Y5gjox0vdf1HdbU/ItKKmZk0s6EnxUTycyzir+Ei"
            + "p9V3WQoxKJX0ShIoabroywiujuV0iAWfOPpOgfDwh5WeRD2BK8bCIUw5DEG/+17T"
            + "tNjFx8x0F0OyR9Y6Qfn9jyQ856tQxecG467P9/xO9lRzPQUcF4LRNzrccQKBgFon"
            + "qe1+yfbT05UkNgFwh+UZU0u9RVtFd3ErCsit/03q1UWDhQksnt4bPIUusG95zeaz"
            + "nexd+ZG6Y6HguDA3d7MN7J3QUPnnSrVKwH9TfE9/KeiXokvPs3gg+SjsAiJwJ8T5"
            + "KhfRHUHfsD0U9tilgTENTSOgpwLbq5rYuDIb5FyfAoGBAMgPQ1vghCIoffY17kOZ"
            + "qvjf1cT9LX3ZkreZsRDfszXJ1378xaetD/NFB3vZ3Wq7WEzJa35M5STKc0zwGGMV"
            + "rscSILIn+fn9ww0SxGI71rpno/oSk9EUSsQLScMpXhzOqMZ4LC3NUs8ALLTpS1zg"
            + "w3O20LRnh94MzGIMbz0VDA/4";

    private static final String CERTIFICATE =
            "MIIDFjCCAf6gAwIBAgIIFuwwUXfZmb4wDQYJKoZIhvcNAQELBQAwMDEaMBgGA1UE"
            + "ChMRU2VjdXJpdHkgc3RhbmQtaW4xEjAQBgNVBAMTCTEyNy4wLjAuMTAgFw0yNjEy"
            + "MTIwOTMyMzFaGA8yMTI2MTExODA5MzIzMVowMDEaMBgGA1UEChMRU2VjdXJpdHkg"
            + "c3RhbmQtaW4xEjAQBgNVBAMTCTEyNy4wLjAuMTCCASIwDQYJKoZIhvcNAQEBBQAD"
            + "ggEPADCCAQoCggEBALq23+Ei4xK7KEEzLD2gL5Bxz3QrIYU7T3ZZrBrRT9Nfc7L+"
            + "z38Yc0FRy5jbgb84OhDrGH4O30Jdim4Wd8f8JgD3pUjW8jTI1P42UfIbarB5giIr"
            + "pQclt5ExjKsGNtFp1MMwy7BY1s4czmCmd39sZw+eYH8k7A7lqA3Xne4aMKmjiFCq"
            + "X7bQNnz3L4cKMWZjEC76a6LbWswb7mcG+VIMvLd6Br8gxlDtMxwjtpg6HIX28Obf"
            + "wayRyItnUSGr2p8ua2MFIvFfwO2v3DLFPOrVWnlSPHsn650V8pE2J4qlphJmEdTa"
            + "qL+9jRMrweYbyvark//KLNYRLO/ZRawcDr0WXQsCAwEAAaMyMDAwHQYDVR0OBBYE"
            + "FLz0PoDJGXWUm3NyNFo5uRmCePO2MA8GA1UdEQQIMAaHBH8AAAEwDQYJKoZIhvcN"
            + "AQELBQADggEBAB+Q0X1vtMaoGSkwciH4yO40/ntDlKk3lIqI8zpR0QqdVoy2QM0A"
            + "WjINEotb1TuGqLfef8SLwBAMv7DeWkLhXKDW6qBi67MdzsXmoMP/LcXly7C4rkaX"
            + "bOf64zvBm8s7omVmAhkFxwSyyFgO6MJA1DL0vKFDA+hxZ9Yi6VOMhXD3GW04LiTA"
            + "ymxO9J67j8w+ce5JnIJsrLpkIdnbpuT2fmgt4QPvPijm3UnxqPu2rR/GxBXoa1GC"
            + "u6O++aq/ttTx/9pn+OWOdQ8vREGpxOJgWZcanw5LsAZfiPJd1FAbUrlqPBVV/oRA"
            + "BsBAW7gZpL9duhlXSxjMc4C9DwEmt5VnlHk=";

    /**
     * Answers one kind of request.
     */
    public interface Handler {
        /**
         * @param request the request's parameters
         * @return the answer
         */
        Answer answer(Request request) throws IOException;
    }

    /**
     * A request's parameters, from its query and its body.
     */
    public static final class Request {
        private final Map<String, String> parameters;
        private final boolean json;

        Request(Map<String, String> parameters, boolean json) {
            this.parameters = parameters;
            this.json = json;
        }

        /** The parameter with this name, or null. */
        public String get(String name) {
            return parameters.get(name);
        }

        /** Whether the body was JSON. */
        public boolean isJson() {
            return json;
        }
    }

    /**
     * An answer: its content type and its body.
     */
    public static final class Answer {
        final String contentType;
        final String body;

        public Answer(String contentType, String body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * A token that the server issues on a registration identifier and its authorization code, with
     * the activation password that its user was given (null for none).
     */
    private static final class Registration {
        final String authorizationCode;
        final String serial;
        final String activationPassword;

        Registration(String authorizationCode, String serial, String activationPassword) {
            this.authorizationCode = authorizationCode;
            this.serial = serial;
            this.activationPassword = activationPassword;
        }
    }

    private final HttpServer server;
    private final byte[] masterKey;
    private final MultiDeviceServer multiDevice;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private volatile String latestVersion = "0";
    private volatile String minimumVersion = "0";
    private volatile long clockOffset;
    private volatile String ivrParameters;

    /**
     * Starts the server on 127.0.0.1.
     * @param port the port, or 0 for any free one (getPort tells which)
     * @param masterKey the key from which the tokens it issues are derived
     * @param tls the key store with its key and certificate (entries under PASSWORD) to serve
     *            HTTPS, or null to serve HTTP
     */
    public StandInServer(int port, byte[] masterKey, KeyStore tls) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(tls, PASSWORD);
            // The first provider's context: under Robolectric, Conscrypt's.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters parameters) {
                    SSLParameters tls12 = context.getDefaultSSLParameters();
                    tls12.setProtocols(new String[] {"TLSv1.2"});
                    parameters.setSSLParameters(tls12);
                }
            });
            server = https;
        }
        this.masterKey = masterKey.clone();
        multiDevice = new MultiDeviceServer(masterKey);
        handle("/update", this::checkUpdate);
        handle("/activation", this::activationData);
        handle("/confirmation", this::confirmActivation);
        handle("/sync", request -> keyValue("0", "The time of your DIGIPASS is synchronized.", ""));
        handle("/instance", this::activateInstance);
        handle("/instance/confirmation", this::confirmInstance);
        server.start();
    }

    /**
     * Answers the requests to this path (and below it) with this handler.
     */
    public void handle(String path, Handler handler) {
        server.createContext(path, exchange -> serve(exchange, handler));
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Issues a token: the activation data of this serial number goes to whoever sends this
     * registration identifier with this authorization code, protected with the activation password
     * when it is not null.
     */
    public void register(String registrationId, String authorizationCode, String serial, String activationPassword) {
        registrations.put(registrationId, new Registration(authorizationCode, serial, activationPassword));
    }

    /**
     * Sets the application versions offered: older than minimum, an update is mandatory; older than
     * latest, optional. Both are "0" until set: no update.
     */
    public void offerVersions(String latest, String minimum) {
        latestVersion = latest;
        minimumVersion = minimum;
    }

    /** Sets how many seconds the server's clock is ahead of this machine's. */
    public void setClockOffset(long seconds) {
        clockOffset = seconds;
    }

    /** How many seconds the server's clock is ahead of this machine's. */
    public long getClockOffset() {
        return clockOffset;
    }

    /** Sets the IVR parameters that the XML answers carry; none until set. */
    public void setIvrParameters(String postd, String pause, boolean enabled) {
        ivrParameters = "<IVRParameters postd=\"" + escape(postd) + "\" pause=\"" + escape(pause) + "\" enabled=\""
                + enabled + "\"/>";
    }

    /**
     * The update check: "mandatory" when the version sent is older than the minimum, "optional"
     * when it is older than the latest, else "no".
     */
    private Answer checkUpdate(Request request) {
        String version = request.get("version") != null ? request.get("version") : "0";
        String update = compareVersions(version, minimumVersion) < 0 ? "mandatory"
                : compareVersions(version, latestVersion) < 0 ? "optional" : "no";
        return xml("0", "updateApplication=\"" + update + "\"", null);
    }

    /**
     * The online activation data: the XFAD of the token issued to the registration identifier, when
     * the authorization code is its own.
     */
    private Answer activationData(Request request) {
        Registration registration = registrations.get(String.valueOf(request.get("registrationId")));
        if (registration == null || !registration.authorizationCode.equals(request.get("authorizationCode"))) {
            return keyValue("1", "The registration identifier or the authorization code is wrong.", "");
        }
        return keyValue("0", null, ";xfad=" + new ActivationServer(masterKey).xfad(registration.serial,
                request.get("nonce"), registration.activationPassword));
    }

    /**
     * The confirmation after an activation: the token and its one-time password (application 1),
     * for the registration that it was issued to; answered in JSON to a JSON request.
     */
    private Answer confirmActivation(Request request) {
        Registration registration = registrations.get(String.valueOf(request.get("reg")));
        boolean known = registration != null && registration.serial.equals(request.get("serial"));
        ActivationServer tokens = new ActivationServer(masterKey);
        boolean confirmed = known && TransactionServer.verify(this,
                TransactionServer.hexToBytes(tokens.activate(registration.serial).staticVector),
                tokens.tokenKey(registration.serial), 1, request.get("otp"));
        String code = confirmed ? "0" : "2";
        String message = confirmed ? "The token " + registration.serial + " is activated."
                : known ? "The one-time password is wrong." : "This token was not issued to this registration.";
        if (request.isJson()) {
            JSONObject codes = new JSONObject();
            codes.put("returnCode", Integer.valueOf(code));
            codes.put("errorMessage", message);
            JSONObject answer = new JSONObject();
            answer.put("resultCodes", codes);
            return new Answer("application/json; charset=utf-8", answer.toJSONString());
        }
        return keyValue(code, message, "");
    }

    /**
     * The multi-device instance activation: the message that gives the token its keys, when the
     * device code is the one that the token's licence gives on this device.
     */
    private Answer activateInstance(Request request) {
        String message = multiDevice.instanceMessage(String.valueOf(request.get("serial")), request.get("deviceCode"));
        if (message == null) {
            return xml("2", "message=\"This device code was not computed from the token's licence.\"", null);
        }
        return xml("0", "", "<InstanceActivation instanceActivationMessage=\"" + message + "\" challenge=\"\" userId=\"\"/>");
    }

    /**
     * The confirmation after a multi-device instance activation: the token's one-time password at
     * the server's time (or one time step before).
     */
    private Answer confirmInstance(Request request) {
        String serial = String.valueOf(request.get("serial"));
        long now = serverTime();
        boolean known = multiDevice.otp(serial, now).equals(request.get("otp"))
                || multiDevice.otp(serial, now - 30).equals(request.get("otp"));
        return known ? keyValue("0", "The token " + serial + " is activated.", "")
                : keyValue("2", "This one-time password is not the token's.", "");
    }

    /** A key=value answer: retCode, the message when there is one, serverTime, then the rest. */
    private Answer keyValue(String retCode, String message, String rest) {
        return new Answer("text/plain; charset=utf-8", "retCode=" + retCode + (message != null ? ";message=" + message : "")
                + ";serverTime=" + serverTime() + rest);
    }

    /**
     * An XML answer: a DP4Mobile root with retCode, serverTime and these attributes, and this child
     * element (the app reads the first one only), or else the IVR parameters when they are set.
     */
    private Answer xml(String retCode, String attributes, String child) {
        return new Answer("application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DP4Mobile retCode=\""
                + retCode + "\" serverTime=\"" + serverTime() + "\" " + attributes + ">"
                + (child != null ? child : ivrParameters != null ? ivrParameters : "") + "</DP4Mobile>");
    }

    /** The server's clock: seconds since 1970. */
    private long serverTime() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /**
     * Reads the request's parameters, has the handler answer, and sends its answer (400 for a
     * request that can't be read).
     */
    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean json = type != null && type.contains("json");
            Map<String, String> parameters = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), parameters);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (json) {
                for (Object entry : ((JSONObject) new JSONParser().parse(body)).entrySet()) {
                    Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                    parameters.put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
                }
            } else {
                readForm(body, parameters);
            }
            Answer answer = handler.answer(new Request(parameters, json));
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Reads name=value pairs separated by '&amp;', URL-encoded. */
    private static void readForm(String form, Map<String, String> parameters) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int parse(String number) {
        return number.matches("[0-9]{1,9}") ? Integer.parseInt(number) : 0;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * The key store of the server's own key and certificate, whose public key the app pins.
     */
    public static KeyStore keyStore() throws GeneralSecurityException, IOException {
        Base64.Decoder base64 = Base64.getDecoder();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("stand-in",
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(base64.decode(KEY))), PASSWORD,
                new Certificate[] {CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(base64.decode(CERTIFICATE)))});
        return store;
    }

    /**
     * Starts a server over HTTP. Arguments: the port (PORT when none is given), then the tokens it
     * issues, each as registrationId:authorizationCode:serial, or with :activationPassword after it, the
     * transactions pending for a token, each as id:serial:name:text:dataField1:dataField2, and its settings:
     * versions=latest:minimum (offerVersions), clock=seconds (setClockOffset), ivr=postd:pause:enabled
     * (setIvrParameters).
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT, MASTER_KEY, null);
        TransactionServer transactions = new TransactionServer(server);
        new SecureChannelServer(server, new MultiDeviceServer(MASTER_KEY));
        ActivationServer tokens = new ActivationServer(MASTER_KEY);
        for (int i = 1; i < args.length; i++) {
            String[] token = args[i].split(":");
            String[] setting = token[0].split("=", 2);
            if (setting.length == 2) {
                token[0] = setting[1];
                if ("versions".equals(setting[0])) {
                    server.offerVersions(token[0], token[1]);
                } else if ("clock".equals(setting[0])) {
                    server.setClockOffset(Long.parseLong(token[0]));
                } else if ("ivr".equals(setting[0])) {
                    server.setIvrParameters(token[0], token[1], Boolean.parseBoolean(token[2]));
                }
                continue;
            }
            if (token.length <= 4) {
                server.register(token[0], token[1], token[2], token.length > 3 ? token[3] : null);
            } else {
                transactions.addTransaction(token[1], token[0], token[2], token[3],
                        java.util.Arrays.copyOfRange(token, 4, token.length));
            }
            String serial = token.length <= 4 ? token[2] : token[1];
            transactions.issue(serial, tokens.activate(serial).staticVector, tokens.tokenKey(serial));
        }
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
    }
}
