package com.cyvevex.dp4mobile.common.models.transaction;

/**
 * Outcome of one transaction call; status starts as "LATER" and the error message as null.
 */
public class TransactionResult {
    private int code;
    private String errorMessage = null;
    private String label;
    private byte[] request;
    private byte[] response;
    private boolean success;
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

    public void setCode(int i) {
        this.code = i;
    }

    public void setTimestamp(long l) {
        this.timestamp = l;
    }

    public void setRequest(byte[] bArr) {
        this.request = bArr;
    }

    public void setSuccess(boolean z) {
        this.success = z;
    }

    public void setSummary(String str) {
        this.summary = str;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public void setResponse(byte[] bArr) {
        this.response = bArr;
    }

    public void setStatus(String str) {
        this.status = str;
    }

    public void setErrorMessage(String str) {
        this.errorMessage = str;
    }
}
