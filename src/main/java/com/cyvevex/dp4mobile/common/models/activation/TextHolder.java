package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * The request of the profile's OnlineInstanceActivation, created up front, so getRequest() never
 * returns null.
 */
public class TextHolder {

    private HttpRequest request = new HttpRequest();

    public TextHolder(){

    }

    public HttpRequest getRequest(){
        return this.request;
    }
}
