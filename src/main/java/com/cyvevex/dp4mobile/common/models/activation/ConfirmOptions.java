package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * Starts unconfirmed and not cancelable. messageText is created up front, so it is never null.
 */
public class ConfirmOptions {

    private boolean confirmed = false;
    private boolean cancelable = false;
    private HttpRequest messageText = new HttpRequest();

    public ConfirmOptions(){

    }

    public HttpRequest getMessageText(){
        return this.messageText;
    }

    public boolean isConfirmed(){
        return this.confirmed;
    }

    public boolean isCancelable(){
        return this.cancelable;
    }

    public void setConfirmed(boolean confirmed){
        this.confirmed = confirmed;
    }

    public void setCancelable(boolean cancelable){
        this.cancelable = cancelable;
    }
}
