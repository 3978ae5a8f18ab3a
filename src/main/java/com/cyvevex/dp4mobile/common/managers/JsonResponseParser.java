package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Parse a JSON response
 */
final class JsonResponseParser {

    // <editor-fold defaultstate="collapsed" desc="Response Parser">
    /**
     * Parse the response and fill the hashtable buffer.
     */
    static Hashtable<String, Object> parseResponse(String response) {
        // Keeps returnCode under RETCODE, the optional errorMessage under MESSAGE, and
        // result.requestMessage under SECURE_CHANNEL_MESSAGE.
        try {
            Hashtable<String, Object> buffer = new Hashtable<String, Object>();

            JSONParser parser = new JSONParser();

            JSONObject container = (JSONObject) parser.parse(response);
            JSONObject resultCodes = (JSONObject) container.get("resultCodes");
            buffer.put("RETCODE", resultCodes.get("returnCode").toString());
            if (resultCodes.get("errorMessage") != null) {
                buffer.put("MESSAGE", resultCodes.get("errorMessage").toString());
            }

            JSONObject result = (JSONObject) container.get("result");
            if (result != null && result.get("requestMessage") != null) {
                buffer.put("SECURE_CHANNEL_MESSAGE", result.get("requestMessage"));
            }

            return buffer;
        } catch (Exception ex) {
            // Any parse failure, wrong type, or missing resultCodes or returnCode fails the
            // request, as an unreadable answer.
            throw new IllegalArgumentException("Malformed JSON response", ex);
        }
    }
    // </editor-fold>
}
