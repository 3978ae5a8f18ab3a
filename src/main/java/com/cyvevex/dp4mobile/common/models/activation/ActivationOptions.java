package com.cyvevex.dp4mobile.common.models.activation;

/**
 * Biometrics are off by default. retryCount starts at 0 against a default maximum of 2. Nothing
 * here checks that the count stays within the maximum.
 */
public class ActivationOptions {

    private boolean faceEnabled = false;
    private boolean fingerprintEnabled = false;
    private int retryCount = 0;
    private int maxRetries = 2;
    /**
     * Fallback is allowed unless it is turned off.
     */
    private boolean allowFallback = true;


    public int getMaxRetries(){
        return this.maxRetries;
    }

    public int getRetryCount(){
        return this.retryCount;
    }

    public boolean isFingerprintEnabled(){
        return this.fingerprintEnabled;
    }

    public boolean isFaceEnabled(){
        return this.faceEnabled;
    }

    public boolean isAllowFallback(){
        return this.allowFallback;
    }

    public void setFingerprintEnabled(boolean enabled){
        this.fingerprintEnabled = enabled;
    }

    public void setFaceEnabled(boolean enabled){
        this.faceEnabled = enabled;
    }

    public void setMaxRetries(int retries){
        this.maxRetries = retries;
    }

    public void setRetryCount(int retries){
        this.retryCount = retries;
    }

    public void setAllowFallback(boolean allowFallback){
        this.allowFallback = allowFallback;
    }
}
