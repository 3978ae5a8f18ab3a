package server;

import android.content.Context;
import android.content.Intent;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.json.simple.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the server's secure-channel and push services, which cannot be reached here: on the StandInServer that
 * it is given, for the multi-device tokens of a MultiDeviceServer, it issues transaction messages (the body
 * "flags;title;serial;index;data;domain", protected with the token's extra key), keeps the push token that a device
 * registers (its envelope read with the extra key), pushes a transaction to the app as the messaging service delivers
 * one (the Firebase stand-in's MESSAGING_EVENT intent: a message whose body names the profile's notification action
 * and a challenge), hands out the message of a pushed transaction for its challenge (JSON), and checks the response
 * to a message as the engine computes it: application 3's signature over the four 16-character parts of the
 * message's SHA-256.
 * <p>
 * Paths: /securechannel/validation (message, or serial and challenge, and otp), /securechannel/details (serial,
 * challenge), /securechannel/rejection (serial, challenge in its envelope), /registration (serial, identifier).
 */
public final class SecureChannelServer {

    /** The application that answers the messages. */
    private static final int APPLICATION = 3;

    /** The domain that the messages name. */
    private static final String DOMAIN = "stand-in";

    private final StandInServer server;
    private final MultiDeviceServer tokens;

    /** The messages issued and not answered yet: their serial number and title, by message. */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();

    /** The messages of the pushed transactions, by challenge. */
    private final Map<String, String> pushed = new ConcurrentHashMap<>();

    /** The push token that each token's device registered, by serial number. */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    /** How many registrations each token's device sent, by serial number. */
    private final Map<String, Integer> registrations = new ConcurrentHashMap<>();

    /**
     * Answers the secure-channel and registration requests on this server, for these tokens.
     */
    public SecureChannelServer(StandInServer server, MultiDeviceServer tokens) {
        this.server = server;
        this.tokens = tokens;
        server.handle("/securechannel/validation", this::validate);
        server.handle("/securechannel/details", this::details);
        server.handle("/securechannel/rejection", this::reject);
        server.handle("/registration", this::register);
    }

    /**
     * A transaction message for a token, answered by application 3.
     * @param flags 1 a response asked, 2 the data shown, 4 confirmed first
     */
    public String message(String serial, int flags, String title, String data) {
        String message = tokens.message(serial, 3, (flags + ";" + title + ";" + serial + ";" + APPLICATION + ";" + data
                + ";" + DOMAIN).getBytes(StandardCharsets.UTF_8));
        issued.put(message, new String[] {serial, title});
        return message;
    }

    /** The push token that the token's device registered, or null. */
    public String pushToken(String serial) {
        return pushTokens.get(serial);
    }

    /** How many registrations the token's device sent. */
    public int registrations(String serial) {
        return registrations.getOrDefault(serial, 0);
    }

    /**
     * Pushes a transaction to the token's device, once it registered: its message (confirmed first, its data shown)
     * waits for the challenge that the push carries with the notification action's id.
     * @return the challenge
     */
    public String push(Context context, String serial, String actionId, String title, String data) {
        if (pushToken(serial) == null) {
            throw new IllegalStateException("No device of " + serial + " is registered for pushes");
        }
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        String challenge = TransactionServer.bytesToHex(random);
        pushed.put(challenge, message(serial, 7, title, data));
        String payload = tokens.message(serial, 3, ("7;" + actionId + ";" + challenge + ";" + APPLICATION + ";" + data
                + ";" + DOMAIN).getBytes(StandardCharsets.UTF_8));
        context.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("subject", data).putExtra("vascoPayload", payload));
        return challenge;
    }

    /** Accepts the response to an issued message when it is the token's. */
    private StandInServer.Answer validate(StandInServer.Request request) {
        String message = request.get("message") != null ? request.get("message").toUpperCase()
                : pushed.get(String.valueOf(request.get("challenge")));
        String[] transaction = message != null ? issued.get(message) : null;
        if (transaction == null) {
            return TransactionServer.xml("4", "No such transaction is waiting.", null, "");
        }
        byte[] digest = TransactionServer.sha256(TransactionServer.hexToBytes(message));
        String[] fields = new String[4];
        for (int i = 0; i < 4; i++) {
            fields[i] = TransactionServer.bytesToHex(Arrays.copyOfRange(digest, 8 * i, 8 * i + 8));
        }
        if (!TransactionServer.verify(server, TransactionServer.hexToBytes(tokens.staticVector()),
                tokens.tokenKey(transaction[0]), APPLICATION, request.get("otp"), fields)) {
            return TransactionServer.xml("3", "The response to the transaction " + transaction[1] + " is wrong.", null,
                    "");
        }
        issued.remove(message);
        String receipt = TransactionServer.bytesToHex(TransactionServer.sha256((message + request.get("otp"))
                .getBytes(StandardCharsets.US_ASCII))).substring(0, 8);
        return TransactionServer.xml("0", "The transaction " + transaction[1] + " is confirmed.", receipt, "");
    }

    /** The message of the transaction pushed with this challenge to this token. */
    @SuppressWarnings("unchecked")
    private StandInServer.Answer details(StandInServer.Request request) {
        String message = pushed.get(String.valueOf(request.get("challenge")));
        boolean known = message != null && issued.containsKey(message)
                && issued.get(message)[0].equals(request.get("serial"));
        JSONObject codes = new JSONObject();
        codes.put("returnCode", known ? 0 : 4);
        JSONObject answer = new JSONObject();
        answer.put("resultCodes", codes);
        if (known) {
            JSONObject result = new JSONObject();
            result.put("requestMessage", message);
            answer.put("result", result);
        } else {
            codes.put("errorMessage", "No transaction is waiting for this challenge.");
        }
        return new StandInServer.Answer("application/json; charset=utf-8", answer.toJSONString());
    }

    /** Drops the pushed transaction whose challenge the token's device sends back in its envelope. */
    private StandInServer.Answer reject(StandInServer.Request request) {
        String serial = String.valueOf(request.get("serial"));
        byte[] challenge = open(serial, request.get("challenge"));
        String message = challenge != null ? pushed.remove(new String(challenge, StandardCharsets.UTF_8)) : null;
        if (message == null || issued.remove(message) == null) {
            return TransactionServer.xml("4", "No such transaction is waiting.", null, "");
        }
        return TransactionServer.xml("0", "The transaction is rejected.", null, "");
    }

    /**
     * Keeps the push token of the token's device: the identifier's content is 01, 00000101, 02, the token's length
     * (2 bytes) and the token.
     */
    private StandInServer.Answer register(StandInServer.Request request) {
        String serial = String.valueOf(request.get("serial"));
        byte[] content = open(serial, request.get("identifier"));
        if (content == null || content.length < 8) {
            return TransactionServer.xml("5", "The notification identifier can't be read.", null, "");
        }
        pushTokens.put(serial, new String(content, 8, ((content[6] & 0xFF) << 8) | (content[7] & 0xFF),
                StandardCharsets.UTF_8));
        registrations.merge(serial, 1, Integer::sum);
        return TransactionServer.xml("0", null, null, "");
    }

    /**
     * Reads what a token's device sends in an envelope (a message of its own, kind 0, encrypted and signed with keys
     * labelled 0xC0 and 0xC1 from its extra key): the content, or null when the envelope is not the token's.
     */
    private byte[] open(String serial, String envelope) {
        if (envelope == null || envelope.length() < 66 || !envelope.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = TransactionServer.hexToBytes(envelope);
        byte[] extraKey = tokens.extraKey(serial);
        byte[] signed = new byte[bytes.length - 12];
        System.arraycopy(bytes, 0, signed, 0, 21);
        System.arraycopy(bytes, 29, signed, 21, bytes.length - 33);
        CBCBlockCipherMac mac = new CBCBlockCipherMac(AESEngine.newInstance(), 128);
        mac.init(new KeyParameter(key(extraKey, 0xC1)));
        mac.update(signed, 0, signed.length);
        byte[] signature = new byte[16];
        mac.doFinal(signature, 0);
        if (!serial.equals(new String(bytes, 3, 10, StandardCharsets.US_ASCII).trim())
                || !Arrays.equals(Arrays.copyOf(signature, 8), Arrays.copyOfRange(bytes, 21, 29))) {
            return null;
        }
        SICBlockCipher ctr = new SICBlockCipher(AESEngine.newInstance());
        ctr.init(false, new ParametersWithIV(new KeyParameter(key(extraKey, 0xC0)),
                Arrays.copyOf(Arrays.copyOfRange(bytes, 13, 21), 16)));
        byte[] content = new byte[bytes.length - 33];
        ctr.processBytes(bytes, 29, content.length, content, 0);
        return content;
    }

    /** The first 16 bytes of the SHA-256 of the key and the label. */
    private static byte[] key(byte[] extraKey, int label) {
        byte[] input = Arrays.copyOf(extraKey, extraKey.length + 1);
        input[extraKey.length] = (byte) label;
        return Arrays.copyOf(TransactionServer.sha256(input), 16);
    }
}
