package com.cyvevex.dp4mobile.common.models.activation;

/**
 * The profile's OfflineActivationData. displayImageContent and useERC are off by default; inputType
 * starts at 0 and imageFormat at 2.
 */
public class ActivationOptions {

    private boolean displayImageContent = false;
    private boolean useErc = false;
    private int inputType = 0;
    private int imageFormat = 2;
    /**
     * The serial number is used unless it is turned off.
     */
    private boolean useSerialNumber = true;


    public int getImageFormat(){
        return this.imageFormat;
    }

    public int getInputType(){
        return this.inputType;
    }

    public boolean isUseErc(){
        return this.useErc;
    }

    public boolean isDisplayImageContent(){
        return this.displayImageContent;
    }

    public boolean isUseSerialNumber(){
        return this.useSerialNumber;
    }

    public void setUseErc(boolean useErc){
        this.useErc = useErc;
    }

    public void setDisplayImageContent(boolean displayImageContent){
        this.displayImageContent = displayImageContent;
    }

    public void setImageFormat(int imageFormat){
        this.imageFormat = imageFormat;
    }

    public void setInputType(int inputType){
        this.inputType = inputType;
    }

    public void setUseSerialNumber(boolean useSerialNumber){
        this.useSerialNumber = useSerialNumber;
    }
}
