package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * Starts hidden and disabled. pressCount starts at 0 against a default maximum of 2, and nothing
 * here enforces that maximum.
 */
public class ButtonOptions {

    private boolean enabled = false;
    private boolean primary = false;
    private boolean visible = false;
    private boolean loading = false;
    private int pressCount = 0;
    private int maxPresses = 2;
    /**
     * Created up front, so getLabelText() never returns null.
     */
    private HttpRequest labelText = new HttpRequest();


    public ButtonOptions(){

    }

    public int getMaxPresses(){
        return this.maxPresses;
    }

    public int getPressCount(){
        return this.pressCount;
    }

    public HttpRequest getLabelText(){
        return this.labelText;
    }

    public boolean isEnabled(){
        return this.enabled;
    }

    public boolean isVisible(){
        return this.visible;
    }

    public boolean isLoading(){
        return this.loading;
    }

    public boolean isPrimary(){
        return this.primary;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }

    public void setLoading(boolean loading){
        this.loading = loading;
    }

    public void setMaxPresses(int presses){
        this.maxPresses = presses;
    }

    public void setPressCount(int pressCount){
        this.pressCount = pressCount;
    }

    public void setPrimary(boolean primary){
        this.primary = primary;
    }
}
