package com.cyvevex.dp4mobile.common.models.transaction;

/**
 * One transaction item; the kind defaults to "LATER", attempts to 1 and the retry limit to 6.
 */
public class TransactionData {
    private boolean cancelled;
    private boolean approved;
    private String description;
    private String kind;
    private String sender;
    private boolean locked;
    private String reference;
    private byte[] payload;
    private byte[] signature;
    private boolean retryable;
    private boolean expired;
    private String status;
    private int attempts;
    private int retryLimit;

    public TransactionData() {
        setLocked(false);
        setKind("LATER");
        retryable = false;
        expired = false;
        setAttempts(1);
        retryLimit = 6;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isApproved() {
        return approved;
    }

    public String getDescription() {
        return description;
    }

    public String getKind() {
        return kind;
    }

    public String getSender() {
        return sender;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Returns the stored array itself, so changes through it affect this item.
     */
    public byte[] getPayload() {
        return payload;
    }

    public byte[] getSignature() {
        return signature;
    }

    public String getStatus() {
        return status;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Storing any signature, including null, also marks the item locked.
     */
    public void setSignature(byte[] signature) {
        setLocked(true);
        this.signature = signature;
    }
}
