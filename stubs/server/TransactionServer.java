package server;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the server's transaction services, which cannot be reached here: on the StandInServer that it is
 * given, it answers the transaction-data-signing requests that the profile names. It holds the tokens whose answers
 * it checks (their static vector and key) and the transactions pending for each, and checks every one-time password
 * and signature by computing it as the token engine does: an AES CBC-MAC under the token's key over the application
 * index, the time step and the data fields (each after its length), read as decimal digits with the application's
 * check digit.
 * <p>
 * Paths: /transactions (serial, otp of application 1: the pending transactions, XML), /validation (serial, id, otp:
 * the signature of the transaction's data fields by application 2), /rejection (serial, id).
 */
public final class TransactionServer {

    /** The applications that the profile has authenticate the list request and sign the transactions. */
    private static final int AUTHENTICATION = 1, SIGNATURE = 2;

    /** The header of a static vector in the short format, before its applications. */
    private static final int HEADER = 39;

    /** A token: its static vector and the key of its applications. */
    private static final class Token {
        final byte[] vector;
        final byte[] key;

        Token(byte[] vector, byte[] key) {
            this.vector = vector;
            this.key = key;
        }
    }

    /** A pending transaction: its identifier, its name, the text shown first and its data fields. */
    private static final class Transaction {
        final String id;
        final String name;
        final String text;
        final String[] fields;

        Transaction(String id, String name, String text, String[] fields) {
            this.id = id;
            this.name = name;
            this.text = text;
            this.fields = fields;
        }
    }

    private final StandInServer server;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<Transaction>> pending = new ConcurrentHashMap<>();

    /**
     * Answers the transaction requests on this server.
     */
    public TransactionServer(StandInServer server) {
        this.server = server;
        server.handle("/transactions", this::list);
        server.handle("/validation", this::validate);
        server.handle("/rejection", this::reject);
    }

    /**
     * Checks the answers of this token from now on.
     * @param staticVector its static vector, as hexadecimal text
     * @param key the key of its applications
     */
    public void issue(String serial, String staticVector, byte[] key) {
        tokens.put(serial, new Token(hexToBytes(staticVector), key.clone()));
    }

    /**
     * Adds a transaction waiting for this token's signature: its text is shown centred and bold, then its data fields
     * (1 to n), which the signature covers.
     */
    public void addTransaction(String serial, String id, String name, String text, String... fields) {
        pending.computeIfAbsent(serial, s -> new CopyOnWriteArrayList<>()).add(new Transaction(id, name, text, fields));
    }

    /** The pending transactions of the token, when the one-time password is its own. */
    private StandInServer.Answer list(StandInServer.Request request) {
        String serial = String.valueOf(request.get("serial"));
        if (!verify(serial, AUTHENTICATION, request.get("otp"))) {
            return xml("2", "The one-time password is wrong.", null, "");
        }
        StringBuilder list = new StringBuilder("<PendingTransactions>");
        for (Transaction transaction : pending.getOrDefault(serial, new ArrayList<>())) {
            list.append("<Transaction identifier=\"").append(transaction.id).append("\" name=\"")
                    .append(encode(transaction.name)).append("\"><Field value=\"").append(encode(transaction.text))
                    .append("\" align=\"center\" bold=\"true\"/>");
            for (int i = 0; i < transaction.fields.length; i++) {
                list.append("<Field value=\"").append(encode(transaction.fields[i])).append("\" dtfIndex=\"")
                        .append(i + 1).append("\"/>");
            }
            list.append("</Transaction>");
        }
        return xml("0", null, null, list.append("</PendingTransactions>").toString());
    }

    /**
     * Accepts a pending transaction when the signature is the token's over its data fields; the confirmation code is
     * a receipt of what was signed.
     */
    private StandInServer.Answer validate(StandInServer.Request request) {
        String serial = String.valueOf(request.get("serial"));
        Transaction transaction = find(serial, request.get("id"));
        if (transaction == null) {
            return xml("4", "No transaction " + request.get("id") + " is pending.", null, "");
        }
        if (!verify(serial, SIGNATURE, request.get("otp"), transaction.fields)) {
            return xml("3", "The signature of the transaction " + transaction.id + " is wrong.", null, "");
        }
        pending.get(serial).remove(transaction);
        String receipt = bytesToHex(sha256((serial + ";" + transaction.id + ";" + request.get("otp"))
                .getBytes(StandardCharsets.US_ASCII))).substring(0, 8);
        return xml("0", "The transaction " + transaction.id + " is signed.", receipt, "");
    }

    /** Removes a pending transaction that the user refused. */
    private StandInServer.Answer reject(StandInServer.Request request) {
        String serial = String.valueOf(request.get("serial"));
        Transaction transaction = find(serial, request.get("id"));
        if (transaction == null) {
            return xml("4", "No transaction " + request.get("id") + " is pending.", null, "");
        }
        pending.get(serial).remove(transaction);
        return xml("0", "The transaction " + transaction.id + " is rejected.", null, "");
    }

    private Transaction find(String serial, String id) {
        for (Transaction transaction : pending.getOrDefault(serial, new ArrayList<>())) {
            if (transaction.id.equals(id)) {
                return transaction;
            }
        }
        return null;
    }

    /** Whether the answer is the one that this application of the token gives over these data fields. */
    private boolean verify(String serial, int application, String answer, String... fields) {
        Token token = tokens.get(serial);
        return token != null && verify(server, token.vector, token.key, application, answer, fields);
    }

    /**
     * Whether the answer is the one that this application of a token (its static vector and key) gives over these
     * data fields in the server's time step, the one before or the one after.
     */
    static boolean verify(StandInServer server, byte[] vector, byte[] key, int application, String answer,
            String... fields) {
        for (int step = -1; answer != null && step <= 1; step++) {
            if (answer.equals(response(server, vector, key, application, step, fields))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The response of an application of a token, at the time step this far from the server's, over these data
     * fields.
     */
    private static String response(StandInServer server, byte[] vector, byte[] key, int application, int stepShift,
            String[] fields) {
        int offset = HEADER;
        for (int i = 0; i < vector[0] && vector[offset] != application; i++) {
            offset += 5 + 2 * vector[offset + 4];
        }
        int flags = vector[offset + 1];
        int digits = vector[offset + 2];
        long time = System.currentTimeMillis() / 1000 + server.getClockOffset();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(application);
        long step = time / vector[offset + 3] + stepShift;
        for (int shift = 56; shift >= 0; shift -= 8) {
            data.write((int) (step >>> shift));
        }
        for (int i = 0; i < vector[offset + 4]; i++) {
            byte[] field = (i < fields.length ? fields[i] : "").getBytes(StandardCharsets.US_ASCII);
            data.write(field.length);
            data.write(field, 0, field.length);
        }
        CBCBlockCipherMac mac = new CBCBlockCipherMac(AESEngine.newInstance(), 128);
        mac.init(new KeyParameter(key));
        mac.update(data.toByteArray(), 0, data.size());
        byte[] output = new byte[16];
        mac.doFinal(output, 0);
        long value = 0;
        for (int i = output[15] & 7; i < (output[15] & 7) + 8; i++) {
            value = (value << 8) | (output[i] & 0xFF);
        }
        String number = "00000000000000000000" + (value & Long.MAX_VALUE);
        String response = number.substring(number.length() - digits);
        return (flags & 0x20) != 0 ? response + ActivationServer.luhnDigit(response) : response;
    }

    /** An XML answer: a DP4Mobile root with retCode, the message and confirmation code when given, and this content. */
    static StandInServer.Answer xml(String retCode, String message, String confirmationCode, String content) {
        return new StandInServer.Answer("application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<DP4Mobile retCode=\"" + retCode + "\"" + (message != null ? " message=\"" + message + "\"" : "")
                + (confirmationCode != null ? " confirmationCode=\"" + confirmationCode + "\"" : "") + ">" + content
                + "</DP4Mobile>");
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
