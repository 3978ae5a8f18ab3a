/*
 * A plain option holder: each getter returns its field and each setter overwrites it with no
 * validation, so inputType and imageFormat accept any int, negatives included.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * The profile's OnlineActivationData. Its flags start off; inputType starts at 0 and imageFormat
 * at 2.
 */
public class ButtonOptions {

    private boolean advanced = false;
    private boolean useRegistrationIdentifier = false;
    private boolean useAuthorizationCode = false;
    /**
     * Stored independently of useAuthorizationCode; setting this true while that one stays false
     * is kept as is.
     */
    private boolean checksumOnAuthorizationCode = false;
    private int inputType = 0;
    private int imageFormat = 2;
    /**
     * Created up front, so getRequest() never returns null.
     */
    private HttpRequest request = new HttpRequest();


    /**
     * Leaves every field at its declared default.
     */
    public ButtonOptions(){

    }

    public int getImageFormat(){
        return this.imageFormat;
    }

    public int getInputType(){
        return this.inputType;
    }

    /**
     * Returns the same HttpRequest object on each call; with no setter, request settings change
     * only by mutating the object returned here.
     */
    public HttpRequest getRequest(){
        return this.request;
    }

    public boolean isAdvanced(){
        return this.advanced;
    }

    public boolean isUseAuthorizationCode(){
        return this.useAuthorizationCode;
    }

    public boolean isChecksumOnAuthorizationCode(){
        return this.checksumOnAuthorizationCode;
    }

    public boolean isUseRegistrationIdentifier(){
        return this.useRegistrationIdentifier;
    }

    public void setAdvanced(boolean advanced){
        this.advanced = advanced;
    }

    public void setUseAuthorizationCode(boolean useAuthorizationCode){
        this.useAuthorizationCode = useAuthorizationCode;
    }

    public void setChecksumOnAuthorizationCode(boolean checksumOnAuthorizationCode){
        this.checksumOnAuthorizationCode = checksumOnAuthorizationCode;
    }

    public void setImageFormat(int imageFormat){
        this.imageFormat = imageFormat;
    }

    public void setInputType(int inputType){
        this.inputType = inputType;
    }

    public void setUseRegistrationIdentifier(boolean useRegistrationIdentifier){
        this.useRegistrationIdentifier = useRegistrationIdentifier;
    }
}
