package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * Created up front, so getLabel() never returns null.
 */
public class TextHolder {

    private HttpRequest label = new HttpRequest();

    public TextHolder(){

    }

    public HttpRequest getLabel(){
        return this.label;
    }
}
