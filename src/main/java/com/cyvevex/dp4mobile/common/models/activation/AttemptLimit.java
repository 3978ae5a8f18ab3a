package com.cyvevex.dp4mobile.common.models.activation;

/**
 * The image format of the profile's OfflineLicenseActivation; the default is 2. The setter accepts
 * any int, including zero or negative values.
 */
public class AttemptLimit {
    
    
    private int imageFormat = 2;
    
    public AttemptLimit(){
        
    }
    
    public int getImageFormat(){
        return this.imageFormat;
    }

    public void setImageFormat(int imageFormat){
        this.imageFormat = imageFormat;
    }
}
