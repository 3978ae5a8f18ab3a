/*
 * Holds offline scan display values whose setters store input without checks; centered starts
 * true.
 */
package com.cyvevex.dp4mobile.common.models.activation;

/**
 * The profile's OfflineInstanceActivation. imageFormat defaults to 2. responsePattern stays null
 * until it is set.
 */
public class ScanSettings {

    private int imageFormat = 2;
    /**
     * Kept apart from responsePattern: setResponsePattern() leaves this flag alone, so callers set
     * both, or isResponsePatternSet() keeps returning false after a pattern is stored.
     */
    private boolean responsePatternSet = false;
    private boolean centered = true;
    private String responsePattern;

    public int getImageFormat(){
        return this.imageFormat;
    }

    public String getResponsePattern(){
        return this.responsePattern;
    }

    public boolean isCentered(){
        return this.centered;
    }

    public boolean isResponsePatternSet(){
        return this.responsePatternSet;
    }

    public void setCentered(boolean centered){
        this.centered = centered;
    }

    /**
     * Any int is kept, with no range check.
     */
    public void setImageFormat(int imageFormat){
        this.imageFormat = imageFormat;
    }

    public void setResponsePattern(String responsePattern){
        this.responsePattern = responsePattern;
    }

    public void setResponsePatternSet(boolean responsePatternSet){
        this.responsePatternSet = responsePatternSet;
    }
}
