/*
 * A mutable record of one stored item: identifiers, a name, flags for activation, approval,
 * initialization and biometric prompts, two byte vectors and two format numbers. TransactionState
 * keeps a list of these, skips an incoming item whose name duplicates one already listed, and on
 * processing keeps or removes an item according to its approved flag. Setters do no checks. The
 * only link between fields is that setStaticVector also sets the initialized flag.
 */
package com.cyvevex.dp4mobile.common.models.transaction;

/**
 * One stored instance; the TDS choice defaults to "LATER", the password format to 1 and the
 * fingerprint version to 6.
 */
public class TransactionData {
    private boolean postActivationDone;
    /**
     * TransactionState.processItem reads this to choose between keeping the item and removing it.
     */
    private boolean approved;
    private String userId;
    private String tdsChoice;
    private String registrationId;
    /**
     * Starts false and is set true by setStaticVector; setInitialized can still clear it
     * afterwards.
     */
    private boolean initialized;
    /**
     * TransactionState.addItem compares this to skip duplicates; a null name is never treated as a
     * duplicate.
     */
    private String name;
    /**
     * Both byte vectors are stored and returned by reference, never copied, so changes to a
     * caller's array show here.
     */
    private byte[] dynamicVector;
    private byte[] staticVector;
    private boolean biometricUsed;
    /**
     * TransactionState reads and sets this flag for all listed items at once.
     */
    private boolean biometricAsked;
    private String notificationId;
    private int passwordFormat;
    private int fingerprintVersion;

    /**
     * Fields not set here keep Java defaults: false for the approval and post-activation flags,
     * and null for ids, name and vectors.
     */
    public TransactionData() {
        setInitialized(false);
        setTdsChoice("LATER");
        biometricUsed = false;
        biometricAsked = false;
        setPasswordFormat(1);
        fingerprintVersion = 6;
    }

    public boolean isBiometricAsked() {
        return biometricAsked;
    }

    public boolean isBiometricUsed() {
        return biometricUsed;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isApproved() {
        return approved;
    }

    public String getUserId() {
        return userId;
    }

    public String getTdsChoice() {
        return tdsChoice;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean isPostActivationDone() {
        return postActivationDone;
    }

    public String getName() {
        return name;
    }

    public byte[] getDynamicVector() {
        return dynamicVector;
    }

    public byte[] getStaticVector() {
        return staticVector;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public int getPasswordFormat() {
        return passwordFormat;
    }

    public int getFingerprintVersion() {
        return fingerprintVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPostActivationDone(boolean postActivationDone) {
        this.postActivationDone = postActivationDone;
    }

    /**
     * Unlike setStaticVector, this leaves the initialized flag unchanged.
     */
    public void setDynamicVector(byte[] dynamicVector) {
        this.dynamicVector = dynamicVector;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setBiometricAsked(boolean biometricAsked) {
        this.biometricAsked = biometricAsked;
    }

    public void setPasswordFormat(int passwordFormat) {
        this.passwordFormat = passwordFormat;
    }

    /**
     * Clearing this after setStaticVector keeps the stored vector; the two values are not kept in
     * step.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setBiometricUsed(boolean biometricUsed) {
        this.biometricUsed = biometricUsed;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFingerprintVersion(int fingerprintVersion) {
        this.fingerprintVersion = fingerprintVersion;
    }

    public void setTdsChoice(String tdsChoice) {
        this.tdsChoice = tdsChoice;
    }

    /**
     * Storing any static vector, including null, also marks the item initialized.
     */
    public void setStaticVector(byte[] staticVector) {
        setInitialized(true);
        this.staticVector = staticVector;
    }
}
