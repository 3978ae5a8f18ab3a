/*
 * Holds two independent flags and one HttpRequest; the setters overwrite a flag without any check.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * The profile's OnlinePostActivation. Both flags start off. request is created up front, so it is
 * never null.
 */
public class ConfirmOptions {

    private boolean destroyOnFailure = false;
    private boolean displayMessageOnSuccess = false;
    private HttpRequest request = new HttpRequest();

    public ConfirmOptions(){

    }

    /**
     * Returns the same object on each call; with no setter, the request is configured by mutating
     * what this returns.
     */
    public HttpRequest getRequest(){
        return this.request;
    }

    public boolean isDestroyOnFailure(){
        return this.destroyOnFailure;
    }

    public boolean isDisplayMessageOnSuccess(){
        return this.displayMessageOnSuccess;
    }

    /**
     * destroyOnFailure and displayMessageOnSuccess are not linked here, so both may be true at
     * once.
     */
    public void setDestroyOnFailure(boolean destroyOnFailure){
        this.destroyOnFailure = destroyOnFailure;
    }

    public void setDisplayMessageOnSuccess(boolean displayMessageOnSuccess){
        this.displayMessageOnSuccess = displayMessageOnSuccess;
    }
}
