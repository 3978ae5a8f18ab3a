package com.cyvevex.dp4mobile.common.models.activation;

/**
 * Timeout defaults to 2; the unit is not fixed here. scanLabel stays null until it is set.
 */
public class ScanSettings {

    private int scanTimeout = 2;
    private boolean autoScan = false;
    private boolean flashAllowed = true;
    private String scanLabel;

    public int getScanTimeout(){
        return this.scanTimeout;
    }

    public String getScanLabel(){
        return this.scanLabel;
    }

    public boolean isFlashAllowed(){
        return this.flashAllowed;
    }

    public boolean isAutoScan(){
        return this.autoScan;
    }

    public void setFlashAllowed(boolean flashAllowed){
        this.flashAllowed = flashAllowed;
    }

    public void setScanTimeout(int scanTimeout){
        this.scanTimeout = scanTimeout;
    }

    public void setScanLabel(String scanLabel){
        this.scanLabel = scanLabel;
    }

    public void setAutoScan(boolean autoScan){
        this.autoScan = autoScan;
    }
}
