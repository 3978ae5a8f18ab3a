/*
 * Holds two pattern strings, each with its own "set" flag, plus display flags; every setter stores
 * its value without checks.
 */
package com.cyvevex.dp4mobile.common.models.activation;

/**
 * The profile's OfflinePostActivation. hostCodePattern and responsePattern stay null until set.
 * centered is on by default and the other flags off.
 */
public class InputOptions {

    private String hostCodePattern;
    private String responsePattern;
    /**
     * The set flags are separate from the strings: setHostCodePattern and setResponsePattern do
     * not touch them, so a caller that stores a pattern must also set its flag, or the matching
     * PatternSet getter still returns false.
     */
    private boolean responsePatternSet = false;
    private boolean hostCodePatternSet = false;
    private boolean displaySerialNumber = false;
    private boolean centered = true;


    public InputOptions(){

    }

    public String getHostCodePattern(){
        return this.hostCodePattern;
    }

    public String getResponsePattern(){
        return this.responsePattern;
    }

    public boolean isCentered(){
        return this.centered;
    }

    public boolean isHostCodePatternSet(){
        return this.hostCodePatternSet;
    }

    public boolean isResponsePatternSet(){
        return this.responsePatternSet;
    }

    public boolean isDisplaySerialNumber(){
        return this.displaySerialNumber;
    }

    public void setCentered(boolean centered){
        this.centered = centered;
    }

    /**
     * Accepts null, which puts the pattern back to its initial state without changing
     * hostCodePatternSet.
     */
    public void setHostCodePattern(String hostCodePattern){
        this.hostCodePattern = hostCodePattern;
    }

    public void setHostCodePatternSet(boolean hostCodePatternSet){
        this.hostCodePatternSet = hostCodePatternSet;
    }

    public void setResponsePattern(String responsePattern){
        this.responsePattern = responsePattern;
    }

    public void setResponsePatternSet(boolean responsePatternSet){
        this.responsePatternSet = responsePatternSet;
    }

    public void setDisplaySerialNumber(boolean displaySerialNumber){
        this.displaySerialNumber = displaySerialNumber;
    }
}
