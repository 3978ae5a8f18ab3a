/*
 * A mutable result of one transaction: a success flag, numeric code, optional error message,
 * label, summary, timestamp, raw request and response bytes, and a status string. No field is
 * derived from another; success is not computed from code or errorMessage, and each setter simply
 * overwrites.
 */
package com.cyvevex.dp4mobile.common.models.transaction;

public class TransactionResult {
    private int code;
    /**
     * Stays null until set; success starts false and code and timestamp start at zero.
     */
    private String errorMessage = null;
    private String label;
    /**
     * Request and response arrays are stored and returned by reference, not copied.
     */
    private byte[] request;
    private byte[] response;
    private boolean success;
    /**
     * Starts as "LATER", the same default TransactionData uses for its TDS choice.
     */
    private String status = "LATER";
    private long timestamp;
    private String summary;

    public byte[] getRequest() {
        return this.request;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getLabel() {
        return this.label;
    }

    public byte[] getResponse() {
        return this.response;
    }

    public String getStatus() {
        return this.status;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRequest(byte[] request) {
        this.request = request;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
